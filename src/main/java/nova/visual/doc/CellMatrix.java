/*
 * Holds the settings of a cell matrix element: grid size, hexagonal flag, spot cell, and the
 * inherited clocked flag, sub-model and initializer. They are read from a SettingsStore in the
 * constructor and written back under the same keys. The count is the number of cells, and
 * getCellValues asks for a row-by-row grid of the shown pin's value.
 */
package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A grid of cells (cartesian or hexagonal), each an instance of the cell model. During a run it
 * shows the selected output pin's value per cell.
 */
public class CellMatrix extends DocumentView {

    private int rows;
    private int cols;
    private int spotRow;
    private int spotCol;
    private boolean hex;

    public CellMatrix(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        rows = intSetting(settings, "rows", 10);
        cols = intSetting(settings, "cols", 10);
        spotRow = intSetting(settings, "spotrow", 0);
        spotCol = intSetting(settings, "spotcol", 0);
        clocked = boolSetting(settings, "clocked", true);
        subModel = modelSetting(settings, "model");
        hex = boolSetting(settings, "hex", false);
        initializer = stringSetting(settings, "initializer", null);
        // One instance per cell, so the default 10 x 10 grid gives a count of 100; setSize
        // recomputes it.
        count = rows * cols;
    }

    public String getTag() {
        return "CellMatrix";
    }

    public int getRows() { return rows; }
    public int getCols() { return cols; }
    /**
     * setSize and setHex refresh the view after changing the shape, while setSpot only marks the
     * document modified.
     */
    public void setSize(int rows, int cols) { this.rows = rows; this.cols = cols; count = rows * cols; markModified(); refresh(); }
    public boolean isHex() { return hex; }
    public void setHex(boolean b) { hex = b; markModified(); refresh(); }
    public void setSpot(int row, int col) { spotRow = row; spotCol = col; markModified(); }

    public int getCount() {
        // The count is recomputed from the grid rather than read from the count field.
        return rows * cols;
    }

    /** The shown pin's value per cell, row by row (NaN where unknown), or null before a run. */
    public double[] getCellValues() {
        if (component == null) return null;
        // The pin is passed on as it is, unlike AgentVector, which moves input pin numbers up to
        // its outputs.
        return gridValues(getPin(), rows, cols);
    }

    protected void writeSettings(SettingsStore s) {
        s.put("rows", rows);
        s.put("cols", cols);
        s.put("spotrow", spotRow);
        s.put("spotcol", spotCol);
        s.put("clocked", clocked);
        s.put("model", subModel);
        s.put("hex", hex);
        s.put("initializer", initializer);
    }

    protected void addAttributes(List a) {
        put(a, "rows", rows);
        put(a, "cols", cols);
        put(a, "model", modelName(subModel));
        put(a, "initializer", initializer);
        put(a, "hex", hex);
        put(a, "clocked", clocked);
        put(a, "spotrow", spotRow);
        put(a, "spotcol", spotCol);
    }
}
