package nova.visual.doc.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nova.common.Expression;
import nova.common.Value;
import nova.script.host.NSComponent;
import nova.visual.NVFrame;
import nova.visual.doc.ConnectableItem;
import nova.visual.doc.DocItem;

/**
 * An item with an expression (or code) and dependencies, which is also the GUI proxy of its
 * running host component: while a run shows the model, the host attaches itself with
 * setComponent and the item shows the component's current value.
 */
public abstract class UtilItem extends DocItem implements ExpressionItem, ConnectableItem, DependencySource {

    protected Value value;
    protected String expressionText;
    protected final Set dependencies = new LinkedHashSet();
    protected final Set dependents = new LinkedHashSet();
    protected volatile NSComponent component;
    protected volatile boolean interactiveLive = false;
    protected int precision = 0;

    protected UtilItem(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    /** Sets the expression text read from a file or a fresh insert (parsed at once). */
    protected void initExpression(String text) {
        expressionText = text;
        value = text == null ? null : new Expression(text, getName());
    }

    public String getExpressionText() {
        return expressionText;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value v) {
        value = v;
        if (v instanceof Expression) expressionText = v.toString();
        markModified();
        refresh();
    }

    public String getPropertyText() {
        if (value != null) return value.toString();
        return expressionText == null ? "" : expressionText;
    }

    public boolean hasErrors() {
        return value != null && value.hasErrors();
    }

    /** Stores a new expression and the items it depends on. */
    public void setExpression(Expression expr, HashSet deps) {
        value = expr;
        expressionText = expr == null ? null : expr.toString();
        if (deps != null) {
            for (Iterator i = deps.iterator(); i.hasNext();) {
                Object d = i.next();
                if (d == this) continue;
                dependencies.add(d);
                ((DependencySource) d).addDependent(this);
            }
        }
        markModified();
        refresh();
    }

    public void removeDependencies(HashSet deps) {
        if (deps == null) return;
        for (Iterator i = deps.iterator(); i.hasNext();) {
            Object d = i.next();
            if (dependencies.remove(d)) ((DependencySource) d).removeDependent(this);
        }
    }

    /** Links this item to the items its expression names (after a model is loaded or pasted). */
    public void initialize() throws Exception {
        super.initialize();
        if (!(value instanceof Expression)) return;
        nova.visual.Model m = getModel();
        if (m == null) return;
        for (String n : ((Expression) value).getFreeNames()) {
            Object d = m.getDocumentByName(n.toLowerCase());
            if (d != null && d != this && d instanceof DependencySource && dependencies.add(d))
                ((DependencySource) d).addDependent(this);
        }
    }

    /** After a rename of a source: its old name in this item's expression becomes the new one. */
    public void renameDependency(String oldName, String newName) {
        if (expressionText == null) return;
        String t = Expression.renameIdentifier(expressionText, oldName, newName);
        if (t.equals(expressionText)) return;
        expressionText = t;
        value = new Expression(t, getName());
        markModified();
    }

    public Collection getDependencies() {
        return new LinkedHashSet(dependencies);
    }

    public void addDependent(UtilItem item) {
        dependents.add(item);
    }

    public void removeDependent(UtilItem item) {
        dependents.remove(item);
    }

    public Collection getDependents() {
        return new LinkedHashSet(dependents);
    }

    /** Whether the item is listed in the equation editor. */
    public boolean isEquation() {
        return true;
    }

    // ---- runtime proxy

    public void setComponent(NSComponent c) {
        component = c;
        if (c == null) interactiveLive = false;
        refresh();
    }

    public NSComponent getComponent() {
        return component;
    }

    /** Clears the state of a previous run before a host component attaches. */
    public void prepare() {
        interactiveLive = false;
    }

    /** The host reports that its value can be changed while the model runs. */
    public void interactive() {
        interactiveLive = true;
        refresh();
    }

    public void refreshInteractive() {
        interactiveLive = true;
        refresh();
    }

    public boolean isInteractiveLive() {
        return interactiveLive;
    }

    /** The attached component's current value, or null when none is attached or it fails. */
    public Double getCurrentValue() {
        NSComponent c = component;
        if (c == null) return null;
        try {
            return c.currentValue();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public int getPrecision() {
        return precision;
    }

    /** Formats a number with this item's precision (or compactly when the precision is 0). */
    public String format(double v) {
        if (precision > 0) return String.format("%." + precision + "f", v);
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        return String.format("%.4g", v);
    }

    /** Text shown in the item: the live value while running, else the expression text. */
    public String getValueText() {
        Double d = getCurrentValue();
        if (d != null) return format(d.doubleValue());
        return getPropertyText();
    }

    public void copyFrom(DocItem other) {
        super.copyFrom(other);
        if (other instanceof UtilItem) {
            UtilItem u = (UtilItem) other;
            expressionText = u.expressionText;
            value = u.value;
        }
    }

    protected void putExpression(List attrs) {
        put(attrs, "exp", expressionText);
    }
}
