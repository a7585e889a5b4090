package nova.xml.script;

import java.util.Iterator;
import java.util.Vector;

public class GraphInfo extends ModelElement
{
    public Boolean showAxis;
    public Boolean showGrid;
    public Boolean showLabels;
    public Boolean autoScale;
    public Boolean connectDots;
    public Double minRange;
    public Double maxRange;
    public Integer columns;
    public String graphType;

    public Vector displays = new Vector();

    public GraphInfo(String title, Boolean axis, Boolean grid, Boolean labels, String type,
        Double min, Double max, Boolean scale, Boolean dots, Integer cols)
    {
        super(title);

        this.showAxis = axis;
        this.showGrid = grid;
        this.showLabels = labels;
        this.graphType = type;
        this.minRange = min;
        this.maxRange = max;
        this.autoScale = scale;
        this.connectDots = dots;
        this.columns = cols;
    }

    public String typeName() { return "GraphInfo"; }

    ////

    public void appendSpec(StringBuffer buf, int level)
    {
        Vector sources = new Vector();

        // only displays bound to a source are written
        for (Iterator i = this.displays.iterator(); i.hasNext(); )
        {
            GraphDisplay display = (GraphDisplay)i.next();
            if (display.source != null) sources.add(ScriptWriter.formatTarget(display));
        }

        // Only title, type, connectDots and the display list are written.
        buf.append(indent(level)).append("{" + (name == null ? "" : "title: '" + nova.xml.DocumentWriter.escape(name) + "', ") + "type: " + quoteValue(graphType, level));
        // connectDots is unboxed, so it must be non-null. Only true is written.
        if (connectDots) buf.append(", connectDots: " + connectDots);

        buf.append(", display: ");
        buf.append("[");
        boolean first = true;
        // Sources are comma-separated and single-quoted, for example ['a.x', 'b.y'].
        for (Iterator i = sources.iterator(); i.hasNext(); )
        {
            if (first) first = false;
            else buf.append(", ");
            buf.append("'" + (String)i.next() + "'");
        }
        buf.append("]},\n");
    }
}
