/*
 * Describes a grid of cells as a script component, writing its dimensions, cell agent, layout and
 * incoming links. Port names come from the assigned Model's indexLabel. The model field therefore
 * has to be set before indexLabel or appendLink runs, and before appendSpec runs on a matrix that
 * has incoming connections.
 */
package nova.xml.script;

public class CellMatrixSpec extends ModelElement implements AgentHolder, Labeled
{
    public String label;
    public String agentName = "";   // name of the cell agent
    /**
     * Assigned after construction; the constructor does not set it.
     */
    public Model model;
    public int rows;
    public int cols;

    public boolean hexagonal;

    public CellMatrixSpec(int order, String name, String key, String x, String y, String width, String height,
        int rows, int cols, boolean hexagonal)
    {
        super(name, key, order, x, y, width, height);

        this.rows = rows;
        this.cols = cols;

        this.hexagonal = hexagonal;
    }

    public String indexLabel(int index)                   // linked states
    {
        // Inputs come first, then outputs, as numbered by Model.indexLabel; an index past both
        // gives null.
        return model.indexLabel(index);
    }

    public Model getModel() { return model; }

    ////

    public void appendLink(ModelElement other, int srcIndex, int destIndex, StringBuffer buf, int level)
    {
        String targetLabel = this.indexLabel(destIndex);

        // Writes one line per link; unlike a Chip, the source is named without a Super prefix.
        buf.append(ScriptWriter.indent(level));

        if (other instanceof Labeled)
        {
            String label = ((Labeled)other).indexLabel(srcIndex);

            String str = String.format("%s: '%s.%s',\n", targetLabel, other.getFullName(), label);

            buf.append(str);
        }

        else if (other instanceof PluginNode)
        {
            buf.append(String.format("%s: '%s',\n", targetLabel, ((PluginNode)other).formatLabel(srcIndex)));
        }

        else
        {
            buf.append(String.format("%s: '%s',\n", targetLabel, other.getFullName()));
        }
    }

    public void setAgentName(String name) { this.agentName = name; }
    public String getAgentName() { return this.agentName; }

    public String typeName() { return "CellMatrix"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        super.appendSpec(buf, level);

        buf.append(indent(level)).append(String.format("dimension: {rows: %d, cols: %d},\n", rows, cols));
        // beFormatted leaves a one-line name unquoted, so Cell stays Cell. An empty name falls
        // back to the model's schema name, and with neither becomes 0.0.
        buf.append(indent(level)).append("cell: " +
            formatValue((agentName == null || agentName.length() == 0) && model != null ? ScriptWriter.sanitizeName(model.getName()) : this.agentName, level, true) + ",\n");

        // Writes layout: 'hexagonal' or layout: 'cartesian', quoted by quoteValue.
        buf.append(indent(level)).append("layout: " +
            quoteValue(hexagonal ? "hexagonal" : "cartesian", level) + ",\n");

        // The inputs block comes last and is left out when there are no incoming connections.
        this.appendInputs(buf, level);
    }
}
