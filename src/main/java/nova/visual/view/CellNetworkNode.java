/*
 * Shows a node network as a ring of coloured nodes joined by lines. The node count and links come
 * from the attached DocumentView.
 */
package nova.visual.view;

import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.DocumentView;

/**
 * A node network: a ring of nodes of the node model.
 */
public class CellNetworkNode extends AggregateNode {

    /**
     * Builds a new DocumentView for this view, while the other constructor wraps one that already
     * exists.
     */
    public CellNetworkNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(new DocumentView(id, base, seqNo, settings, frame));
    }

    public CellNetworkNode(DocumentView doc, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(doc);
    }

    public DocumentView getNetworkItem() {
        return (DocumentView) item;
    }

    /**
     * The count and links are read on each paint, so a change to the item shows on the next
     * repaint.
     */
    protected void paintCells(Graphics2D g, double[] values) {
        DocumentView d = (DocumentView) item;
        paintRing(g, d.getCount(), values, d.getShownLinks());
    }

}
