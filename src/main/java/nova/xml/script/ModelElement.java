package nova.xml.script;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nova.xml.DocumentWriter;

/**
 * Base of every element written into the script spec. Subclasses supply typeName and may extend
 * appendSpec and appendLink.
 */
public abstract class ModelElement
{
    public final static int VALUE_ONE = 1;
    public final static int VALUE_ZERO = 0;

    /**
     * Static, so there is one current model across all elements.
     */
    public static Model currentModel = null;

    public static final Vector pluginRegistry;

    // per-plugin flag tables
    static
    {
        // Two flag tables keyed by plugin class name. The script table is added first, so it is at
        // index 0 and the java table is at index 1.
        pluginRegistry = new Vector();

        Hashtable java = new Hashtable();
        Hashtable script = new Hashtable();

        java.put("plugins.AgentViewerX", VALUE_ONE);
        script.put("plugins.AgentViewerX", VALUE_ZERO);

        // Raster has an entry only in the java table, so a lookup in the script table returns
        // null.
        java.put("plugins.Raster", VALUE_ZERO);

        pluginRegistry.add(script);
        pluginRegistry.add(java);
    }

    public String name = null;              // element name

    public boolean enabled = false;             // enabled state (defaults to being disabled)

    public int order = 0;                   // order in collections

    protected String instanceKey = null;           // instance key as text

    public String posX = null;               // x position (stored as string)

    public String posY = null;               // y position (stored as string)

    protected String width = null;          // width (stored as string)

    protected String height = null;       // height (stored as string)

    public int numericId = 0;               // numeric instance id parsed from the key

    public boolean hidden = false;          // left out of the components block


    /**
     * Both lists hold Connection objects, and appendInputs casts every incoming entry to
     * Connection.
     */
    public Vector incoming = new Vector();         // incoming connections
    public Vector outgoing = new Vector();         // outgoing connections


    ////

    // Writes the type line of this element's script spec.
    // @param buf The buffer to write output to.
    // @param level The nested indent level.
    public void appendSpec(StringBuffer buf, int level)
    {
        buf.append(indent(level)).append("specifies: \"" + this.typeName() + "\",\n");
    }

    public static String indent(int n)
    {
        return DocumentWriter.indent(n);
    }

    ////

