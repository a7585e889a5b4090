/*
 * Extends a table column with what a plotted curve needs: a scale mode, a fixed range, a colour
 * and an optional runtime source. The item constructor serves editing and loading, while the
 * Plottable constructor leaves the item null and stores the pin as the index. Such an item-less
 * curve takes its label from the source when it has no alias, and writeXml leaves it out. A null
 * scale becomes "Self".
 */
package nova.visual.view.display;

import java.awt.Color;

import nova.common.Plottable;
import nova.visual.doc.util.UtilItem;
import nova.xml.DocumentWriter;

/**
 * One curve of a graph page: an item's output (at edit time) or a runtime Plottable (during a run),
 * its scale ("Self"/"AUTO" or fixed lo..hi), alias, colour and precision.
 */
public class GraphDisplay extends IndexedDisplay {

    private String scale;
    private double lo, hi;
    private Color color;
    private Plottable source;

    public GraphDisplay(UtilItem item, Integer index, String scale, double lo, double hi, String alias, Color color, Integer precision) {
        super(item, index, alias, precision);
        this.scale = scale == null ? "Self" : scale;
        this.lo = lo;
        this.hi = hi;
        this.color = color;
    }

    public GraphDisplay(Plottable source, int pin, String scale, double lo, double hi, String alias, Color color, int precision) {
        // The cast selects the UtilItem constructor for the null item.
        this((UtilItem) null, Integer.valueOf(pin), scale, lo, hi, alias, color, Integer.valueOf(precision));
        this.source = source;
    }

    public void setSource(Plottable source) {
        this.source = source;
    }

    public Plottable getSource() {
        return source;
    }

    public String getScale() {
        return scale;
    }

    public double getLo() {
        return lo;
    }

    public double getHi() {
        return hi;
    }

    public void setRange(double lo, double hi) {
        this.lo = lo;
        this.hi = hi;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String getLabel() {
        // Only an item-less curve with no alias falls back to the source's text; otherwise
        // IndexedDisplay supplies the alias or the item name.
        if (item == null && alias.length() == 0 && source != null) return source.toString();
        return super.getLabel();
    }

    // Writes {@code <graphDisplay id index scale lo hi precision alias [color]/>}.
    public void writeXml(StringBuffer buf, int indent) {
        // Curves without an item or an item id, such as runtime sources, are left out of the file.
        if (item == null || item.getId() == null) return;
        // The colour is written as its packed RGB integer, and only when set; lo and hi use
        // Double.toString, such as 0.0 and 100.0.
        String[] a = color == null
            ? new String[] { "id", item.getId().toString(), "index", Integer.toString(getIndex()), "scale", scale,
                "lo", Double.toString(lo), "hi", Double.toString(hi), "precision", Integer.toString(getPrecision()), "alias", alias }
            : new String[] { "id", item.getId().toString(), "index", Integer.toString(getIndex()), "scale", scale,
                "lo", Double.toString(lo), "hi", Double.toString(hi), "precision", Integer.toString(getPrecision()), "alias", alias,
                "color", Integer.toString(color.getRGB()) };
        DocumentWriter.writeEmptyTag(buf, indent, "graphDisplay", a);
    }

}
