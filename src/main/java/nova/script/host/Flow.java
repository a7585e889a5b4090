package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import nova.common.Plottable;
import nova.script.Cache;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.store.MiniStore;
import nova.script.util.Proxified;
import nova.script.util.Special;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

/**
 * JavaScript Flow object that moves material from an input Stock to an output Stock.
 */
public class Flow extends NSComponent implements PropertyChangeListener, Plottable, Cache.Cacheable,
        NSComponent.Flowable, Proxified, Special, Iterable.State {

    private static NativeFunction newFlowFunction =
            (NativeFunction) Engine.evalGlobal("newFlow");

    public static Flow newFlow(String name, Map props, Map stockTable) {
        Flow result = (Flow) newFlowFunction.call(Context.getCurrentContext(), Engine.scope,
                Engine.scope, new Object[]{name});
        Object exp = props.get("exp");
        if (exp != null)
            result.expression = exp.toString();
        exp = props.get("uniflow");
        // new Boolean(String) is true only for "true", ignoring case.
        if (exp != null)
            result.uniflow = new Boolean(exp.toString());
        exp = props.get("input");
        if (exp != null) {
            Stock input = (Stock) stockTable.get(exp.toString());
            result.input = input;
            // Registers this flow on the source stock. Unlike the output, the input stock must
            // exist in stockTable.
            input.outFlowTo(result);
        }
        exp = props.get("output");
        if (exp != null) {
            result.outputName = exp.toString();
            Stock output = (Stock) stockTable.get(exp.toString());
            if (output != null) {
                result.output = output;
                output.inFlowFrom(result);
            }
        }
        return result;
    }


    public String expression = "0";
    public Stock input;
    public Stock output;
    /* The output as named; a Variable is not among the stocks, so its Capsule links it. */
    public String outputName;
    public Boolean uniflow = true;
    public Boolean rebalanceNeeded = false;
    public Boolean directValue = true;
    private Script compiled;
    private Color color;
    private Cache cache = new Cache(this);
    /* The values by time, which DELAY reads. */
    private MiniStore history = new MiniStore();
    private UtilItem proxy;

    public Flow() {
        super();
    }

    public Flow(String name) {
        super(name);
    }

    @Override
    public String getClassName() {
        return "Flow";
    }

    @Override
    public boolean reset(Clock clock, NSScope scope) {
        super.reset(clock);
        addVisibleCapsuleChangeListener();
        cache.reset();
        history.clear();
        history.setHistory(Integer.MAX_VALUE);
        if (compiled == null) compiled = getCode(expression);
        // Each reset returns to the unclamped value, so the cap by the input stock applies only
        // after something clears directValue.
        directValue = true;
        return true;
    }

    /*
     * Detaches the Flow proxy from this Flow.
     */
    private void dumpAProxy() {
        if (proxy == null) return;
        proxy.setComponent(null);
        proxy = null;
    }


    /**
     * Releases the Flow proxy when the capsule is not visible, otherwise looks up the Flow proxy for this
     * component and attaches it.
     */
    @Override
    public void findAProxy() {
        // Releases the proxy while the capsule is hidden and either a proxy is held or no visible
        // capsule exists. Otherwise it looks the proxy up again, replacing any current one.
        if (!capsule.isVisible() && (proxy != null || !simulator.containsVisibleCapsule())) {
            if (proxy != null) proxy.setComponent(null);
            proxy = null;
            return;
        }
        proxy = (UtilItem) ComponentProxy.findProxy(getMoniker(), simulator.getScenario(), FlowDoc.class,
                capsule.getConsole().getProject());
        if (proxy != null) {
            proxy.prepare();
            proxy.setComponent(this);
        }
    }


    /**
     * 'From' is the source of a flow (can't be a flow!). Used by Stock.
     */
    @Override
    public void inFlowFrom(Object inflow) {
        if (inflow instanceof Stock) {
            // Removes this flow from the previous source's outflows first, so the flow is listed
            // on only one source stock.
            if (input != null) input.removeFromOutflows(this);
            input = (Stock) inflow;
            input.addToOutflows(this);
        } else
            throw Context.reportRuntimeError("Error at " + this + ": " + inflow +
                    " is not a Stock");
    }


    /**
     * 'To' is the target of a flow (can't be a flow!). Used by Stock.
     */
    @Override
    public void outFlowTo(Object outflow) {
        if (outflow instanceof Stock) {
            // Removes this flow from the previous target's inflows first, so the flow is listed on
            // only one target stock.
            if (output != null) output.removeFromInflows(this);
            output = (Stock) outflow;
            output.addToInflows(this);
        } else
            throw Context.reportRuntimeError("Error at " + this + ": " + outflow +
                    " is not a Stock");
    }


    /**
     * Return the value that was computed for 'clock', using the cache getValue method.
     */
    public Object valueAt(NSScope scope) {
        return cache.getValue(clock, scope);
    }


    @Override
    public Object value(Object... args) {
        return cache.getValue(clock, simulator.getScope());
    }

    /**
     * The value at a time: computed at the current time, else the one recorded at or before it.
     */
    public Object valueAt(Double time) {
        return time.equals(clock.currentTime) ? value() : history.get(time);
    }

    @Override
    public Object mostRecentValue() {
        return cache.mostRecentValue();
    }

    /**
     * Marks this flow as needing a rebalance when both stocks are set and either of them is non-negative.
     */
    public boolean checkForRebalance() {
        // Needs both stocks, and at least one of them must be non-negative. A missing stock always
        // yields false.
        this.rebalanceNeeded = input != null && output != null ? input.isNonneg() || output.isNonneg() : false;
        return this.rebalanceNeeded;
    }

    // Called from 'getValue' of Cache class. Parameter is the "current time".
    @Override
    public Object cacheValue(Object clockArg, Object... args) {
        Double result = 0.0;
        Object temp;
        try {
            if (compiled == null) compiled = getCode(expression);
            temp = evaluate(compiled, (NSScope) args[0]);
            // A non-numeric result counts as 0.0. A uniflow then clamps negative values to zero.
            if (temp instanceof Number) result = ((Number) temp).doubleValue();
            if (uniflow) result = Math.max(0.0, result);
            if (clockArg instanceof Clock) history.put(((Clock) clockArg).time, result);
            if (directValue) return result;
            // The time comes from a Clock's time, a Number, or 0.0 when no time was given.
            Double time = clockArg == null ? 0.0 :
                    clockArg instanceof Clock ? ((Clock) clockArg).time : ((Number) clockArg).doubleValue();
            // Caps the flow at what the input stock holds. For example, a result of 5 with 3 in
            // stock gives 3. This path needs an input stock.
            return Math.min(result, input.valueAt(time));
        }
        catch (EcmaError ee) {
            // Only script errors are reworded with the component name. Other exceptions pass
            // through unchanged.
            throw new RuntimeException("Error in " + getSemiQualifiedName() + ": " + ee.getMessage());
        }
    }

    Object getExp() {
        return expression;
    }


    /**
     * Returns the flow value, bottoming out at zero for uniflows.
     */
    public Object getSuperComputeValue(NSScope scope) {
        Object result = valueAt(scope);
        // Only Double results are clamped. Any other value is returned unchanged.
        return (uniflow && result instanceof Double) ? Math.max(((Double) result), 0.0) : result;
    }


    /**
     * Moves material between the two stocks when one of them has a negative balance and the other a positive one.
     * Does nothing unless checkForRebalance found a rebalance necessary.
     */
    public void rebalance(NSScope scope) {
        if (!rebalanceNeeded || input == null || output == null) return;
        Double transfer, time = clock == null ? 0.0 : clock.currentTime;
        Double inStockBalance = input.getBalanceCache();
        Double outStockBalance = output.getBalanceCache();
        Double inStockValue = input.valueAt(time);
        Double outStockValue = output.valueAt(time);
        // Mediation conserves material: the amount taken from one stock is added to the other. For
        // example, stocks of 10 and 4 with a transfer of 2 become 8 and 6.
        if (input.canMediate && inStockBalance < 0d && outStockBalance > 0d) {
            transfer = input.mediate(scope, inStockBalance, this);
            input.saveRawValue(time, inStockValue - transfer);
            output.saveRawValue(time, outStockValue + transfer);
        } else if (!uniflow && output.canMediate && outStockBalance < 0d && inStockBalance > 0d) {
            transfer = output.mediate(scope, outStockBalance, this);
            output.saveRawValue(time, outStockValue - transfer);
            input.saveRawValue(time, inStockValue + transfer);
        }
    }

    /**
     * Unlike jsSet_input, this does not update either stock's flow lists.
     */
    public void setIn(Stock f) {
        input = f;
    }


    public void setOut(Stock f) {
        output = f;
    }

    public Object jsFunction_value() {
        return value();
    }

    public void jsSet_exp(String exp) {
        setExp(exp);
    }

    public Object jsGet_exp() {
        return expression;
    }

    public void jsSet_output(Object value) {
        // Rejects non-Stock values with a script runtime error.
        outFlowTo(value);
    }

    public Object jsGet_output() {
        return output;
    }

    public void jsSet_input(Object value) {
        inFlowFrom(value);
    }

    public Object jsGet_input() {
        return input;
    }

    @Override
    public String info(String indent) {
        String longName = indent + "." + name;
        int val = indent.length() + 17;
        Object value = value();
        String format;
        if (value instanceof Double)
            format = String.format("%-" + (val) + "s %12.4f\n", longName, value);
        else if (value instanceof Integer)
            format = String.format("%-" + (val) + "s %7d\n", longName, value);
        else
            format = String.format("%-" + (val) + "s %12s", longName, value.toString());
        return format;
    }

    public void setExp(String exp) {
        expression = exp;
        // Clearing the compiled script forces a recompile at the next evaluation or reset.
        compiled = null;
    }

    public boolean needsRebalance() {
        return rebalanceNeeded;
    }

    public Boolean isUniflow() {
        return uniflow;
    }

    /**
     * string-prop property for uniflow
     */
    public void setUniflow(String flag) {
        // Any value other than "true" in some case, including null, turns uniflow off.
        uniflow = Boolean.parseBoolean(flag);
    }

    @Override
    public Double currentValue() {
        // While the clock runs in its own thread, the reader (the canvas) gets the value last
        // computed, neither waiting on a step under way nor computing inside it.
        if (clock == null) return 0.0;
        Context.enter();
        try {
            return Context.toNumber(clock.isRunning() ? mostRecentValue() : value());
        } finally {
            Context.exit();
        }
    }

    @Override
    public Object getValue(double x, int index) {
        // The x argument and the index are ignored. Both overloads return the current value.
        return getValue(x);
    }

    @Override
    public Object getValue(double x) {
        // Simply return current value.
        return value();
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        color = c;
    }

    @Override
    public int getPinType(int index) {
        return 0;
    }


    @Override
    public void delete() {
        if (capsule.isVisible())
            dumpAProxy();
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String oldMoniker = (String) event.getOldValue();
        String newMoniker = (String) event.getNewValue();
        if (capsule.isMe(oldMoniker) || capsule.isMe(newMoniker))
            findAProxy();
    }

    @Override
    public void registerInteractive() {
        if (proxy != null)
            proxy.interactive();
    }
}
