/*
 * Defines reusable code: comma-joined input, output and field names, a body, and cacheable and
 * post-update flags. Settings are read by applySettings and written by writeSettings and writeXml
 * under the same keys. Code chips register Runnable listeners. fireChanged runs them on a
 * snapshot, then marks the document modified and repaints, so every use picks up new ports or
 * code. splitNames turns the stored name lists into port labels.
 */
package nova.visual.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nova.common.Expression;
import nova.common.Value;
import nova.exception.ProjectException;
import nova.util.NameValidator;
import nova.visual.Document;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.util.UtilItem;
import nova.xml.DocumentWriter;

/**
 * A reusable code definition listed in the code chip palette: inputs (args), outputs (results),
 * fields (statics) and the body run each step, before the update or (postProc) after it. Code
 * chips placed on the canvas are uses of it.
 */
public class CodeModel extends UtilItem {

    /**
     * Defaults to empty; after setDeclarations each field holds names joined by a bare comma.
     */
    protected String args = "";
    protected String results = "";
    protected String statics = "";
    protected String body = "";
    protected boolean cacheable = true;
    protected boolean postProc = false;

    /**
     * Guarded by synchronizing on the list itself.
     */
    private final List listeners = new ArrayList();

    public CodeModel(String name, NVFrame frame) {
        super(0, name, 0, frame);
        // A palette model has id 0 and sequence number 0, and its value starts as an Expression
        // over the empty body.
        value = new Expression(body, name);
    }

    protected CodeModel(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    /** A new code model of a project; the name must be a valid identifier. */
    public static CodeModel create(String name, Document document) throws ProjectException {
        // A null or invalid name throws ProjectException; a null document gives a model with no
        // frame.
        if (name == null || !NameValidator.isValid(name))
            throw new ProjectException("Invalid code model name: " + name);
        return new CodeModel(name, document == null ? null : document.getFrame());
    }

    public String getTag() {
        return "CodeModel";
    }

    public String getIconName() {
        return "codechip";
    }

    /** The model's own name, as the registry keys it. */
    public String getName() {
        return baseName;
    }

    public String getChipName() {
        return baseName;
    }

    public void rename(String name, int count) {
        baseName = name;
        // The count argument is not used here. The sequence number is reset, and listeners are
        // told so chips pick up the new name.
        seqNo = 0;
        fireChanged();
    }

    /**
     * Missing keys take the defaults below. The value is rebuilt from the body so the value and
     * the text agree.
     */
    public void applySettings(SettingsStore s) {
        args = stringSetting(s, "args", "");
        results = stringSetting(s, "results", "");
        statics = stringSetting(s, "statics", "");
        body = stringSetting(s, "body", "");
        cacheable = boolSetting(s, "cacheable", true);
        postProc = boolSetting(s, "postProc", false);
        value = new Expression(body, baseName);
        expressionText = body;
    }

    protected void writeSettings(SettingsStore s) {
        s.put("args", args);
        s.put("results", results);
        s.put("statics", statics);
        s.put("body", body);
        s.put("cacheable", cacheable);
        s.put("postProc", postProc);
    }

    /** Names in a comma (or blank) separated list; empty for null. */
    public static String[] splitNames(String text) {
        if (text == null) return new String[0];
        List names = new ArrayList();
        // Splits on runs of commas and whitespace. " a, b  c," gives a leading empty piece, which
        // is dropped, so the result is [a, b, c].
        for (String s : text.split("[,\\s]+"))
            if (s.length() > 0) names.add(s);
        return (String[]) names.toArray(new String[0]);
    }

    public String getArgs() { return args; }
    public String getResults() { return results; }
    public String getStatics() { return statics; }
    public String getBody() { return body; }
    public boolean isCacheable() { return cacheable; }
    public void setCacheable(boolean b) { cacheable = b; }
    public boolean isPostUpdate() { return postProc; }
    public void setPostUpdate(boolean b) { postProc = b; }

    public void setDeclarations(String inputs, String outputs, String fields) {
        // Normalises each list, for example "x y, z" becomes "x,y,z". This does not notify
        // listeners; only fireChanged does.
        args = String.join(",", splitNames(inputs));
        results = String.join(",", splitNames(outputs));
        statics = String.join(",", splitNames(fields));
    }

    public String getSourceText() {
        return body;
    }

    public void setSourceText(String text) {
        // A null body is stored as the empty string.
        body = text == null ? "" : text;
        expressionText = body;
    }

    public void setValue(Value v) {
        value = v;
        // Only an Expression value rewrites the source text, using its toString.
        if (v instanceof Expression) setSourceText(v.toString());
    }

    public String getExpressionText() {
        return body;
    }

    public String[] getInputLabels() {
        return splitNames(args);
    }

    public String[] getOutputLabels() {
        return splitNames(results);
    }

    public boolean isEquation() {
        return false;
    }

    /** The whole definition as text (equation export). */
    public String getSource() {
        StringBuffer b = new StringBuffer();
        // With args "a,b", results "c", no statics, cacheable and not postProc, the header reads
        // "CodeChip name(a, b) -> (c) cacheable pre-update", followed by the trimmed body in
        // braces.
        b.append("CodeChip ").append(getName()).append("(").append(String.join(", ", splitNames(args)))
            .append(") -> (").append(String.join(", ", splitNames(results))).append(")");
        if (splitNames(statics).length > 0) b.append(" fields: ").append(String.join(", ", splitNames(statics)));
        b.append(cacheable ? " cacheable" : "").append(postProc ? " post-update" : " pre-update").append("\n{\n");
        b.append(body == null ? "" : body.trim()).append("\n}\n");
        return b.toString();
    }

    public void addChangeListener(Runnable r) {
        synchronized (listeners) {
            if (!listeners.contains(r)) listeners.add(r);
        }
    }

    public void removeChangeListener(Runnable r) {
        synchronized (listeners) {
            listeners.remove(r);
        }
    }

    /** Tells the code chips using this model that it changed (ports, code). */
    public void fireChanged() {
        Vector copy;
        synchronized (listeners) {
            // Listeners run on a copy outside the lock, so one can add or remove listeners while
            // running without a ConcurrentModificationException.
            copy = new Vector(listeners);
        }
        for (Object r : copy) ((Runnable) r).run();
        // The document is marked modified only after every chip has been updated.
        markModified();
        refresh();
    }

    public String toString() {
        return getName();
    }

    /** Writes the definition element (as read by the project and chip readers). */
    public void writeXml(StringBuffer buf, int indent) {
        // Every field becomes an attribute of one empty tag, with the flags written as "true" or
        // "false".
        DocumentWriter.writeEmptyTag(buf, indent, "CodeModel", new String[] {
            "name", getName(), "args", args, "results", results, "statics", statics, "body", body,
            "cacheable", Boolean.toString(cacheable), "postProc", Boolean.toString(postProc)});
    }
}
