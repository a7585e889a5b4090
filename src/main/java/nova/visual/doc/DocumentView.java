package nova.visual.doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nova.common.GridPoint;
import nova.common.ValueQuery;
import nova.script.host.AgentWrapper;
import nova.script.host.Clock;
import nova.script.host.NSComponent;
import nova.script.host.Node;
import nova.script.host.Simulator;
import nova.script.util.ViewUpdater;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.util.UtilItem;

/**
 * A node network (and the base of the other grid aggregates): a number of instances of a node
 * model. During a run it is the GUI proxy of the host aggregate and shows the selected output
 * pin's value for every node.
 */
public class DocumentView extends UtilItem {

    protected int count;
    protected int spot;
    protected boolean clocked;
    protected String connector;
    protected Model subModel;
    protected String initializer;
    protected volatile int pin = -1;
    protected volatile int step;
    // What the view shows, taken by update from the host at the last step shown; painting reads
    // only these, never the running host.
    protected volatile double[] shownValues;
    protected volatile int[] shownAgents;
    protected volatile int[][] shownLinks;

    public DocumentView(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        this(id, base, seqNo, frame);
        count = intSetting(settings, "count", 10);
        spot = intSetting(settings, "spotnode", 0);
        connector = stringSetting(settings, "connector", "null");
        clocked = boolSetting(settings, "clocked", true);
        subModel = modelSetting(settings, "model");
        initializer = stringSetting(settings, "initializer", null);
    }

