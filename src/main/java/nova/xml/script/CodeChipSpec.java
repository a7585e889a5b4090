/*
 * Describes a placed instance of a CodeModel as a script component. Its ports are the code model's
 * input and output names, and appendSpec writes the type, the referenced method and the incoming
 * links.
 */
package nova.xml.script;

public class CodeChipSpec extends ModelElement implements Labeled
{
    public CodeModel codeModel;
    public boolean standalone;

    /**
     * Width and height are not taken and stay null.
     */
    public CodeChipSpec(Integer order, String label, String key, String x, String y, CodeModel codeModel, boolean standalone)
    {
        // order must not be null, as it is unboxed, and the key must be integer text, or
        // NumberFormatException is thrown.
        super(label, key, order.intValue(), x, y, null, null);
        this.codeModel = codeModel;
        this.standalone = standalone;
    }

    public String indexLabel(int index)                   // input or output name
    {
        return codeModel.indexLabel(index);
    }

    public void appendLink(ModelElement other, int srcIndex, int destIndex, StringBuffer buf, int level)
    {
        // Each link is written as port: source with no Super prefix, with the port name for
        // destIndex taken from the code model.
        buf.append(ScriptWriter.indent(level));

        if (other instanceof Labeled)
        {
            String label = ((Labeled) other).indexLabel(srcIndex);

            String str = String.format("%s: '%s.%s',\n", indexLabel(destIndex), other.getFullName(), label);

            buf.append(str);
        }

        else if (other instanceof PluginNode)
        {
            String s = String.format("%s: '%s',\n", indexLabel(destIndex), ( (PluginNode) other).formatLabel(srcIndex));

            buf.append(s);
        }

        else
        {
            String str = String.format("%s: '%s',\n", indexLabel(destIndex), other.getFullName());

            buf.append(str);
        }
    }

    // standalone chips always carry the instance key

    public String getFullName()
    {
        String typeName = typeName();

        // A non-standalone chip named Filter with key 0 stays Filter, while a standalone one
        // becomes Filter_0.
        return (name == null) ? null :
            (standalone || name.equalsIgnoreCase(typeName)) ? name + "_" + instanceKey :
            (numericId == 0) ? name : name + "_" + instanceKey;
    }

    public String typeName()
    { return "CodeChip"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        // Writes specifies: "CodeChip" first.
        super.appendSpec(buf, level);

        // The code model is referenced by its name, the key of its entry in the methods block.
        buf.append(indent(level)).append("method: " + quoteValue(codeModel.name, level) + ",\n");
        this.appendInputs(buf, level);
    }
}
