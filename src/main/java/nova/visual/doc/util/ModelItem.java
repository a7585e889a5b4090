package nova.visual.doc.util;

/**
 * A model pin (data input or output); Model.addItem/removeItem renumber the pins through setIndex.
 */
public interface ModelItem {
    void setIndex(int index);
    int getIndex();
}
