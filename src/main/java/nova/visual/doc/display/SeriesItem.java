package nova.visual.doc.display;

import nova.visual.doc.SeriesType;
import nova.visual.view.display.GraphDisplay;

/**
 * One series (page) of a graph as the host Graph fills it: label, type and curves.
 */
public interface SeriesItem {
    void setLabel(String label);
    void setType(SeriesType type);
    void setScatter(boolean scatter);
    Object getDisplay(int index);
    void addDisplay(GraphDisplay display);
}
