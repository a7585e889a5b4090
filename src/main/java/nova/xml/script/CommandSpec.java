package nova.xml.script;

public class CommandSpec extends ModelElement
{
    public String expression;
    public boolean post;

    public CommandSpec(int order, String label, String key, String min, String max, String step, String init,
        String exp, boolean post)
    {
        super(label, key, order, min, max, step, init);

        this.expression = exp;
        this.post = post;
    }

    public String typeName() { return "Command"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        super.appendSpec(buf, level);

        buf.append(indent(level)).append("when: " + (post ? "'post'" : "'pre'") + ",\n");
        // A null or empty expression is written as 0.0.
        buf.append(indent(level)).append("exp: " + quoteValue(expression, level) + ",\n");
    }
}
