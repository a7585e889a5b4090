/*
 * Holds a network world's settings: node count, agent count text, node and agent models,
 * initializer strings, connector and spot indexes. It mirrors them to settings and XML attributes.
 * The node count is also kept in the inherited count field, so the constructor and setNodes update
 * both together. Port labels, the agent count, agent places and per-node values come from
 * inherited helpers fed with the agent and node models. getCellValues reads node values from the
 * attached host component and returns null while none is attached.
 */
package nova.visual.doc;

import java.util.List;

import nova.common.ValueQuery;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A world of nodes (node model, linked by a connector) and agents (agent model). Ports:
 * Init_Count, agent inputs, node inputs, then AData, agent outputs, node outputs.
 */
public class NetWorld extends WorldView {

    /**
     * Agent count text stored under "length"; it is set from agents when the setting is missing
     * and again by setAgents.
     */
    private String length;
    private String agents;
    private int nodes;
    private int spotAgent;
    private Model agentModel;
    private Model nodeModel;
    private String nodeInitializer;
    private String agentInitializer;

    public NetWorld(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        length = stringSetting(settings, "length", null);
        nodes = intSetting(settings, "nodes", 10);
        // The spot node goes into the inherited spot field, which writeSettings stores under
        // "spotnode".
        spot = intSetting(settings, "spotnode", 0);
        spotAgent = intSetting(settings, "spotagent", 0);
        clocked = boolSetting(settings, "clocked", true);
        agentModel = modelSetting(settings, "agentmodel");
        nodeModel = modelSetting(settings, "nodemodel");
        nodeInitializer = stringSetting(settings, "nodeInitializer", null);
        agentInitializer = stringSetting(settings, "agentInitializer", null);
        // Without a length setting, agents defaults to "10" and length is then copied from it;
        // with one, agents defaults to length, so a file holding only length "25" gives agents
        // "25".
        agents = stringSetting(settings, "agents", length == null ? "10" : length);
        if (length == null) length = agents;
        // The default connector is the text "null", not a null reference.
        connector = stringSetting(settings, "connector", "null");
        // The inherited count mirrors nodes.
        count = nodes;
    }

    public String getTag() {
        return "NetWorld";
    }

    public int getNodes() { return nodes; }
    public void setNodes(int n) { nodes = n; count = n; markModified(); refresh(); }
    /**
     * Returns nodes rather than the inherited count; the constructor and setNodes set both
     * together.
     */
    public int getCount() { return nodes; }
    public String getAgents() { return agents; }
    /**
     * Keeps length in step with agents.
     */
    public void setAgents(String a) { agents = a; length = a; markModified(); }
    public Model getAgentModel() { return agentModel; }
    public void setAgentModel(Model m) { agentModel = m; markModified(); refresh(); }
    public Model getNodeModel() { return nodeModel; }
    public void setNodeModel(Model m) { nodeModel = m; markModified(); refresh(); }
    /**
     * The node model serves as the sub-model; setSubModel goes through setNodeModel so the change
     * is marked and refreshed.
     */
    public Model getSubModel() { return nodeModel; }
    public void setSubModel(Model m) { setNodeModel(m); }
    public String getNodeInitializer() { return nodeInitializer; }
    public void setNodeInitializer(String s) { nodeInitializer = s; markModified(); }
    public String getAgentInitializer() { return agentInitializer; }
    public void setAgentInitializer(String s) { agentInitializer = s; markModified(); }

    public String[] getInputLabels() {
        return worldLabels(agentModel, nodeModel, true);
    }

    public String[] getOutputLabels() {
        return worldLabels(agentModel, nodeModel, false);
    }

    public int getAgentCount() {
        return agentCount(0);
    }

    /** The first node output's value per node, or null before a run. */
    public double[] getCellValues() {
        // component is null until the item is attached to a host world, so no values exist then.
        if (component == null) return null;
        int ai = pinLabels(agentModel, true).length, ao = pinLabels(agentModel, false).length;
        int ni = pinLabels(nodeModel, true).length;
        // Without a chosen pin, the index skips Init_Count, ai agent inputs, ni node inputs, AData
        // and ao agent outputs to reach the first node output. For example, 2 agent inputs, 1
        // agent output and 3 node inputs give 2 + 1 + 3 + 2 = 8.
        int p = pin >= 0 ? pin : ai + ao + ni + 2;
        double[] v = new double[nodes];
        for (int i = 0; i < nodes; i++)
            v[i] = toDouble(query(Integer.valueOf(p), ValueQuery.QueryType.NETWORKDATA, Integer.valueOf(i)));
        return v;
    }

    protected int[] getAgentPlaces() {
        return agentPlaces(0);
    }

    /**
     * The models are stored as Model objects, while addAttributes writes their names through
     * modelName.
     */
    protected void writeSettings(SettingsStore s) {
        s.put("length", length);
        s.put("nodes", nodes);
        s.put("spotnode", spot);
        s.put("spotagent", spotAgent);
        s.put("clocked", clocked);
        s.put("agentmodel", agentModel);
        s.put("nodemodel", nodeModel);
        s.put("nodeInitializer", nodeInitializer);
        s.put("agentInitializer", agentInitializer);
        s.put("agents", agents);
        s.put("connector", connector);
    }


    protected void addAttributes(List a) {
        put(a, "nodes", nodes);
        put(a, "agents", agents);
        put(a, "length", length);
        put(a, "nodemodel", modelName(nodeModel));
        put(a, "agentmodel", modelName(agentModel));
        put(a, "nodeInitializer", nodeInitializer);
        put(a, "agentInitializer", agentInitializer);
        put(a, "connector", connector);
        put(a, "clocked", clocked);
        put(a, "spotnode", spot);
        put(a, "spotagent", spotAgent);
    }
}
