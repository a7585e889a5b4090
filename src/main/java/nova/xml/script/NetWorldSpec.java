/*
 * Describes a network world as a script component with a node count, an agent count, a connector
 * and two attached models. Its ports span both models and are numbered by indexLabel. appendSpec
 * writes the counts, the agent and node names, the connector and the incoming links. leftModel and
 * rightModel are assigned after construction, and either may be null.
 */
package nova.xml.script;

public class NetWorldSpec extends ModelElement implements AgentHolder, Labeled
{
    public Model leftModel;
    public Model rightModel;
    public int nodeCount;

    /**
     * Written bare as identifiers by appendSpec, so the defaults come out as NONE.
     */
    public String nodeName = "NONE";
    public String agentName = "NONE";
    /**
     * The constructor replaces this default with its connector argument.
     */
    public String connector = "null";

    public int count;   // initial count

    public NetWorldSpec(int order, String label, String key, String x, String y, String width, String height,
        int nodeCount, int agentCount, String connector)
    {
        super(label, key, order, x, y, width, height);

        this.nodeCount = nodeCount;

        this.count = agentCount;  // initial count
        this.connector = connector;
    }

    // index 0 is the initial count, then the inputs of both models,
    // the agent data, then the outputs of both models
    public String indexLabel(int index)                       // linked states
    {
        // rightIns and rightOuts each count one extra slot, Init_Count and AData, with or without
        // a right model.
        int rightOuts = (rightModel == null ? 0 : rightModel.outputVars.size()) + 1;
        int rightIns = (rightModel == null ? 0 : rightModel.inputVars.size()) + 1;

        // Missing models count as zero ports, so with neither model index 1 is AData and anything
        // higher is null.
        int leftOuts = (leftModel == null ? 0 : leftModel.outputVars.size());
        int leftIns = (leftModel == null ? 0 : leftModel.inputVars.size());

        // Take right inputs 2 and outputs 1, left inputs 1 and outputs 2. Then 1-2 are right
        // inputs, 3 is the left input, 4 is AData, 5 is right output key 2, 6-7 are left output
        // keys 1 and 2, and 8 gives null.
        if (index == 0) return "Init_Count";

        else if (index < rightIns) // first input
            return ((TermSpec)rightModel.inputVars.get(index-1)).getFullName();

        else if ((index -= rightIns) < leftIns)
            return ((TermSpec)leftModel.inputVars.get(index)).getFullName();

        else if ((index -= leftIns) == 0)
            return "AData";

        else if (index < rightOuts)
            return ((TermSpec)rightModel.outputVars.get(index+rightIns-2)).getFullName();

        else if ((index -= rightOuts) < leftOuts)
            return ((TermSpec)leftModel.outputVars.get(index+leftIns)).getFullName();

        else return null;
    }

    public Model getLeftModel() { return leftModel; }
    public Model getRightModel() { return rightModel; }

    public void appendLink(ModelElement other, int srcIndex, int destIndex, StringBuffer buf, int level)
    {
        String targetLabel = indexLabel(destIndex);

        // Links are written as for the other holders, port: source with no Super prefix.
        buf.append(ScriptWriter.indent(level));

        if (other instanceof Labeled)
        {
            String sourceLabel = ((Labeled)other).indexLabel(srcIndex);
            String str = String.format("%s: '%s.%s',\n", targetLabel, other.getFullName(), sourceLabel);
            buf.append(str);
        }

        else if (other instanceof PluginNode)
            buf.append(String.format("%s: '%s',\n", targetLabel, ((PluginNode)other).formatLabel(srcIndex)));

        else buf.append(String.format("%s: '%s',\n", targetLabel, other.getFullName()));
    }

    /**
     * The AgentHolder name is stored in nodeName and written as node, while the agent field is set
     * through setAgent instead.
     */
    public void setAgentName(String agentName) { this.nodeName = agentName; }

    public String getAgentName() { return this.nodeName; }

    public void setAgent(String agentName) { this.agentName = agentName; }
    public String getAgent() { return this.agentName; }

    ////

    public String getConnector()
    { return connector; }

    public String typeName()
    { return "NetWorld"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        super.appendSpec(buf, level);

        buf.append(indent(level)).append("count: " + count + ",\n");
        buf.append(indent(level)).append("nodes: " + nodeCount + ",\n");

        buf.append(indent(level)).append("agent: " + agentName + ",\n");
        buf.append(indent(level)).append("node: " + nodeName + ",\n");
        // The connector is quoted unless numeric, and a null or empty one becomes 0.0.
        buf.append(indent(level)).append("connector: " + quoteValue(connector, level) + ",\n");

        this.appendInputs(buf, level);
    }
}