    // @return True for an optionally negative integer or decimal number.
    public static boolean isNumeric(String s)
    {
        // Matches "12" and "-3.5" but not "+1", ".5", "1." or "1e3", so those are quoted.
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    ////

    // @description Writes out a string value but first surrounds
    // contents with quotes so javascript understands it properly.
    // Unless of course it's a numeric value, which we don't quote.
    public static String quoteValue(String value, int level)
    {
        return formatValue(value, level, false);
    }

    /**
     * Turns stored text into a script expression. Null or empty text becomes 0.0 and numbers pass
     * through bare. Other text is trimmed, then quoted line by line unless beFormatted is true.
     */
    public static String formatValue(String string, int level, boolean beFormatted)
    {
        String expr = null;

        if (string == null || string.length() == 0) expr = "0.0";

        else
        {
            // we now quote only if needed (so it's more human readable)

            expr = string.trim();

            if (isNumeric(expr))
            {
                return expr;
            }

            else
            {
                // With quoting, each line of a function becomes a literal ending in an escaped
                // newline, joined by +. For example "function f()\n{x}" becomes 'function f() \n'+
                // then, on the next line, '{x}'.
                if (expr.startsWith("function"))
                {
                    // function bodies are split into lines, quoted and concatenated unless preformatted
                    String[] chunks = expr.split("\n");
                    StringBuffer buf = null;

                    if (chunks.length == 0) expr = "";

                    else
                    {
                        buf = new StringBuffer();

                        for (int i = 0; i < chunks.length; i++)
                        {
                            // Continuation lines are indented four past the current level.
                            if (i > 0) buf.append(indent(level+4));

                            if (!beFormatted) buf.append("'");

                            buf.append(chunks[i]);

                            if (!beFormatted && i < (chunks.length - 1)) buf.append(" \\n'+");

                            buf.append('\n');
                        }

                        // trim drops the last newline. The closing quote for the last line is
                        // added only when quoting.
                        if (beFormatted) expr = buf.toString().trim();

                        else expr = buf.toString().trim() + "'";
                    }
                }

                else
                {
                    String[] chunks = expr.split("\n");
                    StringBuffer buf = null;

                    if (chunks.length == 0) expr = "0.0";

                    else if (chunks.length == 1)
                    {
                        // Whitespace-only text is trimmed to empty and lands here, giving '' (or
                        // nothing when beFormatted).
                        expr = beFormatted ? expr : "'" + expr + "'";
                    }

                    else
                    {
                        buf = new StringBuffer();

                        for (int i = 0; i < chunks.length; i++)
                        {
                            if (i > 0) buf.append(indent(level+4));

                            // Unlike the function branch, multi-line text is always quoted, even
                            // with beFormatted. Every line, including the last, carries an escaped
                            // newline: "a\nb" gives 'a \n'+ then 'b \n'.
                            buf.append("'").append(chunks[i]).append(" \\n'");

                            if (i < (chunks.length - 1)) buf.append("+");

                            buf.append("\n");
                        }

                        expr = buf.toString().trim();
                        if (expr.length() == 0) expr = "0.0";
                    }
                }
            }
        }

        return expr;
    }

    ////

    protected void appendInputs(StringBuffer buf, int level)
    {
        // An element with no incoming connections writes no inputs block at all.
        if (incoming.size() == 0) return;

        buf.append(indent(level)).append("inputs: {\n");

        for (Iterator i = incoming.iterator(); i.hasNext(); )
        {
            Connection sink = (Connection)i.next();
            // The link is written by this element, the target, which maps its own port index to a
            // name.
            appendLink(sink.source, sink.sourcePort, sink.targetPort, buf, level+4);
        }

        buf.append(indent(level)).append("}\n");
    }

    ////

    public abstract String typeName();

    public ModelElement()
    {}

    /**
     * key must be integer text, or NumberFormatException is thrown.
     */
    public ModelElement(String name, String key, int order)
    {
        instanceKey = key;
        numericId = Integer.parseInt(key);
        this.name = name;
        this.order = order;
    }

    public ModelElement(String name, String key, int order, String x, String y, String width, String height)
    {
        instanceKey = key;
        numericId = Integer.parseInt(key);
        this.name = name;
        this.order = order;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The key is appended when the name equals the type name or the id is nonzero. Name "Flow"
     * with key "0" gives "Flow_0", "x" with "3" gives "x_3", and "x" with "0" gives "x".
     */
    public String getFullName()
    {
        String typeName = typeName();

        return (name == null) ? null :

            name.equalsIgnoreCase(typeName) ? name + "_" + instanceKey :

                (numericId == 0) ? name :  name + "_" + instanceKey;
    }

    public String getName()
    { return getFullName(); }

    public String toString()
    { return name; }

    public String keyFor(Integer key)
    { return getFullName(); }

    public String indexText(int index)
    { return Integer.toString(index); }

    public String indexLabel(int index)
    { return Integer.toString(index); }

    /**
     * The position and size fields default to "0"; the key still has to be numeric.
     */
    public ModelElement(String name, String key)
    { this(name, key, 0, "0", "0", "0", "0"); }

    /**
     * Key "0" gives numericId 0, so the full name is the bare name unless it equals the type name.
     */
    public ModelElement(String name)
    { this(name, "0"); }

    /**
     * name and key stay null, so the base getFullName returns null.
     */
    public ModelElement(int order)
    {
        this.order = order;
    }

    /**
     * Default link writer: only Labeled sources produce a line, keyed by this element's label for
     * the target port; other sources write nothing.
     */
    public void appendLink(ModelElement other, int srcPort, int destPort, StringBuffer buf, int level)
    {
        if (other instanceof Labeled)
        {
            buf.append(ScriptWriter.indent(level));

            String label = ((Labeled)other).indexLabel(srcPort);

            String str = String.format("%s: '%s.%s',\n", indexLabel(destPort), other.getFullName(), label);

            buf.append(str);
        }
    }
}
