/*
 * Wraps a script function as a chip with named input and output pins. setContent stores the chip's
 * script pieces and compiles one script per input pin. initialize calls the chip function to make
 * this chip's instance function and its 'init' hook, and reset then runs that hook and sizes the
 * value buffers. Each evaluation runs the input scripts in pin order, passes their results to the
 * instance function and returns its result object, or one named field of it. The calls must come
 * in the order setContent, initialize, then reset, before any value is read. Listeners attach or
 * detach a ChipDoc proxy as the visible capsule changes.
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
import nova.script.util.Proxified;
import nova.script.util.Special;
import nova.visual.doc.ChipDoc;
import nova.visual.doc.util.ConsoleItem;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scripted component with named input and output pins.
 */
public class CodeChip extends NSComponent implements PropertyChangeListener, Plottable, Cache.Cacheable,
        Proxified, Special {

    private static NativeFunction newChipFunction =
            (NativeFunction) Engine.evalGlobal("newCodeChip");

    private static NativeFunction buildGettersFunction =
            (NativeFunction) Engine.evalGlobal("buildGetters");

    /**
     * Uses the thread's current Rhino context, so callers must already be inside Context.enter.
     */
    public static CodeChip newCodeChip(String name) {
        return (CodeChip) newChipFunction.call(Context.getCurrentContext(), Engine.scope, Engine.scope,
                new Object[]{name});
    }

    public Map pins;
    public Color color;
    public String expression = "0";
    /**
     * Holds the result per clock time; cacheValue is the computation it falls back on.
     */
    private Cache cache = new Cache(this);        // To give and retrieve values
    private String[] inputNames;
    private String[] outputNames;
    /**
     * Stays null unless setContent receives a list of static names, which is what isStatic
     * reports.
     */
    private String[] staticNames = null;

    /**
     * Runs parallel to inputNames; an entry stays null when the input table has no script for that
     * name, and evaluation then fails at that pin.
     */
    private Script[] inputScripts;
    private String[] allNames;                      // Input names followed by output names
    // Buffers for input and output values
    private Object[] inputValues;
    /**
     * Filled only while the console is interactive, so otherwise it keeps values from an earlier
     * run, or nulls after a reset.
     */
    private Object[] outputValues;
    /**
     * The instance returned by chipFunction in initialize; null until initialize has run.
     */
    private NativeFunction scriptFunction;
    private NativeFunction chipFunction;
    private NativeFunction resetFunction;
    private UtilItem proxy;
    // When true, values are taken through the cache
    private boolean usesCache;
    private boolean postProc = false;

    public CodeChip() {
        super();
    }

    public CodeChip(String name) {
        super(name);
    }

    /**
     * The clock is stored before the init hook runs, and both buffers are rebuilt from the current
     * pin counts, so a setContent that changes the pins takes effect here.
     */
    @Override
    public boolean reset(Clock clock, NSScope scope) {
        super.reset(clock);
        this.clock = clock;
        cache.reset();
        addVisibleCapsuleChangeListener();
        jsFunction_reset();
        inputValues = new Object[inputScripts.length];
        // Set up output table
        outputValues = new Object[outputNames.length];
        return true;
    }

    @Override
    public String getClassName() {
        return "CodeChip";
    }

    @Override
    public Object value(Object... args) {
        // args[0] is the output name looked up on the script's result object; with no name the
        // whole result object is returned. With usesCache false, the chip is recomputed on every
        // call instead of once per clock time.
        ScriptableObject result = (ScriptableObject) (!usesCache ? cacheValue(clock, simulator.getScope()) :
                cache.getValue(clock, simulator.getScope()));
        return args.length == 0 ? result : result.get((String) args[0]);
    }

    /**
     * Forces an evaluation through the cache unless its last visit is the given time object; the
     * result is dropped because only the cached value and output buffers matter.
     */
    public void visitIfNecessary(Double now) {
        if (cache.lastVisit() == now) return;
        cache.getValue(clock, simulator.getScope());
    }

    // Will compute the value and store it in the output table, then
    // return it to the caller.
    @Override
    public Object cacheValue(Object visit_time, Object... args) {
        // args[0] must be the scope; the clock used is the chip's own field, not visit_time.
        NSScope scope = (NSScope) args[0];
        // Enter and the exit in finally stay paired even when an input script throws.
        Context cx = Context.enter();
        try {
            ScriptableObject result;
            // Fill input buffer with input values by running
            // input scripts.
            int count = 0;
            // count is the zero-based pin index, so a missing third input reports "missing input
            // at pin 2".
            for (Script script : inputScripts) {
                if (script == null)
                    throw new RuntimeException(String.format("Codechip %s " +
                            "missing input at pin %d", getName(), count));
                inputValues[count++] = script.exec(Context.getCurrentContext(),
                        scope);
            }
            // Call the codechip script function with the input values.
            result = (ScriptableObject) scriptFunction.call(cx, scope, scope, inputValues);
            // Record the output values when the console is interactive.
            if (clock.getConsole() != null && clock.getConsole().isInteractive())
                for (int i = 0; i < outputNames.length; i++) {
                    String output_name = outputNames[i];
                    outputValues[i] = result.get(output_name);
                }
            return result;
        } catch (Exception sx) {
            // Every failure, including the missing-pin error above, comes out wrapped in one more
            // RuntimeException.
            throw new RuntimeException(sx);
        } finally {
            Context.exit();
        }
    }

    @Override
    public Object getValue(double x) {
        return null;
    }

    @Override
    public Object getValue(double x, int index) {
        // Indexes run over inputs first, then outputs: with inputs a, b and output c, index 2
        // reads value("c"), and an index past all names gives null.
        if (index < allNames.length) {
            return value(allNames[index]);
        }

        return null;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        color = c;
    }

    /**
     * Slots read: 0 chip function, 1 input names, 3 static names, 4 output names, 5 passed to
     * buildGetters, 6 expression, 7 cache flag, 8 post-processing flag.
     */
    public void setContent(Object contentArgs[], Map inputTable) {
        chipFunction = (NativeFunction) contentArgs[0];
        inputNames = (String[]) contentArgs[1];

        if (contentArgs[3] != null)
            staticNames = (String[]) (Vector.class.cast(contentArgs[3])).toArray(new String[0]);

        inputScripts = new Script[inputNames.length];

        for (int i = 0; i < inputScripts.length; i++) {
            Object input = inputTable.get(inputNames[i]);
            if (input != null) {
                // Each input's text is taken with toString and compiled once here; setInput can
                // replace it later.
                inputScripts[i] = Engine.compile(input.toString());
            }
        }
        // Slot 4 must hold a Vector, or the cast fails.
        outputNames = (String[]) Vector.class.cast(contentArgs[4]).toArray(new String[0]);
        expression = (String) contentArgs[6];
        // Slots 7 and 8 are unboxed, so a null there throws.
        usesCache = (Boolean) contentArgs[7];
        postProc = (Boolean) contentArgs[8];
        allNames = new String[inputNames.length + outputNames.length];
        for (int i = 0; i < inputNames.length; i++) allNames[i] = inputNames[i];
        for (int i = 0; i < outputNames.length; i++)
            allNames[i + inputNames.length] = outputNames[i];
        Context cx = Context.enter();
        // Gets this chip and slot 5 after all names are set.
        buildGettersFunction.call(cx, Engine.scope, Engine.scope, new Object[]{
                this,
                contentArgs[5]
        });
        Context.exit();
    }

    /**
     * Finds the CodeChip proxy for this component if the capsule or the simulator shows a visible capsule and no
     * proxy is attached yet.
     */
    @Override
    public void findAProxy() {
        // Looks up a proxy only while no proxy is held and a visible capsule exists.
        if ((capsule.isVisible() || simulator.containsVisibleCapsule()) && proxy == null) {
            NSConsole console = capsule.getConsole();
            proxy = (UtilItem) ComponentProxy.findProxy(getMoniker(), simulator.getScenario(), ChipDoc.class,
                    console.getProject());
            // With no match the field stays null, so a later call tries again.
            if (proxy == null) {
                return;
            }
            proxy.setComponent(this);
            if (proxy instanceof ConsoleItem) {
                ((ConsoleItem) proxy).setConsole(console);
            }
        }
    }

    /*
     * Detaches the CodeChip proxy, unless the capsule still contains the given moniker.
     */
    private void dumpAProxy(String streamerMoniker) {
        // A null moniker always goes on to detach; a moniker the capsule still contains keeps the
        // proxy.
        if (streamerMoniker != null && capsule.contains(streamerMoniker))return;
        if (proxy == null) return;
        proxy.setComponent(null);
        if (proxy instanceof ConsoleItem)((ConsoleItem) proxy).detach();
        proxy = null;
    }

    public Object jsFunction___value__(Object x) {
        // Converts the script argument to a Java String first, so a number 3 looks up the name
        // "3".
        String name = (String) Context.jsToJava(x, String.class);
        return value(name);
    }

    public Object jsGet_exp() {
        return expression;
    }

    public void jsFunction_reset() {
        // Runs the init hook in the container's scope with no arguments; before initialize there
        // is no hook, so nothing happens.
        if (resetFunction != null) {
            resetFunction.call(Context.getCurrentContext(), getContainer().getScope(),
                    getContainer().getScope(), new Object[]{});
        }
    }

    @Override
    public String info(String indent) {
        String longName = indent + "." + name;
        // Pads the name column to the indent length plus 17: an indent of 2 characters gives
        // "%-19s".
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

    @Override
    public int getPinType(int index) {
        return 0;
    }

    /**
     * Creates the CodeChip script instance in the given scope and looks up its 'init' function.
     */
    public void initialize(Context cx, NSScope chipScope, NSScope Super, Capsule container) {
        // Set parent scope of chip function to point back to its
        // container (its inputs and outputs).
        chipFunction.setParentScope(chipScope);
        // Super is put on the chip scope before the call so the chip function can resolve it
        // there.
        ScriptableObject.putProperty(chipScope, "Super", Super);
        Object chipInstance = chipFunction.call(cx, chipScope, chipScope, new Object[]{
                chipScope,
                Super,
                container
        });
        scriptFunction = (NativeFunction) chipInstance;
        resetFunction = (NativeFunction) scriptFunction.get("init");
    }

    /**
     * Replaces the script of the named input.
     */
    public void setInput(String name, String text) {
        // Only the first matching name is replaced, and an unknown name changes nothing.
        for (int i = 0; i < inputNames.length; i++) {
            if (inputNames[i].equals(name)) {
                inputScripts[i] = Engine.compile(text);
                return;
            }
        }
    }

    @Override
    public Double currentValue() {
        return 0.0;
    }

    public boolean isStatic() {
        return staticNames != null;
    }

    public boolean isPostProc() {
        return postProc;
    }

    @Override
    public void delete() {
        // Reads as visible capsule, or a proxy that points at this chip; either case detaches it.
        if (capsule.isVisible() || proxy != null && proxy.getComponent() == this)
            dumpAProxy(null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String oldMoniker = (String) event.getOldValue();
        String newMoniker = (String) event.getNewValue();
        // Passes the new moniker on, so the proxy is kept if the capsule still contains it.
        if (capsule.isMe(oldMoniker)) {
            dumpAProxy(newMoniker);
            return;
        }

        if (capsule.isMe(newMoniker)) {
            findAProxy();
        }
    }

    @Override
    public void registerInteractive() {
        if (proxy != null) {
            proxy.interactive();
        }
    }

    public Object getMostRecent(int outport) {
        // Same layout as allNames: with 2 inputs, outport 1 reads inputValues[1] and outport 3
        // reads outputValues[1].
        return outport < inputValues.length ? inputValues[outport] : outputValues[outport - inputValues.length];
    }
}
