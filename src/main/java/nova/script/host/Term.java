/*
 * Term is a simulation term whose value comes from a script expression, compiled into code either
 * on reset or on first evaluation after setExp has cleared it. value() asks the cache, which is
 * built on this term, for the value at the current clock and scope. The two-argument cacheValue
 * runs the compiled code and records numeric results in a short history that valueAt reads.
 * Property terms freeze their first value until the next reset, and out-pins of clocked capsules
 * return the last cached value. Capsule visibility events attach or drop a showcase proxy that
 * displays the term.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import nova.common.Plottable;
import nova.script.Cache;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.store.MiniStore;
import nova.script.util.Preferences;
import nova.script.util.Proxified;
import nova.script.util.Special;
import nova.visual.doc.Document;
import nova.visual.doc.DocElement;
import nova.visual.doc.DocNode;
import nova.visual.doc.util.ConsoleAware;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

public class Term extends NSComponent implements PropertyChangeListener, Plottable, Iterable.State, Cache.Cacheable, Preferences, Proxified, Special {

    /**
     * Only newTerm reads these kinds: IN_PIN_KIND sets inPin, OUT_PIN_KIND sets outPin, and any
     * other number leaves both false.
     */
    public static final int
      PLAIN_KIND = 0,
      IN_PIN_KIND = 1,
      OUT_PIN_KIND = 2;

    private static NativeFunction newTermFn;

    static {
        // Looked up once, when the class loads; every Term made through newTerm is built by this
        // script function and receives only its name.
        newTermFn = (NativeFunction) Engine.evalGlobal("newTerm");
    }

    /**
     * props must be non-null. For example, props {exp: "a=1; b=a+1", property: "true"} with kind 2
     * gives a term with a preprocessed expression, a frozen value and outPin set.
     */
    public static Term newTerm(String name, Map props, int kind) {
        Context ctx = Context.getCurrentContext();
        Term result = (Term) newTermFn.call(ctx, Engine.globalScope, Engine.globalScope, new Object[] {name});
        Object exp = props.get("exp");
        if (exp != null) result.setExp(exp.toString());
        Object prop = props.get("property");
        // Boolean.parseBoolean gives true only for the text "true" in any case; any other text
        // makes the term non-property.
        if (prop != null) result.property = Boolean.parseBoolean(prop.toString());
        result.inPin = (kind == IN_PIN_KIND);
        result.outPin = (kind == OUT_PIN_KIND);
        return result;
    }

    public String expression = "0";

    /**
     * Holds the expression from before the first setTempExp; null means there is no temporary
     * expression to undo.
     */
    public String savedExpression = null;

    public Map properties;
    public java.awt.Color color;
    /**
     * When true, value() returns the first value computed after reset until the next reset clears
     * cached.
     */
    private boolean property = false;
    private boolean cached = false;
    private boolean valid = true;
    private boolean inPin = false;
    private boolean outPin = false;
    private boolean clocked = false;

    /**
     * Compiled form of expression; null means it must be compiled again from expression before it
     * runs.
     */
    private Script code;

    private Cache cache = new Cache(this);

    
    /**
     * The frozen value of a property term, meaningful only while cached is true.
     */
    private Object cachedValue = null;

    /**
     * Maps clock time to numeric results; cacheValue fills it and valueAt reads it for past times.
     */
    private MiniStore history = new MiniStore();

    // SHOWCASE SUPPORT
    private UtilItem proxy;
    static final Class[] proxyTypes = {Document.class, DocElement.class, DocNode.class};

    public Term() {}

    public Term(String moniker) {
        super(moniker);
    }

    public boolean reset(Clock clock, NSScope scope) {
        return reset(clock, scope, Simulator.ResetType.SUPERHARD);
    }
    
    public boolean reset(Clock clock, NSScope scope, Simulator.ResetType resetType) {
        super.reset(clock);
        addVisibleCapsuleChangeListener();

        // Both the cache and the property snapshot are cleared, so the first read after reset
        // evaluates the expression again.
        cache.reset();
        cached = false;

        history.clear();
        history.setHistory(10);

        // Only a SOFT reset undoes setTempExp; the default SUPERHARD reset and other types keep
        // the temporary expression and leave savedExpression pending.
        if (savedExpression != null && resetType == Simulator.ResetType.SOFT) {
            // restore the expression saved by setTempExp
            expression = savedExpression;
            code = null;
            savedExpression = null;
        }
        // Compiling only when code is missing lets an unchanged expression keep its compiled code
        // across resets.
        if (code == null) code = getCode(expression);
        return true;
    }

    /**
     * The "proxy" will supercede any display component
     */
    public void findAProxy() {
        // The search runs whenever this capsule is visible, even if a proxy is already held, but
        // while only some other capsule is visible it runs only if no proxy is held yet.
        if (capsule.isVisible() || (simulator.containsVisibleCapsule() && proxy == null)) {
            NSConsole console = capsule.getConsole();
            proxy = (UtilItem) ComponentProxy.findProxy(getMoniker(), simulator.getScenario(), proxyTypes, console.getProject());
            if (proxy == null) return;
            proxy.setComponent(this);
            if (proxy instanceof ConsoleAware) ((ConsoleAware)proxy).setConsole(console);
        }

    }

    private void dumpAProxy() {
        if (proxy == null) return;
        proxy.setComponent(null);
        if (proxy instanceof ConsoleAware) ((ConsoleAware)proxy).detach();
        proxy = null;
    }

    public Object getValue() {
        return value();
    }

    public String getClassName() {
        return "Term";
    }

    public Object value(Object... args) {
        Object result;

        // The cast needs the simulator to be a Capsule for out-pins. A null most recent value, as
        // before any step is cached, falls through to a normal evaluation.
        if (outPin && ((Capsule)simulator).isClocked() && (result = cache.mostRecentValue()) != null) {
            return result;
        } else {
            Object value = cacheValue();
            // Non-property terms return each fresh value; property terms keep the first one.
            if (! property) return value;

            if (!cached) {
                cachedValue = value;
                cached = true;
            }
            return cachedValue;
        }
    }

    public Object cacheValue() {
        return cache.getValue(clock, simulator.getScope());
    }

    public Object cacheValue(Object time, Object... args) {
        // Lazy compile covers setExp between resets; a null expression is reported as a script
        // runtime error naming the term.
        if (code == null) {
            if (expression == null) {
                throw Context.reportRuntimeError("Error: expression missing in " + this.getName());
            }
            code = getCode(expression);
        }
        Object result = null;

        // The first extra argument must be the NSScope to run in, as passed by cacheValue().
        NSScope scope = (NSScope) args[0];

        try {
            Context cx = Context.enter();

            // Only in-pin terms whose compiled code is a function take the indexed branches; all
            // other code simply executes.
            if (code instanceof NativeFunction && inPin) {
                // In-pin terms inside agent vectors, node networks and cell matrices
                // are called as functions with the element's index.

                if (this.simulator.getContainer() == null) {
                    result = code.exec(cx, scope);

                } else if (this.simulator.getContainer() instanceof AgentVector ||
                           this.simulator.getContainer() instanceof NodeNetwork) {
                    // a myId binding is expected in scope
                    result = ((NativeFunction) code).call(cx, scope, scope, new Object[] {scope.get("myId")});
                    // A function returned by the first call is called again with the same id, this
                    // time with the simulator as its this-object.
                    if (result instanceof NativeFunction) {
                        result = ((NativeFunction) result).call(cx, scope, simulator, new Object[] {scope.get("myId")});
                    }

                } else if (this.simulator.getContainer() instanceof CellMatrix) {
                    // a coords binding with row and col is expected in scope
                    Object coords = scope.get("coords");
                    // coords must be a scriptable object whose row and col are numbers; they are
                    // truncated to ints.
                    int row = ((Number) ((ScriptableObject)coords).get("row")).intValue();
                    int col = ((Number) ((ScriptableObject)coords).get("col")).intValue();
                    result = ((NativeFunction) code).call(cx, scope, simulator, new Object[] {row, col});
                    if (result instanceof NativeFunction) {
                        result = ((NativeFunction) result).call(cx, scope, simulator, new Object[] {row, col});
                    }
                } else {
                    // here the code is run once (bypassing any function)!
                    result = code.exec(cx, scope);
                }
                
            } else {
                result = code.exec(cx, scope);
            }
        } catch (EcmaError ee) {
            // Script errors are rethrown with the term's semi-qualified name, and the finally
            // block pairs each Context.enter with an exit.
            throw new RuntimeException("Error in " + this.getSemiQualifiedName() + ": " + ee.getMessage());
        } finally {
            Context.exit();
        }
                    
        // A Control result is unwrapped, and that value is not recorded in history.
        if (result instanceof  Control) return ((Control) result).getValue();

        // Numbers are stored as doubles at the current time, or at 0 with no clock: an Integer 3
        // at time 2.5 is stored as 2.5 → 3.0.
        if (result instanceof Number)
            history.put(clock == null ? 0d : clock.currentTime.doubleValue(), ((Number) result).doubleValue());
        return result;
    }

    public Object mostRecentValue() {
        return cache.mostRecentValue();
    }

    /**
     * Needs a clock. valueAt(-1) recurses as valueAt(0.0), which evaluates live if the current
     * time is 0 and otherwise reads history at 0.
     */
    public Object valueAt(Double time) {
        if (time.equals(clock.currentTime)) {
            return value();
        } else if (time < 0) {
            return valueAt(0d);
        } else {
            return history.get(time);
        }
    }

    /**
     * Both time and pin are ignored; the current value is returned.
     */
    public Object getValue(double time, int pin) {
        return getValue(time);
    }

    public Object getValue(double time) {
        return value();
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Object jsFunction_value() {
        return value();
    }

    public Object jsFunction_valueAt(Object time) {
        // The script argument is converted to a Double before lookup.
        return valueAt((Double) Context.jsToJava(time, Double.class));
    }

    public Object jsGet_exp() {
        return expression;
    }

    public void jsSet_exp(String exp) {
        setExp(exp);
    }

    /**
     * The name column is padded to the prefix length plus 17: with prefix "cap" the width is 20.
     * Doubles print with 4 decimals in 12 columns, Integers in 7, and other values as text in 12.
     */
    public String info(String prefix) {
        String fieldId = prefix + "." + name;
        int width = prefix.length() + 17;
        Object val = value();

        if (val instanceof Double) {
            return String.format("%-" + width + "s %12.4f\n", fieldId, val);
        } else if (val instanceof Integer) {
            return String.format("%-" + width + "s %7d\n", fieldId, val);
        }
        return String.format("%-" + width + "s %12s", fieldId, val.toString());
    }

    /**
     * Only the first temporary change saves the expression, so after several setTempExp calls a
     * SOFT reset goes back to the expression from before the first.
     */
    public synchronized void setTempExp(String exp) {
        // This is useful to set expressions at runtime, e.g., within a user
        // defined function
        if (savedExpression == null) savedExpression = expression;
        setExp(exp);
    }

    public synchronized void setExp(String exp) {
        // Clearing code makes the next reset or evaluation compile the preprocessed text.
        expression = preproc(exp);
        code = null;
    }

    public int getPinType(int pin) {
        return 0;
    }

    public Double currentValue() {
        // Non-numbers make the cast throw; with no clock the result is 0. While the clock runs in
        // its own thread, the reader (the canvas) gets the value last computed, neither waiting on
        // a step under way nor computing inside it.
        if (clock == null) return 0d;
        return ((Number) (clock.isRunning() ? cache.mostRecentValue() : valueAt(clock.currentTime))).doubleValue();
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    public boolean isInPin() {
        return inPin;
    }

    public void setInPin(boolean inPin) {
        this.inPin = inPin;
    }

    public boolean isOutPin() {
        return outPin;
    }

    public void setOutPin(boolean outPin) {
        this.outPin = outPin;
    }

    public boolean isClocked() {
        return clocked;
    }

    public void setClocked(boolean clocked) {
        this.clocked = clocked;
    }

    // SHOWCASE SUPPORT

    public void delete() {
        // A proxy taken while another capsule was visible goes too, while it still shows this term.
        if (capsule.isVisible() || proxy != null && proxy.getComponent() == this) dumpAProxy();
    }
    
    /**
     * Old and new values are capsule names: the capsule losing visibility drops its proxy, and the
     * one gaining it searches for one. Interactive capsules then evaluate again.
     */
    public void propertyChange(PropertyChangeEvent evt) {

        String oldCapsule = (String) evt.getOldValue();
        String newCapsule = (String) evt.getNewValue();
        if (capsule.isMe(oldCapsule)) {
            dumpAProxy();

        } else if (capsule.isMe(newCapsule)) {
            findAProxy();
        }
      
        if (capsule.isInteractive()) showInteractive();
    }

    // wraps several statements in a function that returns the last one
    private String preproc(String exp) {
        // Any "return" in the text, or a leading "if", leaves it as written. "a=1; b=a+1" splits
        // into two parts and becomes "(function(){a=1; return b=a+1; })();", while "x+1;" has one
        // non-empty part and is returned trimmed.
        if (exp.contains("return")) return exp;

        exp = exp.trim();
        if (exp.startsWith("if")) return exp;
        
        String[] parts = exp.trim().split(";");
        Vector<String> ve = new Vector<String>();
        for (String part : parts) if (part.length() > 0) ve.add(part);
        if (ve.size() <= 1) return exp;
        
        StringBuffer buf = new StringBuffer("(function(){");
        for (int i = 0; i < ve.size(); i++) {
            String part = ve.elementAt(i);
            if (i == ve.size() - 1) buf.append("return ");
            buf.append(part.trim()).append("; ");
        }
        buf.append("})();");
        return buf.toString();
    }

    public void registerInteractive() {
        if (proxy != null) proxy.refreshInteractive();
    }

    public void showInteractive() {
        try {
            // Evaluated only for its effects; a NullPointerException during evaluation is
            // swallowed.
            getValue();
        } catch (NullPointerException e) {
            // ignored
        }
    }
}
