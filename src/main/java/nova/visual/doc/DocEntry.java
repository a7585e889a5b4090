package nova.visual.doc;

/**
 * One entry of a model's content: an item with an id, a name (null when unnamed) and its XML tag.
 */
public interface DocEntry {
    Integer getId();
    String getName();
    String getTag();
}
