/*
 * Shows a SimWorld item, either building a fresh item or wrapping an existing one. paintCells
 * draws the cell grid from the item's rows, columns, hex flag and the given values, then paints
 * the shown agents over the same grid so they lie on top.
 */
package nova.visual.view;

import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.SimWorld;

/**
 * A world of agents moving over a cell matrix.
 */
public class SimWorldNode extends AggregateNode {

    public SimWorldNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(new SimWorld(id, base, seqNo, settings, frame));
    }

    public SimWorldNode(SimWorld doc, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(doc);
    }

    protected void paintCells(Graphics2D g, double[] values) {
        SimWorld d = (SimWorld) item;
        paintGrid(g, d.getRows(), d.getCols(), d.isHex(), values);
        paintAgents(g, d.getRows(), d.getCols(), d.isHex(), d.getShownAgents());
    }

}
