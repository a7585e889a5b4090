/*
 * Models a flow whose two ends are each either a stock or a cloud at a point; setting a cloud at
 * an end drops that end's stock, and setting a non-null stock drops its cloud. Settings keep only
 * the biflow flag and expression text, while the XML output carries stock ids as attributes and
 * clouds as child tags.
 */
package nova.visual.doc;

import java.awt.Point;
import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.xml.DocumentWriter;

/**
 * A flow from a source stock to a target stock; a missing end is a cloud at a point. A biflow may
 * run both ways.
 */
public class Flow extends FlowDoc {

    private boolean biflow;
    private Stock source;
    private Stock target;
    private Point sourceCloud;
    private Point targetCloud;

    public Flow(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, frame);
        biflow = boolSetting(settings, "biflow", false);
        // Without settings a new flow starts with expression "0"; with settings, a missing "exp"
        // key yields null.
        initExpression(stringSetting(settings, "exp", settings == null ? "0" : null));
    }

    public String getTag() {
        return "Flow";
    }

    public boolean isBiflow() { return biflow; }

    public Stock getSourceStock() { return source; }
    public Stock getTargetStock() { return target; }

    /**
     * Passing null clears the stock but keeps any existing cloud, so the end can fall back to it.
     */
    public void setSource(Stock s) {
        source = s;
        if (s != null) sourceCloud = null;
        markModified();
    }

    public void setTarget(Stock s) {
        target = s;
        if (s != null) targetCloud = null;
        markModified();
    }

    public Point getSourceCloud() { return sourceCloud; }
    public Point getTargetCloud() { return targetCloud; }

    public void setSourceCloud(int x, int y) {
        sourceCloud = new Point(x, y);
        source = null;
        markModified();
    }

    public void setTargetCloud(int x, int y) {
        targetCloud = new Point(x, y);
        target = null;
        markModified();
    }

    protected void writeSettings(SettingsStore s) {
        s.put("biflow", biflow);
        s.put("exp", expressionText);
    }

    public void copyFrom(DocItem other) {
        super.copyFrom(other);
        if (other instanceof Flow) {
            Flow f = (Flow) other;
            source = f.source;
            target = f.target;
            // Clouds get new Point objects so moving the copy's cloud cannot move the original's,
            // whereas both flows share the same Stock objects.
            sourceCloud = f.sourceCloud == null ? null : new Point(f.sourceCloud);
            targetCloud = f.targetCloud == null ? null : new Point(f.targetCloud);
        }
    }

    protected void addAttributes(List a) {
        // An id of -1 marks an end without a stock, whether it is a cloud or unset.
        put(a, "sourceId", source == null ? -1 : source.getId());
        put(a, "targetId", target == null ? -1 : target.getId());
        put(a, "biflow", biflow);
        putExpression(a);
    }

    /**
     * A flow with only cloud ends still needs an element body so that writeChildren can emit the
     * cloud tags.
     */
    protected boolean hasChildren() {
        return super.hasChildren() || sourceCloud != null || targetCloud != null;
    }

    protected void writeChildren(StringBuffer buf, int indent) {
        super.writeChildren(buf, indent);
        if (source == null && sourceCloud != null)
            DocumentWriter.writeEmptyTag(buf, indent, "sourceCloud", new String[] {
                "x", Integer.toString(sourceCloud.x), "y", Integer.toString(sourceCloud.y)});
        if (target == null && targetCloud != null)
            DocumentWriter.writeEmptyTag(buf, indent, "targetCloud", new String[] {
                "x", Integer.toString(targetCloud.x), "y", Integer.toString(targetCloud.y)});
    }
}
