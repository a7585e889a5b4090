/*
 * Holds a command's expression and post flag, and writes them after the base element entries as a
 * when entry and an exp entry.
 */
package nova.xml.script;

public class CommandSpec extends ModelElement
{
    public String expression;
    public boolean post;

    public CommandSpec(int order, String label, String key, String x, String y, String width, String height,
        String exp, boolean post)
    {
        super(label, key, order, x, y, width, height);

        this.expression = exp;
        this.post = post;
    }

    public String typeName() { return "Command"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        super.appendSpec(buf, level);

        // The when value is a fixed quoted word: 'post' when post is set, and 'pre' otherwise.
        buf.append(indent(level)).append("when: " + (post ? "'post'" : "'pre'") + ",\n");
        // A null or empty expression is written as 0.0.
        buf.append(indent(level)).append("exp: " + quoteValue(expression, level) + ",\n");
    }
}
