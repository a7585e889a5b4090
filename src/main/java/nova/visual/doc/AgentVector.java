/*
 * Holds the settings of an agent vector element: the length text, the rows x cols grid, the
 * discrete flag, and the inherited spot, clocked flag, sub-model and initializer. The constructor
 * reads them from a SettingsStore, and writeSettings and addAttributes write them back under the
 * same keys. The port labels come from the sub-model's pins, with Init_Count and AData in front.
 * getCellValues spreads each living agent's value over a rows x cols array for display.
 */
package nova.visual.doc;

import java.util.Arrays;
import java.util.List;

import nova.common.ValueQuery;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A vector of agents, each an instance of the agent model, living on a rows x cols space. Ports:
 * Init_Count and the agent inputs, then AData and the agent outputs.
 */
public class AgentVector extends DocumentView {

    private String length;
    private int rows;
    private int cols;
    private boolean discrete;

    public AgentVector(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        // The length is kept as text because it may be an expression; the numeric count is read
        // separately from the same "length" key, where the default 10 matches the default text
        // "10".
        length = stringSetting(settings, "length", "10");
        rows = intSetting(settings, "rows", 10);
        cols = intSetting(settings, "cols", 10);
        // The spot is stored under the key "spotagent".
        spot = intSetting(settings, "spotagent", 0);
        clocked = boolSetting(settings, "clocked", true);
        subModel = modelSetting(settings, "model");
        initializer = stringSetting(settings, "initializer", null);
        discrete = boolSetting(settings, "discrete", false);
        count = intSetting(settings, "length", 10);
    }

    public String getTag() {
        return "AgentVector";
    }

    public String getLength() { return length; }
    public void setLength(String l) {
        length = l;
        // Trimmed text such as " 25 " gives a count of 25. Text like "n*2" throws
        // NumberFormatException, which is caught, so the count keeps its previous value.
        try {
            count = Integer.parseInt(l.trim());
        } catch (RuntimeException e) {
            // an expression: the count is known at run time
        }
        markModified();
    }
    public int getRows() { return rows; }
    public int getCols() { return cols; }
    /**
     * Unlike CellMatrix, resizing leaves count unchanged, because the number of agents does not
     * depend on the grid size.
     */
    public void setSize(int rows, int cols) { this.rows = rows; this.cols = cols; markModified(); refresh(); }
    public boolean isDiscrete() { return discrete; }
    public void setDiscrete(boolean b) { discrete = b; markModified(); }
    public boolean isHex() { return false; }

    public String[] getInputLabels() {
        // Init_Count comes first, so the sub-model's inputs start at index 1.
        return concat(new String[] {"Init_Count"}, pinLabels(subModel, true));
    }

    public String[] getOutputLabels() {
        return concat(new String[] {"AData"}, pinLabels(subModel, false));
    }

    public int getCount() {
        return agentCount(count);
    }

    /** The shown pin's value of each living agent at its cell, row by row (NaN where none is), or null before a run. */
    public double[] getCellValues() {
        if (component == null) return null;
        int p = getPin();
        // Any pin number up to the input count is raised to that count plus one. For example, with
        // Init_Count and two agent inputs (3 labels), pin 2 becomes 4.
        if (p <= getInputLabels().length) p = getInputLabels().length + 1;
        double[] v = new double[rows * cols];
        // Cells with no agent stay NaN, so they read as unknown.
        Arrays.fill(v, Double.NaN);
        Object[] ids = agentIds().toArray();
        // ids and at are parallel: at[i] is the cell index of agent i. On a 10x10 grid, any index
        // of 100 or more is skipped by the bounds test below.
        int[] at = agentPlaces(cols);
        for (int i = 0; i < ids.length; i++)
            if (at[i] < v.length) v[at[i]] = toDouble(query(Integer.valueOf(p), ValueQuery.QueryType.VECTORDATA, ids[i]));
        return v;
    }

    /**
     * Uses the same keys the constructor reads, so a saved vector reloads with the same settings.
     */
    protected void writeSettings(SettingsStore s) {
        s.put("length", length);
        s.put("rows", rows);
        s.put("cols", cols);
        s.put("spotagent", spot);
        s.put("clocked", clocked);
        s.put("model", subModel);
        s.put("initializer", initializer);
        s.put("discrete", discrete);
    }

    protected void addAttributes(List a) {
        put(a, "rows", rows);
        put(a, "cols", cols);
        put(a, "length", length);
        put(a, "model", modelName(subModel));
        put(a, "initializer", initializer);
        put(a, "discrete", discrete);
        put(a, "clocked", clocked);
        put(a, "spotagent", spot);
    }
}