    protected DocumentView(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    public String getTag() {
        return "NodeNetwork";
    }

    public boolean isEquation() {
        return false;
    }

    /** An aggregate has no single value to show (its cells show theirs). */
    public String getValueText() {
        return "";
    }

    protected static Model modelSetting(SettingsStore s, String key) {
        Object o = get(s, key);
        return o instanceof Model ? (Model) o : null;
    }

    protected static String modelName(Model m) {
        return m == null ? null : m.getDisplayName();
    }

    public int getCount() { return count; }
    public void setCount(int n) { count = n; markModified(); refresh(); }
    public boolean isClocked() { return clocked; }
    public void setClocked(boolean b) { clocked = b; markModified(); }
    public String getConnector() { return connector; }
    public void setConnector(String c) { connector = c; markModified(); }
    public Model getSubModel() { return subModel; }
    public void setSubModel(Model m) { subModel = m; markModified(); refresh(); }
    public String getInitializer() { return initializer; }
    public void setInitializer(String s) { initializer = s; markModified(); }
    public void setSpot(int s) { spot = s; markModified(); }

    public String getChipName() {
        return baseName;
    }

    public String[] getInputLabels() {
        return pinLabels(subModel, true);
    }

    public String[] getOutputLabels() {
        return pinLabels(subModel, false);
    }

    // ---- runtime (host NodeNetwork / AgentVector view updaters)

    public void setPin(int pin) {
        this.pin = pin;
    }

    public int getPin() {
        return pin >= 0 ? pin : getInputLabels().length;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    /** Called by the host's view updater, on the thread that runs the steps: takes the step's values. */
    public void update(Model[] models) {
        shownValues = getCellValues();
        shownAgents = getAgentPlaces();
        shownLinks = getLinks();
        refresh();
    }

    public void refresh(Model[] models) {
        update(models);
    }

    /** Between steps: the view updater the host hands out brings this view to the host's last step. */
    public void follow() {
        Object u = query(Integer.valueOf(getPin()), ValueQuery.QueryType.VIEWUPDATER, null);
        if (u == null) u = query("AData", ValueQuery.QueryType.VIEWUPDATER, null);
        if (!(u instanceof ViewUpdater)) return;
        ((ViewUpdater) u).updateView(Integer.valueOf(getPin()));
        ((ViewUpdater) u).updateComponent(this);
    }

    public double[] getShownValues() {
        return shownValues;
    }

    public int[] getShownAgents() {
        return shownAgents;
    }

    public int[][] getShownLinks() {
        return shownLinks;
    }

    /** The current time of the attached host aggregate, or null. */
    protected Double currentTime() {
        NSComponent c = component;
        if (!(c instanceof Simulator)) return null;
        Clock clock = ((Simulator) c).getClock();
        return clock == null ? null : clock.currentTime;
    }

    /** Asks the attached host aggregate; null when none is attached or the query fails. */
    protected Object query(Object pinOrName, ValueQuery.QueryType type, Object key) {
        NSComponent c = component;
        if (!(c instanceof Simulator.Aggregate)) return null;
        Double t = currentTime();
        if (t == null) return null;
        try {
            ValueQuery q = new ValueQuery(type, key);
            if (pinOrName instanceof Integer)
                return ((Simulator.Aggregate) c).getValue(t, (Integer) pinOrName, q);
            return ((Simulator.Aggregate) c).getValue(t, (String) pinOrName, q);
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected static double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return ((Boolean) o).booleanValue() ? 1 : 0;
        return Double.NaN;
    }

    /** The number of living agents of an agent aggregate, or none before a run. */
    protected int agentCount(int none) {
        Object n = query("AData", ValueQuery.QueryType.AGENTCOUNT, null);
        return n instanceof Number ? ((Number) n).intValue() : none;
    }

    /** The ids of the living agents of an agent aggregate (empty before a run). */
    protected Collection agentIds() {
        Object ids = query("AData", ValueQuery.QueryType.AGENTIDS, null);
        return ids instanceof Collection ? (Collection) ids : new java.util.ArrayList();
    }

    /** The place of each living agent of a world: its cell (row * cols + col), or its node when cols is 0. */
    protected int[] agentPlaces(int cols) {
        Object[] ids = agentIds().toArray();
        int[] places = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            AgentWrapper a = (AgentWrapper) query("AData", ValueQuery.QueryType.VECTORCOMPONENT, ids[i]);
            places[i] = cols > 0 ? a.getCellRow() * cols + a.getCellCol() : a.getNode();
        }
        return places;
    }

    /** The agents drawn over the cells or nodes (a world's), or null. */
    protected int[] getAgentPlaces() {
        return null;
    }

    /** Source and target of each link of a network, or null for an aggregate without links. */
    protected int[][] getLinks() {
        Object nodes = query(Integer.valueOf(getPin()), ValueQuery.QueryType.NODELIST, null);
        if (!(nodes instanceof Collection)) return null;
        List links = new ArrayList();
        for (Object n : (Collection) nodes)
            for (Object t : (List) ((Node) n).getJSConnectsOutIds())
                links.add(new int[] {((Node) n).index, ((Number) t).intValue()});
        return (int[][]) links.toArray(new int[0][]);
    }

    /** The ports of a world: Init_Count (AData), agent inputs (outputs), then place inputs (outputs). */
    protected static String[] worldLabels(Model agentModel, Model placeModel, boolean inputs) {
        return concat(new String[] {inputs ? "Init_Count" : "AData"}, pinLabels(agentModel, inputs), pinLabels(placeModel, inputs));
    }

    /** Pin p's value per cell of a rows x cols grid, row by row. */
    protected double[] gridValues(int p, int rows, int cols) {
        double[] v = new double[rows * cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                v[r * cols + c] = toDouble(query(Integer.valueOf(p), ValueQuery.QueryType.MATRIXDATA, new GridPoint(r, c)));
        return v;
    }

    /** The shown pin's value for every node (NaN where unknown), or null before a run. */
    public double[] getCellValues() {
        if (component == null) return null;
        Object n = query(Integer.valueOf(getPin()), ValueQuery.QueryType.NODECOUNT, null);
        int size = n instanceof Number ? ((Number) n).intValue() : count;
        double[] v = new double[size];
        for (int i = 0; i < size; i++)
            v[i] = toDouble(query(Integer.valueOf(getPin()), ValueQuery.QueryType.DATA, Integer.valueOf(i)));
        return v;
    }

    protected void writeSettings(SettingsStore s) {
        s.put("count", count);
        s.put("spotnode", spot);
        s.put("connector", connector);
        s.put("clocked", clocked);
        s.put("model", subModel);
        s.put("initializer", initializer);
    }


    protected void addAttributes(List a) {
        put(a, "count", count);
        put(a, "spotnode", spot);
        put(a, "connector", connector);
        put(a, "clocked", clocked);
        put(a, "model", modelName(subModel));
        put(a, "initializer", initializer);
    }
}
