/*
 * Stores a free-text canvas item: its text and canvas type go to settings and XML attributes,
 * while the font and colours are read from its LabelView only when child elements are written. The
 * constructor passes DocItem a null base and sequence number 0 whatever its arguments are. Common
 * attributes are replaced with the id and the view's bounds.
 */
package nova.visual.doc;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.view.LabelView;
import nova.xml.DocumentWriter;

/**
 * A free text label (unnamed). Its font and colours are kept by its LabelView and written here.
 */
public class Label extends DocItem {

    private String text;
    private String canvasType;

    public Label(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, null, 0, frame);
        // The default is "Label" only for a new item (settings null); for a loaded item, the
        // default passed to stringSetting is the empty string.
        text = stringSetting(settings, "text", settings == null ? "Label" : "");
        canvasType = stringSetting(settings, "canvastype", null);
    }

    public String getTag() {
        return "Label";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null becomes the empty string, so after setText the text is never null.
        this.text = text == null ? "" : text;
        markModified();
        refresh();
    }

    public String getCanvasType() {
        return canvasType;
    }

    public String getLabelText() {
        return text;
    }

    /**
     * Does not call super.writeSettings, so only these two keys are stored.
     */
    protected void writeSettings(SettingsStore s) {
        s.put("text", text);
        s.put("canvastype", canvasType);
    }

    protected boolean childrenReadBack() {
        return false;
    }

    /**
     * Overrides the common attributes with the id and the view's bounds; with no view, all four
     * bounds are written as 0.
     */
    protected void addCommonAttributes(List a) {
        put(a, "id", id);
        put(a, "x", view == null ? 0 : view.getX());
        put(a, "y", view == null ? 0 : view.getY());
        put(a, "width", view == null ? 0 : view.getWidth());
        put(a, "height", view == null ? 0 : view.getHeight());
    }

    protected void addAttributes(List a) {
        put(a, "text", text);
        put(a, "canvastype", canvasType);
    }

    private LabelView labelView() {
        return view instanceof LabelView ? (LabelView) view : null;
    }

    /**
     * Children are reported only when a LabelView has a font or at least one colour, which matches
     * what writeChildren emits.
     */
    protected boolean hasChildren() {
        LabelView v = labelView();
        return v != null && (v.getLabelFont() != null || v.getBackgroundColor() != null || v.getForegroundColor() != null);
    }

    /**
     * Writes a font element with family, point size and AWT style bits, then bgcol and fgcol
     * elements; each one is skipped when it is null.
     */
    protected void writeChildren(StringBuffer buf, int indent) {
        LabelView v = labelView();
        if (v == null) return;
        Font f = v.getLabelFont();
        if (f != null)
            DocumentWriter.writeEmptyTag(buf, indent, "font", new String[] {"family", f.getFamily(),
                "size", Integer.toString(f.getSize()), "style", Integer.toString(f.getStyle())});
        writeColor(buf, indent, "bgcol", v.getBackgroundColor());
        writeColor(buf, indent, "fgcol", v.getForegroundColor());
    }

    /**
     * Writes the colour as r, g and b attributes in 0..255; alpha is not written, and a null
     * colour writes nothing.
     */
    private static void writeColor(StringBuffer buf, int indent, String tag, Color c) {
        if (c == null) return;
        DocumentWriter.writeEmptyTag(buf, indent, tag, new String[] {"r", Integer.toString(c.getRed()),
            "g", Integer.toString(c.getGreen()), "b", Integer.toString(c.getBlue())});
    }
}
