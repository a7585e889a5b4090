/*
 * Shows a cell matrix as a grid whose rows, columns and cell shape come from the attached
 * CellMatrix. Either constructor attaches the item, and painting reads it back.
 */
package nova.visual.view;

import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.CellMatrix;

/**
 * A cell matrix: a grid (cartesian or hexagonal) of cells of the cell model.
 */
public class CellMatrixNode extends AggregateNode {

    /**
     * Builds a new CellMatrix for this view, while the other constructor takes one that already
     * exists.
     */
    public CellMatrixNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(new CellMatrix(id, base, seqNo, settings, frame));
    }

    public CellMatrixNode(CellMatrix doc, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(doc);
    }

    public CellMatrix getMatrixItem() {
        return (CellMatrix) item;
    }

    /**
     * The item's hex flag picks between hexagonal cells and square ones.
     */
    protected void paintCells(Graphics2D g, double[] values) {
        CellMatrix d = (CellMatrix) item;
        paintGrid(g, d.getRows(), d.getCols(), d.isHex(), values);
    }

}
