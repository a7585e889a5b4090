package nova.visual.doc;

import java.util.Collection;

import nova.visual.view.ViewNode;

/**
 * An item that can be shown more than once on the canvas: each extra view is a phantom with its
 * own id, usable as an arrow end ("id.phantomId" in the file).
 */
public interface ConnectableItem {
    ViewNode getPhantom(Integer phantomId);
    ViewNode addPhantom(int x, int y, Integer phantomId);
    Collection getPhantoms();
    void removePhantom(ViewNode phantom);
}
