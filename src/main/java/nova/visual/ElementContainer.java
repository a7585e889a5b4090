package nova.visual;

import nova.visual.util.ElementView;

/**
 * Holds element views (the canvas): told when a view's selection changes, and repainted.
 */
public interface ElementContainer {

    void selectionChanged(ElementView view);

    void repaint();
}
