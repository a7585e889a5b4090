/*
 * Describes a local variable as a script component by its type and expression.
 */
package nova.xml.script;

public class LocalVar extends ModelElement
{
    public String expression;

    public LocalVar(int order, String label, String key, String x, String y, String width, String height, String exp)
    {
        super(label, key, order, x, y, width, height);
        this.expression = exp;
    }

    ////

    public String typeName() { return "LocalVar"; }

    public void appendSpec(StringBuffer buf, int level)
    {
        super.appendSpec(buf, level);
        // An expression x * 2 is written as 'x * 2', and an empty or null one as 0.0.
        buf.append(indent(level)).append("exp: " + quoteValue(expression, level) + ",\n");
    }
}
