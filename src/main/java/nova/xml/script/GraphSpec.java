package nova.xml.script;

import java.util.Iterator;
import java.util.Vector;

// @description A graph is a collection of pages (GraphInfo objects)

public class GraphSpec extends ModelElement
{
    public String title = null;
    public Vector pages = new Vector();

    public GraphSpec(int order, String label, String x, String y)
    {
        // Key "0", with width and height "0" and no title.
        this(order, label, "0", x, y, "0", "0", "0");
    }

    public GraphSpec(int order, String label, String key, String x, String y, String width, String height, String title)
    {
        super(label, key, order, x, y, width, height);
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
