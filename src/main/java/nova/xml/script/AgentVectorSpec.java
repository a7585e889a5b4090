/*
 * Describes a vector of agents as a script component. appendSpec writes its type, count, grid
 * dimensions, agent, motion mode and an inputs block. appendLink writes each incoming connection
 * keyed by the port name that indexLabel gives. The constructor leaves the model field null, so a
 * Model must be assigned before indexLabel or appendLink runs.
 */
package nova.xml.script;

public class AgentVectorSpec extends ModelElement implements AgentHolder, Labeled
{
    public String label;
    public String agentName = "";   // name of agent object inside vector
    /**
     * Set after construction; indexLabel reads its input and output maps, and appendSpec falls
     * back to its name for the agent.
     */
    public Model model;
    public int rows;
    public int cols;

    public int count;                                                 // initial count
    public boolean discrete;

    public AgentVectorSpec(int order, String label, String key, String x, String y, String width, String height,
        int rows, int cols, int count, boolean discrete)
    {
        super(label, key, order, x, y, width, height);

        this.rows = rows;
        this.cols = cols;

        this.count = count;                                                 // initial count
        this.discrete = discrete;
    }

    // index 0 is the initial count, then the model inputs, the agent data, then the model outputs
    public String indexLabel(int index)
    {
        // With two model inputs, index 1 and 2 read input keys 0 and 1, index 3 is AData, and
        // index 4 reads output key 2, since outputs are looked up at index minus 2.
        if (index == 0) return "Init_Count";

        else if (index == (model.inputVars.size() + 1))
            return "AData";  // source agent

        else if (index < (model.inputVars.size() + 1))
           return ((TermSpec)model.inputVars.get(index-1)).getFullName();

        // output
        else return ((TermSpec)model.outputVars.get(index-2)).getFullName();
    }


    public Model getModel() { return model; }

    ////

    public void appendLink(ModelElement other, int srcIndex, int destIndex, StringBuffer buf, int level)
    {
        String targetLabel = indexLabel(destIndex);

            // Each link is one line of the form port: source. A Labeled source adds its own port
            // label after a dot, a PluginNode formats its own reference, and any other source is
            // written by full name alone.
            buf.append(ScriptWriter.indent(level));

        if (other instanceof Labeled)
        {
            String label = ((Labeled)other).indexLabel(srcIndex);

            String str = String.format("%s: '%s.%s',\n", targetLabel, other.getFullName(), label);

            buf.append(str);
        }

        else if (other instanceof PluginNode)
        {
            buf.append(String.format("%s: '%s',\n", targetLabel, ( (PluginNode) other).formatLabel(srcIndex)));
        }

        else
        {
            buf.append(String.format("%s: '%s',\n", targetLabel, other.getFullName()));
        }
    }

    public void setAgentName(String agentName) { this.agentName = agentName; }
    public String getAgentName() { return this.agentName; }

    public String typeName() { return "AgentVector"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        super.appendSpec(buf, level);

        buf.append(indent(level)).append("count: " + count + ",\n");
        buf.append(indent(level)).append(String.format("dimension: {rows: %d, cols: %d},\n", rows, cols));
        // agentName is written without quotes, so it is emitted as an identifier. It defaults to
        // the model's schema name, and with neither no agent entry is written.
        String agent = (agentName != null && agentName.length() > 0) ? agentName : (model == null ? null : ScriptWriter.sanitizeName(model.getName()));
        if (agent != null) buf.append(indent(level)).append("agent: " + agent + ",\n");

        // quoteValue wraps the one-line mode word in single quotes, giving motion: 'discrete',.
        buf.append(indent(level)).append("motion: " +
            quoteValue(discrete ? "discrete" : "continuous", level) + ",\n");

        this.appendInputs(buf, level);
    }
}
