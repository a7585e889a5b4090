/*
 * Holds a grid world's settings: rows, columns, cell and agent models, initializers, hex and
 * discrete flags, length text and spot coordinates. It mirrors them to settings and XML
 * attributes. The constructor and setSize store the cell total rows * cols in the inherited count,
 * and getCount recomputes the same product. Port labels, the agent count, agent places and cell
 * values come from inherited helpers fed with the agent and cell models. As a host cover,
 * showCover refreshes the item from the host world through update.
 */
package nova.visual.doc;

import java.util.List;

import nova.script.host.VisibleCapsuleCover;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A world of cells (cell model on a rows x cols grid) and agents (agent model). Ports:
 * Init_Count, agent inputs, cell inputs, then AData, agent outputs, cell outputs.
 */
public class SimWorld extends SimWorldView implements VisibleCapsuleCover {

    private String length;
    private int rows;
    private int cols;
    private int spotRow;
    private int spotCol;
    private int spotAgent;
    private Model agentModel;
    private Model cellModel;
    private String cellInitializer;
    private String agentInitializer;
    private boolean hex;
    private boolean discrete;

    public SimWorld(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        length = stringSetting(settings, "length", "10");
        rows = intSetting(settings, "rows", 10);
        cols = intSetting(settings, "cols", 10);
        spotRow = intSetting(settings, "spotrow", 0);
        spotCol = intSetting(settings, "spotcol", 0);
        spotAgent = intSetting(settings, "spotagent", 0);
        clocked = boolSetting(settings, "clocked", true);
        agentModel = modelSetting(settings, "agentmodel");
        cellModel = modelSetting(settings, "cellmodel");
        cellInitializer = stringSetting(settings, "cellInitializer", null);
        agentInitializer = stringSetting(settings, "agentInitializer", null);
        hex = boolSetting(settings, "hex", false);
        discrete = boolSetting(settings, "discrete", false);
        // The inherited count holds the cell total; the 10 x 10 defaults give 100.
        count = rows * cols;
    }

    public String getTag() {
        return "SimWorld";
    }

    public int getRows() { return rows; }
    public int getCols() { return cols; }
    /**
     * Rows and columns change together, and count is recomputed at once. No range check is made,
     * so zero or negative sizes pass through.
     */
    public void setSize(int rows, int cols) { this.rows = rows; this.cols = cols; count = rows * cols; markModified(); refresh(); }
    public boolean isHex() { return hex; }
    public void setHex(boolean b) { hex = b; markModified(); refresh(); }
    public boolean isDiscrete() { return discrete; }
    public void setDiscrete(boolean b) { discrete = b; markModified(); }
    public String getLength() { return length; }
    public void setLength(String l) { length = l; markModified(); }
    public Model getAgentModel() { return agentModel; }
    public void setAgentModel(Model m) { agentModel = m; markModified(); refresh(); }
    public Model getCellModel() { return cellModel; }
    public void setCellModel(Model m) { cellModel = m; markModified(); refresh(); }
    public Model getSubModel() { return cellModel; }
    public void setSubModel(Model m) { setCellModel(m); }
    public String getCellInitializer() { return cellInitializer; }
    public void setCellInitializer(String s) { cellInitializer = s; markModified(); }
    public String getAgentInitializer() { return agentInitializer; }
    public void setAgentInitializer(String s) { agentInitializer = s; markModified(); }

    /**
     * Computed from rows and cols rather than read from count.
     */
    public int getCount() {
        return rows * cols;
    }

    public String[] getInputLabels() {
        return worldLabels(agentModel, cellModel, true);
    }

    public String[] getOutputLabels() {
        return worldLabels(agentModel, cellModel, false);
    }

    /** The number of living agents (0 before a run). */
    public int getAgentCount() {
        return agentCount(0);
    }

    /** The first cell output's value per cell, row by row, or null before a run. */
    public double[] getCellValues() {
        // component is null until the item is attached to a host world.
        if (component == null) return null;
        int ai = pinLabels(agentModel, true).length, ao = pinLabels(agentModel, false).length;
        int ci = pinLabels(cellModel, true).length;
        // The default pin is the first cell output, after Init_Count, ai agent inputs, ci cell
        // inputs, AData and ao agent outputs. For example, 1 agent input, 2 agent outputs and 4
        // cell inputs give 1 + 2 + 4 + 2 = 9. gridValues then reads rows * cols values.
        return gridValues(pin >= 0 ? pin : ai + ao + ci + 2, rows, cols);
    }

    protected int[] getAgentPlaces() {
        // Passes the column count to agentPlaces, where NetWorld passes 0.
        return agentPlaces(cols);
    }

    /** The host's cover updater hands over the world's page after each step: take the world's values. */
    public void showCover(String html) {
        // The html text is not used; update is called with an empty Model array.
        update(new Model[0]);
    }

    /**
     * The models are stored as Model objects, while addAttributes writes their names through
     * modelName.
     */
    protected void writeSettings(SettingsStore s) {
        s.put("length", length);
        s.put("rows", rows);
        s.put("cols", cols);
        s.put("spotrow", spotRow);
        s.put("spotcol", spotCol);
        s.put("spotagent", spotAgent);
        s.put("clocked", clocked);
        s.put("agentmodel", agentModel);
        s.put("cellmodel", cellModel);
        s.put("cellInitializer", cellInitializer);
        s.put("agentInitializer", agentInitializer);
        s.put("hex", hex);
        s.put("discrete", discrete);
    }


    protected void addAttributes(List a) {
        put(a, "rows", rows);
        put(a, "cols", cols);
        put(a, "length", length);
        put(a, "cellmodel", modelName(cellModel));
        put(a, "agentmodel", modelName(agentModel));
        put(a, "cellInitializer", cellInitializer);
        put(a, "agentInitializer", agentInitializer);
        put(a, "hex", hex);
        put(a, "discrete", discrete);
        put(a, "clocked", clocked);
        put(a, "spotrow", spotRow);
        put(a, "spotcol", spotCol);
        put(a, "spotagent", spotAgent);
    }
}
