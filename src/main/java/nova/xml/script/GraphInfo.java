/*
 * Describes one graph page and the displays plotted on it, written by appendSpec as a single
 * inline object inside a Graph's pages list.
 */
package nova.xml.script;

import java.util.Iterator;
import java.util.Vector;

public class GraphInfo extends ModelElement
{
    public Boolean compDisplay;
    public Boolean collectDisplay;
    public Boolean repeaterNormal;
    public Boolean xRange;
    public Boolean connectDots;
    public Double minRange;
    public Double maxRange;
    public Integer rate;
    public String graphType;

    /**
     * Holds GraphDisplay entries, added after construction and cast back to GraphDisplay when
     * written.
     */
    public Vector displays = new Vector();

    public GraphInfo(String title, Boolean compDisplay, Boolean collectDisplay, Boolean repeaterNormal, String type,
        Double min, Double max, Boolean xRange, Boolean dots, Integer rate)
    {
        super(title);

        this.compDisplay = compDisplay;
        this.collectDisplay = collectDisplay;
        this.repeaterNormal = repeaterNormal;
        this.graphType = type;
        this.minRange = min;
        this.maxRange = max;
        this.xRange = xRange;
        this.connectDots = dots;
        this.rate = rate;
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
            // formatTarget gives the text for each bound display, and the texts are collected
            // first so the separators below depend only on written entries.
            if (display.source != null) sources.add(ScriptWriter.formatTarget(display));
        }

        // Only title, type, connectDots and the display list are written.
        buf.append(indent(level)).append("{" + (name == null ? "" : "title: '" + nova.xml.DocumentWriter.escape(name) + "', ") + "type: " + quoteValue(graphType, level));
        // connectDots is unboxed, so it must not be null, and the key is added only when it is
        // true.
        if (connectDots) buf.append(", connectDots: " + connectDots);

        buf.append(", display: ");
        buf.append("[");
        // first keeps a comma off the front, so two targets t1 and t2 come out as ['t1', 't2'],
        // and none as [].
        boolean first = true;
        for (Iterator i = sources.iterator(); i.hasNext(); )
        {
            if (first) first = false;
            else buf.append(", ");
            buf.append("'" + i.next() + "'");
        }
        buf.append("]},\n");
    }
}
