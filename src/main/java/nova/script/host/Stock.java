package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import nova.common.Plottable;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.Proxified;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * A state variable changed by its flows: rate = inflows - outflows. The committed value lives in
 * the capsule scope under the stock's name and in a time-keyed history.
 */
public class Stock extends Iterable implements Iterable.State, NSComponent.Flowable, Plottable,
        PropertyChangeListener, Proxified {

    static final double EPS = 1e-9;

    public String initial = "0";
    public boolean nonNegative = false;
    public boolean canMediate = false;
    public int history = 0;
    public Color color;

    protected Vector inflows = new Vector();
    protected Vector outflows = new Vector();
    protected Object current = 0.0;
    protected Object pending;
    protected boolean hasPending = false;
    protected Object stageValue;
    protected boolean hasStage = false;
    protected Double balanceCache = 0.0;
    protected TreeMap values = new TreeMap();
    private UtilItem proxy;

    public static Stock newStock(String name, Map props) {
        return (Stock) setup(new Stock(name), props);
    }

    /**
     * Gives a stock made in Java the prototype of its script class, if that class is defined.
     */
    static Iterable setup(Stock s, Map props) {
        Scriptable proto = ScriptableObject.getClassPrototype(Engine.globalScope, s.getClassName());
        if (proto != null) {
            s.setPrototype(proto);
            s.setParentScope(Engine.globalScope);
        }
        Object v = props.get("initial");
        if (v != null) s.initial = text(v);
        v = props.get("nonNegative");
        if (v != null) s.setNonNegative(Boolean.parseBoolean(text(v)));
        v = props.get("history");
        if (v != null) s.history = (int) Context.toNumber(v);
        return s;
    }

    static String text(Object v) {
        if (v instanceof Wrapper) v = ((Wrapper) v).unwrap();
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue()))
            return String.valueOf(((Number) v).longValue());
        return Context.toString(v);
    }

    public Stock() {
    }

    public Stock(String name) {
        super(name);
    }

    public String getClassName() {
        return "Stock";
    }

    public void setNonNegative(boolean flag) {
        nonNegative = flag;
        canMediate = flag;
    }

    public boolean isNonneg() {
        return nonNegative;
    }

    // flows

    public void inFlowFrom(Object inflow) {
        ((Flow) inflow).outFlowTo(this);
    }

    public void outFlowTo(Object outflow) {
        ((Flow) outflow).inFlowFrom(this);
    }

    public void addToInflows(Flow f) {
        if (!inflows.contains(f)) inflows.add(f);
    }

    public void removeFromInflows(Flow f) {
        inflows.remove(f);
    }

    public void addToOutflows(Flow f) {
        if (!outflows.contains(f)) outflows.add(f);
    }

    public void removeFromOutflows(Flow f) {
        outflows.remove(f);
    }

    // Iterable hooks

    Object process(Clock clock, NSScope scope) {
        double rate = 0.0;
        for (Object f : inflows) rate += Context.toNumber(((Flow) f).value());
        for (Object f : outflows) rate -= Context.toNumber(((Flow) f).value());
        return rate;
    }

    /**
     * Stage values are held here and written by the capsule at the start of the next stage, so
     * every component of a stage reads the same state whatever the order of evaluation.
     */
    void setCrib(Clock clock, Double v, NSScope scope) {
        stageValue = v;
        hasStage = true;
    }

    void setValue(Clock clock, Object v, NSScope scope) {
        pending = v;
        hasPending = true;
    }

    void applyStage(NSScope scope) {
        if (!hasStage) return;
        hasStage = false;
        scope.putBoth(name, stageValue);
    }

    void setCurrent(Object v, NSScope scope) {
        if (v == null) return;
        current = v;
        scope.putBoth(name, v);
    }

    void commit(Clock clock, NSScope scope) {
        hasStage = false;
        if (!hasPending) return;
        hasPending = false;
        current = pending;
        balanceCache = Context.toNumber(current);
        record(clock.currentTime, current);
        scope.putBoth(name, current);
    }

    /**
     * A non-negative stock left below zero by flows no other stock can pay back (clouds) is set
     * to zero.
     */
    void clamp(Clock clock, NSScope scope) {
        if (nonNegative && Context.toNumber(current) < 0) saveRawValue(clock.currentTime, 0.0);
    }

    /**
     * Takes in a value a script wrote to the stock's binding (commands).
     */
    void sync(NSScope scope) {
        Object b = scope.get(name, scope);
        if (!(b instanceof Number) || b.equals(current)) return;
        current = ((Number) b).doubleValue();
        if (clock != null) record(clock.currentTime, current);
    }

    Exception resetIterable(Clock clock, NSScope scope) {
        reset(clock);
        synchronized (values) {
            values.clear();
        }
        hasPending = false;
        hasStage = false;
        balanceCache = 0.0;
        try {
            Context.enter();
            current = normalize(evaluate(getInitial(initial), scope));
        } catch (Exception e) {
            return e;
        } finally {
            Context.exit();
        }
        record(clock.currentTime, current);
        scope.putBoth(name, current);
        addVisibleCapsuleChangeListener();
        return null;
    }

    /**
     * Sets the value now, as an initial override from CREATE or RECONFIGURE.
     */
    void setInitialValue(Object v, NSScope scope) {
        current = normalize(v);
        synchronized (values) {
            values.clear();
        }
        if (clock != null) record(clock.currentTime, current);
        scope.putBoth(name, current);
    }

    Object normalize(Object v) {
        if (v instanceof Wrapper) v = ((Wrapper) v).unwrap();
        return Context.toNumber(v);
    }

    /**
     * The history is read by displays on other threads while the clock's thread writes it.
     */
    void record(Double time, Object v) {
        synchronized (values) {
            values.put(time == null ? 0.0 : time, v);
            if (history > 0) while (values.size() > history) values.remove(values.firstKey());
        }
    }

    /**
     * The value at a time of this run: the current value at the clock's time, else the last value
     * recorded at or before it (the first one for earlier times).
     */
    Object rawValueAt(Double time) {
        if (time == null || clock == null || Math.abs(time - clock.currentTime) < EPS) return current;
        synchronized (values) {
            Map.Entry e = values.floorEntry(time + EPS);
            if (e == null) e = values.firstEntry();
            return e == null ? current : e.getValue();
        }
    }

    public Double valueAt(Double time) {
        return Context.toNumber(rawValueAt(time));
    }

    // mediation

    public Double getBalanceCache() {
        return balanceCache;
    }

    /**
     * The share of a negative balance that one flow pays back: balance times the flow's part of
     * everything draining this stock.
     */
    public Double mediate(NSScope scope, Double balance, Flow flow) {
        double total = 0.0, mine = 0.0;
        for (Object o : outflows) {
            double d = Math.max(0.0, Context.toNumber(((Flow) o).mostRecentValue()));
            total += d;
            if (o == flow) mine += d;
        }
        for (Object o : inflows) {
            double d = Math.max(0.0, -Context.toNumber(((Flow) o).mostRecentValue()));
            total += d;
            if (o == flow) mine += d;
        }
        return total == 0.0 ? 0.0 : balance * mine / total;
    }

    public void saveRawValue(Double time, Double v) {
        current = v;
        record(time, v);
        if (simulator != null && simulator.getScope() != null) simulator.getScope().putBoth(name, v);
    }

    // values

    public Double currentValue() {
        return Context.toNumber(current);
    }

    public Object getValue() {
        return current;
    }

    public Object getValue(double time) {
        return rawValueAt(time);
    }

    public Object getValue(double time, int index) {
        return rawValueAt(time);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Object jsFunction_value() {
        return current;
    }

    public Object jsFunction_valueAt(Object time) {
        return rawValueAt(Context.toNumber(time));
    }

    public Object jsGet_initial() {
        return initial;
    }

    public void jsSet_initial(String exp) {
        initial = exp;
    }

    public String info(String prefix) {
        return String.format("%-" + (prefix.length() + 17) + "s %12.4f\n", prefix + "." + name, currentValue());
    }

    // SHOWCASE SUPPORT

    public void findAProxy() {
        if (capsule == null) return;
        if (capsule.isVisible() || (simulator.containsVisibleCapsule() && proxy == null)) {
            proxy = (UtilItem) ComponentProxy.findProxy(getMoniker(), simulator.getScenario(), Term.proxyTypes,
                    capsule.getConsole().getProject());
            if (proxy != null) proxy.setComponent((NSComponent) this);
        }
    }

    public void registerInteractive() {
        if (proxy != null) proxy.refreshInteractive();
    }

    private void dumpAProxy() {
        if (proxy == null) return;
        proxy.setComponent((NSComponent) null);
        proxy = null;
    }

    public void delete() {
        if (capsule != null && capsule.isVisible()) dumpAProxy();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (capsule == null) return;
        if (capsule.isMe((String) evt.getOldValue())) dumpAProxy();
        else if (capsule.isMe((String) evt.getNewValue())) findAProxy();
    }
}
