package nova.xml.script;

import java.util.Iterator;
import java.util.Vector;

// @description A graph is a collection of pages (GraphInfo objects)

public class GraphSpec extends ModelElement
{
    public String title = null;
    public Vector pages = new Vector();

    public GraphSpec(int order, String label, String min, String max)
    {
        // Key "0", with step and init "0" and no title.
        this(order, label, "0", min, max, "0", "0", "0");
    }

    public GraphSpec(int order, String label, String key, String min, String max, String step, String init, String title)
    {
        super(label, key, order, min, max, step, init);
        this.title = title;
    }

    public String typeName() { return "Graph"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        // The type line is written directly as Graph, not through the base appendSpec.
        buf.append(indent(level)).append("specifies: \"Graph\",\n");

        // An empty graph writes an empty pages list, since the runtime reads it.
        buf.append(indent(level)).append("pages: [\n");
        for (Iterator i = pages.iterator(); i.hasNext(); )
            ((GraphInfo)i.next()).appendSpec(buf, level+4);
        buf.append(indent(level)).append("],\n");
    }
}
