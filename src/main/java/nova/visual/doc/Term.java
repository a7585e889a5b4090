/*
 * Keeps a term's graph-term and property flags, its batch settings (read with readBatch and
 * written with writeBatch and putBatch) and its expression. It saves them to settings and XML
 * attributes. A new term (settings null) starts with expression "0". The interactive, precision
 * and batched fields are inherited; of the setters, only setPrecision also refreshes.
 */
package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A term (auxiliary variable). A batched term steps through bot..top by delta (values x1000) over
 * repeated runs; an interactive term can be changed while the model runs.
 */
public class Term extends DocNode {

    private boolean graphTerm;
    private boolean property;

    public Term(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        // Stored under "graphTerm" in settings but written as the lower-case "graphterm"
        // attribute.
        graphTerm = boolSetting(settings, "graphTerm", false);
        property = boolSetting(settings, "property", false);
        readBatch(settings);
        // Read after the batch settings; the expression defaults to "0" only for a new term.
        initExpression(stringSetting(settings, "exp", settings == null ? "0" : null));
    }

    public String getTag() {
        return "Term";
    }

    public boolean isProperty() { return property; }
    public void setProperty(boolean b) { property = b; markModified(); }
    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean b) { interactive = b; markModified(); }
    public void setPrecision(int p) { precision = p; markModified(); refresh(); }
    public boolean isBatched() { return batched; }

    protected void writeSettings(SettingsStore s) {
        s.put("graphTerm", graphTerm);
        s.put("property", property);
        s.put("exp", expressionText);
        writeBatch(s);
    }

    protected void addAttributes(List a) {
        putExpression(a);
        put(a, "graphterm", graphTerm);
        put(a, "property", property);
        putBatch(a);
    }
}
