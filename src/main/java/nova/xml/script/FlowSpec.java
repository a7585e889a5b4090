/*
 * Describes a flow as a script component, writing its type, the elements at each end, its
 * direction and its expression, without an inputs block.
 */
package nova.xml.script;

public class FlowSpec extends ModelElement
{
    public String expression;
    public Boolean uniflow;

    public ModelElement output = null;
    public ModelElement input = null;

    public FlowSpec(int order, String label, String key, String x, String y, String width, String height,
        Boolean biflow, String expression)
    {
        super(label, key, order, x, y, width, height);

        // The stored flag is the inverse of biflow; a null biflow throws NullPointerException when
        // unboxed.
        this.uniflow = !biflow;

        this.expression = expression;
    }

    ////

    public String typeName() { return "Flow"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        super.appendSpec(buf, level);

        // input and output are assigned after construction, and an end that is still null is left
        // out.
        if (input != null)
        {
            buf.append(indent(level)).append("input: " + quoteValue(input.getFullName(), level) + ",\n");
        }

        if (output != null)
        {
            buf.append(indent(level)).append("output: " + quoteValue(output.getFullName(), level) + ",\n");
        }

        buf.append(indent(level)).append("uniflow: " + uniflow + ",\n");

        if (expression != null)
        {
            buf.append(indent(level)).append("exp: " + quoteValue(expression, level) + ",\n");
        }
    }
}
