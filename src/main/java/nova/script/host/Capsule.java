package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.util.Proxified;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * The main container simulator: holds stocks, flows, terms, commands, code chips, displays,
 * controls and sub-simulators, and steps them on the clock it is reset with.
 */
public class Capsule extends Simulator implements PropertyChangeListener {

    public static NativeFunction newCapsuleFn = (NativeFunction) Engine.evalGlobal("newCapsule");

    public enum ContainerType { NONE, CELL, AGENT, NODE }

    public String namePrefix;
    public ContainerType containerType = ContainerType.NONE;
    public Term[] terms = new Term[0];
    public Term[] inPins = new Term[0];
    public Term[] outPins = new Term[0];
    public Term[] outTerms = outPins;
    public Map subSimulators = new LinkedHashMap();
    public String instanceKey;
    public boolean suppressed = false;
    public String typeName;
    public NSScope selfScope;
    public String source;

    protected Vector components = new Vector();
    protected Map compsByName = new HashMap();
    protected Vector iterables = new Vector();
    protected Vector flows = new Vector();
    protected Vector preCommands = new Vector();
    protected Vector postCommands = new Vector();
    protected Vector codeChips = new Vector();
    protected Map properties = new LinkedHashMap();
    protected Map methods = new LinkedHashMap();
    protected Map initComps = new HashMap();
    protected Map pendingInits = new HashMap();
    private Set uninitialized = new HashSet();
    private boolean unique = true;
    private boolean clocked = false;
    private boolean softClocked = false;
    private double clockStart = 0.0, clockEnd = 0.0, clockDt = 1.0;
    private String clockMethod;
    private Clock ownClock = null, parentClock = null;
    private int lastParentTick = -1;
    private boolean runningOwn = false;

    public Capsule() {
    }

    public Capsule(String name, Object components, Object properties, Object methods, Object displays,
            Object controls, Object inputs, Object outputs, String source, SimGen gen, NSConsole console) {
        super(name, gen, orCurrent(console));
        if ("undefined".equals(name)) return;
        this.source = source;
        namePrefix = name;
        typeName = (this.gen != null && this.gen.name != null) ? this.gen.name : name;
        instanceKey = typeName;
        scope = NSScope.newNSScope(engine);
        selfScope = scope;
        scope.localScope = new Locals(this, scope.globalScope);
        Context cx = Context.enter();
        try {
            for (Object o : toList(components)) register((NSComponent) o);
            terms = toTerms(this.components);
            for (Object o : flows) {
                Object v = compsByName.get(((Flow) o).outputName);
                if (v instanceof Variable) ((Flow) o).outFlowTo(v);
            }
            inPins = toTerms(inputs);
            outPins = toTerms(outputs);
            outTerms = outPins;
            Map p = (Map) unwrap(properties);
            if (p != null) this.properties.putAll(p);
            Map m = (Map) unwrap(methods);
            if (m != null) this.methods.putAll(m);
            Map d = (Map) unwrap(displays);
            if (d != null) addDisplays(d);
            Map c = (Map) unwrap(controls);
            if (c != null) addControls(c);
            applyTraits();
            for (Iterator it = rngPrimops.keySet().iterator(); it.hasNext();) {
                String rng = (String) it.next();
                bindPrimop(rng, ((NativeFunction) rngPrimops.get(rng)).call(cx, scope, this, noArgs));
            }
        } finally {
            Context.exit();
        }
    }

    private static NSConsole orCurrent(NSConsole console) {
        return console == null ? NSConsole.currentConsole : console;
    }

    static Object unwrap(Object o) {
        if (o instanceof Wrapper) o = ((Wrapper) o).unwrap();
        return (o == null || o == Context.getUndefinedValue()) ? null : o;
    }

    static Collection toList(Object o) {
        o = unwrap(o);
        Vector v = new Vector();
        if (o instanceof NativeArray) {
            for (Object e : ((NativeArray) o).toArray()) v.add(unwrap(e));
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) v.add(unwrap(e));
        } else if (o instanceof Collection) {
            v.addAll((Collection) o);
        }
        return v;
    }

    static Term[] toTerms(Object o) {
        Vector v = new Vector();
        for (Object e : toList(o)) if (e instanceof Term) v.add(e);
        return (Term[]) v.toArray(new Term[0]);
    }

    private void register(NSComponent comp) {
        if (comp == null) return;
        components.add(comp);
        compsByName.put(comp.name, comp);
        comp.setContainer(this);
        if (comp instanceof Iterable) iterables.add(comp);
        else if (comp instanceof Flow) flows.add(comp);
        else if (comp instanceof Command) (((Command) comp).isPostProc() ? postCommands : preCommands).add(comp);
        else if (comp instanceof Simulator) subSimulators.put(comp.name, comp);
        else if (comp instanceof CodeChip) codeChips.add(comp);
    }

    /**
     * Model-wide flags given as properties: nonnegative makes every stock non-negative, uniflow
     * makes every flow one-way.
     */
    private void applyTraits() {
        for (Object k : properties.keySet()) {
            String key = String.valueOf(k).toLowerCase();
            if (!modelTraits.contains(key)) continue;
            boolean on = Context.toBoolean(properties.get(k));
            if (key.equals("nonnegative")) {
                for (Object o : iterables) ((Stock) o).setNonNegative(on);
            } else if (key.equals("uniflow")) {
                for (Object o : flows) ((Flow) o).uniflow = on;
            }
        }
    }

    public String getClassName() {
        return "Capsule";
    }

    /**
     * Keeps this capsule's own engine: its scope was built on it.
     */
    public boolean setContainer(Simulator s) {
        Engine own = engine;
        boolean result = super.setContainer(s);
        setEngine(own);
        if (s instanceof CellMatrix) containerType = ContainerType.CELL;
        else if (s instanceof AgentVector) containerType = ContainerType.AGENT;
        else if (s instanceof NodeNetwork) containerType = ContainerType.NODE;
        else containerType = ContainerType.NONE;
        if (s instanceof Capsule) namePrefix = ((Capsule) s).namePrefix + "." + name;
        return result;
    }

    // code caches, shared by every capsule made from the same generator

    private String genKey() {
        return gen.name == null ? String.valueOf(gen.sourceName) : gen.name;
    }

    public Script getCompToCode(String comp, String code) {
        return gen == null ? null : gen.getCompToCode(genKey(), comp, code);
    }

    public void putCompToCode(String comp, String code, Script script) {
        if (gen != null) gen.putCompToCode(genKey(), comp, code, script);
    }

    public Script getCompToInitial(String comp, String code) {
        return gen == null ? null : gen.getCompToInitial(genKey(), comp, code);
    }

    public void putCompToInitial(String comp, String code, Script script) {
        if (gen != null) gen.putCompToInitial(genKey(), comp, code, script);
    }

    // clocking

    /**
     * A clocked capsule (ClockedChip) runs on a clock of its own, made at each reset as a
     * sub-clock of its container's: start, end and dt in model units and a Clock.Method name.
     * A hard-clocked capsule runs its clock from start to end within every step of its container
     * (a batch run, whose last values its out pins then hold); a soft-clocked one takes one step
     * of its own clock per container step and shows its displays on global time.
     */
    public void setClocked(Double start, Double end, Double dt, String method, Boolean soft) {
        clocked = true;
        softClocked = soft != null && soft.booleanValue();
        clockStart = start == null ? 0.0 : start.doubleValue();
        clockEnd = end == null ? clockStart : end.doubleValue();
        clockDt = dt == null ? 1.0 : dt.doubleValue();
        clockMethod = method;
        for (Term t : outPins) t.setClocked(true);
    }

    public boolean isClocked() {
        return clocked;
    }

    public boolean isSoftClocked() {
        return clocked && softClocked;
    }

    /**
     * Runs the own clock once per container step, at the container's first stage.
     */
    private void runOwnClock() {
        if (parentClock.stage != 0 || parentClock.isReverse() || parentClock.ticker == lastParentTick) return;
        lastParentTick = parentClock.ticker;
        runningOwn = true;
        try {
            if (softClocked) {
                ownClock.step();
            } else {
                ownClock.init();
                ownClock.runToEnd();
            }
        } finally {
            runningOwn = false;
        }
    }

    // identity and visibility

    /**
     * True for this capsule's qualified name ("sub.inner", "main") or name, and for the model
     * name of capsules made by an aggregate (cells, agents, nodes), which the document names by
     * model.
     */
    public boolean isMe(String moniker) {
        if (moniker == null) return false;
        if (moniker.equals(name) || moniker.equals(getQualifiedName())) return true;
        return containerType != ContainerType.NONE && moniker.equals(typeName);
    }

    public boolean isVisible() {
        return isMe(getVisibleCapsule());
    }

    public boolean isInteractive() {
        NSConsole c = getConsole();
        return c != null && c.isInteractive();
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean contains(String moniker) {
        if (isMe(moniker)) return true;
        for (Object o : subSimulators.values()) if (((Simulator) o).contains(moniker)) return true;
        return false;
    }

    public void propertyChange(PropertyChangeEvent evt) {
    }

    public void setupPlugins() {
        for (Object d : displayMap.values()) if (d instanceof VPlugin) ((VPlugin) d).doPins(this);
    }

    // reset

    public boolean reset(Clock clock, NSScope globalScope) {
        return reset(clock, globalScope, ResetType.HARD);
    }

    public boolean reset(Clock clock, NSScope globalScope, ResetType type) {
        if (clocked && clock != ownClock) {
            parentClock = clock;
            if (globalScope != null) this.globalScope = globalScope;
            ownClock = new Clock(clock, clockStart, clockEnd, clockDt, Clock.Method.parse(clockMethod));
            ownClock.setMaster(this);
            lastParentTick = -1;
            runningOwn = true;
            try {
                ownClock.init();
            } finally {
                runningOwn = false;
            }
            return true;
        }
        reset1(clock, globalScope);
        reset2(type);
        return true;
    }

    public void reset1(Clock clock, NSScope superScope) {
        this.clock = clock;
        scope.setClock(clock);
        engine.put("c$$$$", clock);
        scope.clear();
        if (superScope != null) globalScope = superScope;
        Context cx = Context.enter();
        try {
            scope.put("Self", scope);
            scope.put("self", this);
            if (globalScope != null) scope.put("Super", globalScope);
            for (Object k : properties.keySet()) scope.put(String.valueOf(k), unwrap(properties.get(k)));
            for (Object k : methods.keySet()) {
                Object def = methods.get(k);
                if (def instanceof Object[]) def = ((Object[]) def)[0];
                if (!(def instanceof NativeFunction)) continue;
                Object fn = ((NativeFunction) def).call(cx, Engine.scope, Engine.scope,
                        new Object[] {scope, globalScope, this});
                scope.put(String.valueOf(k), fn);
            }
            for (Object o : codeChips) ((CodeChip) o).initialize(cx, scope, globalScope, this);
        } finally {
            Context.exit();
        }
        started = false;
    }

    public void reset2() {
        reset2(ResetType.HARD);
    }

    /**
     * Order: terms, flows, commands, chips and controls first, then state initial values, then
     * sub-simulators (which may read this scope's state), then displays in their sorted order;
     * last, every component looks for its document item, and plug-ins take the start values.
     */
    public void reset2(ResetType type) {
        Context.enter();
        try {
            for (Object o : components) {
                if (o instanceof Iterable || o instanceof Simulator || o instanceof Display) continue;
                ((NSComponent) o).reset(clock, scope, type);
            }
            uninitialized.addAll(iterables);
            for (Object o : iterables) if (uninitialized.remove(o)) resetIterable((Iterable) o);
            applyInits(initComps);
            applyInits(pendingInits);
            pendingInits.clear();
            for (Object o : subSimulators.values()) ((Simulator) o).reset(clock, scope, type);
            for (Display d : displayArray) ((NSComponent) d).reset(clock, scope, type);
            for (Object o : components) if (o instanceof Proxified) ((Proxified) o).findAProxy();
            for (Display d : displayArray) if (d instanceof VPlugin) d.strobe(this);
        } finally {
            Context.exit();
        }
    }

    /**
     * Sets one state's initial value. An initial value that reads a state not yet set sets that
     * one first (see componentValue), so the order of the states does not matter.
     */
    private void resetIterable(Iterable it) {
        Exception e = it.resetIterable(clock, scope);
        if (e != null)
            throw Context.reportRuntimeError("Error in " + it.getSemiQualifiedName() + ": " + e.getMessage());
    }

    public void initialize(Map map) {
        if (map == null) return;
        pendingInits.putAll(map);
        if (clock != null) applyInits(map);
    }

    public void setInitComps(Map map) {
        initComps = map == null ? new HashMap() : new HashMap(map);
    }

    /**
     * Initial overrides by name: a stock takes the value, a term the value as its expression, and
     * any other name becomes a binding in this scope (e.g. init_x of an agent).
     */
    private void applyInits(Map map) {
        for (Object k : map.keySet()) {
            String key = String.valueOf(k);
            Object v = unwrap(map.get(k));
            Object comp = compsByName.get(key);
            if (comp instanceof Stock) ((Stock) comp).setInitialValue(v, scope);
            else if (comp instanceof Term && v != null) ((Term) comp).setTempExp(Stock.text(v));
            else scope.put(key, v instanceof Number ? (Object) ((Number) v).doubleValue() : v);
        }
    }

    // stepping

    public void iterate() {
        if (!active || clock == null) return;
        if (ownClock != null && !runningOwn) {
            runOwnClock();
            return;
        }
        if (clock.isReverse()) {
            for (Object o : iterables) ((Iterable) o).iterate(scope);
            for (Object o : subSimulators.values()) ((Simulator) o).iterate();
            return;
        }
        if (clock.stage == 0) {
            // Births and deaths an aggregate reported for the last step are dropped as this one
            // starts.
            for (Object o : subSimulators.values()) if (!(o instanceof Capsule)) ((Simulator) o).cleanup();
            for (Object o : subSimulators.values())
                if (o instanceof Capsule && ((Capsule) o).ownClock != null) ((Capsule) o).iterate();
            Context.enter();
            try {
                for (Object o : preCommands) ((Command) o).exec(scope);
                for (Object o : iterables) ((Stock) o).sync(scope);
            } finally {
                Context.exit();
            }
        }
        applyStage();
        for (Object o : iterables) ((Iterable) o).iterate(scope);
        for (Object o : subSimulators.values()) ((Simulator) o).iterate();
    }

    /**
     * Writes the stage values of the previous stage, here and in sub-capsules, before anything of
     * this stage is computed.
     */
    void applyStage() {
        for (Object o : iterables) ((Stock) o).applyStage(scope);
        for (Object o : subSimulators.values()) if (o instanceof Capsule) ((Capsule) o).applyStage();
    }

    public void postProcess() {
        if (!active || clock == null || (ownClock != null && !runningOwn)) return;
        for (Object o : iterables) ((Iterable) o).commit(clock, scope);
        for (Object o : flows) {
            Flow f = (Flow) o;
            if (f.checkForRebalance()) f.rebalance(scope);
        }
        for (Object o : iterables) ((Stock) o).clamp(clock, scope);
        for (Object o : subSimulators.values()) ((Simulator) o).postProcess();
        Context.enter();
        try {
            for (Object o : postCommands) ((Command) o).exec(scope);
            for (Object o : iterables) ((Stock) o).sync(scope);
            for (Object o : codeChips) if (((CodeChip) o).isPostProc()) ((CodeChip) o).visitIfNecessary(clock.time);
        } finally {
            Context.exit();
        }
        collectOut();
        for (Display d : displayArray) {
            d.strobe(this);
            d.show();
        }
        started = true;
    }

    /**
     * A clocked capsule takes its out-pin values when it steps; in between they are held.
     */
    public void collectOut() {
        if (!clocked) return;
        for (Term t : outPins) t.cacheValue();
    }

    public void cleanup() {
        for (Object o : subSimulators.values()) ((Simulator) o).cleanup();
    }

    public void terminate() {
        for (Object o : components) {
            if (o instanceof Display) ((Display) o).terminate();
            else if (o instanceof Simulator) ((Simulator) o).terminate();
        }
    }

    public void clearDisplays(Clock clock) {
        for (Object o : subSimulators.values()) ((Simulator) o).clearDisplays(clock);
    }

    // structure

    /**
     * The first element names a component here. Further elements go down into a sub-simulator
     * while they name its components; otherwise the component found so far is returned.
     */
    public NSComponent getComponent(Vector path) {
        if (path == null || path.isEmpty()) return null;
        NSComponent comp = (NSComponent) compsByName.get(String.valueOf(path.elementAt(0)));
        if (comp instanceof Simulator && path.size() > 1) {
            Vector rest = new Vector(path.subList(1, path.size()));
            NSComponent inner = ((Simulator) comp).getComponent(rest);
            if (inner != null) return inner;
        }
        return comp;
    }

    /**
     * op "exp" sets a term's, flow's or command's expression (a stock's initial value); "initial",
     * "prime" and "next" set those of stocks, variables and sequences.
     */
    public void pushDynamics(Vector path, String op, String value) {
        if (path == null || path.isEmpty()) return;
        Object comp = compsByName.get(String.valueOf(path.elementAt(0)));
        if (comp instanceof Simulator && path.size() > 1) {
            ((Simulator) comp).pushDynamics(new Vector(path.subList(1, path.size())), op, value);
            return;
        }
        if (comp instanceof Term) ((Term) comp).setExp(value);
        else if (comp instanceof Flow) ((Flow) comp).setExp(value);
        else if (comp instanceof Command) ((Command) comp).expression = value;
        else if (comp instanceof Variable && "prime".equals(op)) ((Variable) comp).prime = value;
        else if (comp instanceof Sequence && "next".equals(op)) ((Sequence) comp).next = value;
        else if (comp instanceof Stock) ((Stock) comp).initial = value;
    }

    public int getInPinSize() {
        return inPins.length;
    }

    public int getOutPinSize() {
        return outPins.length;
    }

    public void doAllInteractive() {
        for (Object o : components) {
            if (o instanceof Simulator) ((Simulator) o).doAllInteractive();
            else if (o instanceof Proxified) ((Proxified) o).registerInteractive();
            else ((NSComponent) o).showInteractive();
        }
    }

    public Double currentValue() {
        return 0.0;
    }

    /**
     * The capsule's current state as an HTML table of names and values.
     */
    public String getReflectedHtml() {
        StringBuffer b = new StringBuffer("<html><table>");
        b.append("<tr><th colspan=2>").append(name).append("</th></tr>");
        for (Object o : components) {
            if (!(o instanceof Iterable || o instanceof Term)) continue;
            Object v;
            try {
                v = o instanceof Term ? ((Term) o).mostRecentValue() : ((Stock) o).getValue();
            } catch (RuntimeException e) {
                v = "?";
            }
            b.append("<tr><td>").append(((NSComponent) o).name).append("</td><td>")
                    .append(v instanceof Number ? String.format("%.4g", ((Number) v).doubleValue()) : String.valueOf(v))
                    .append("</td></tr>");
        }
        return b.append("</table></html>").toString();
    }

    Object componentValue(Object comp) {
        if (comp instanceof Term) return ((Term) comp).value();
        if (comp instanceof Flow) return ((Flow) comp).value();
        if (comp instanceof Stock) {
            if (uninitialized.remove(comp)) resetIterable((Iterable) comp);
            return ((Stock) comp).getValue();
        }
        if (comp instanceof Control) return ((Control) comp).getValue();
        return comp;
    }

    /**
     * Lets "chip.out" read a sub-capsule's pin or state by name.
     */
    public Object get(String id, Scriptable start) {
        Object v = super.get(id, start);
        if (v != NOT_FOUND || scope == null || !compsByName.containsKey(id)) return v;
        return scope.get(id, scope);
    }

    // JS

    public Object jsGet_clock() {
        return clock;
    }

    public Object jsGet_Self() {
        return scope;
    }

    public Object jsGet_Super() {
        return globalScope;
    }

    public Object jsGet_self() {
        return this;
    }

    public Object jsGet_super() {
        return simulator;
    }

    /**
     * The component itself (a stock, term, chip ...), or the value of a name that is none.
     */
    public Object jsFunction_component(String name) {
        Object comp = compsByName.get(name);
        return comp != null ? comp : scope.get(name, scope);
    }

    /**
     * Local scope of a capsule's NSScope: component names read as their current values (terms
     * and flows evaluated, stocks at their committed value); chips, sub-simulators and displays
     * as the objects themselves.
     */
    static class Locals extends ScriptableObject {
        private final Capsule owner;

        Locals(Capsule owner, Scriptable parent) {
            this.owner = owner;
            setParentScope(parent);
            setPrototype(ScriptableObject.getObjectPrototype(parent));
        }

        public String getClassName() {
            return "CapsuleLocals";
        }

        public Object get(String id, Scriptable start) {
            Object comp = owner.compsByName.get(id);
            if (comp != null) return owner.componentValue(comp);
            return super.get(id, start);
        }

        public boolean has(String id, Scriptable start) {
            return owner.compsByName.containsKey(id) || super.has(id, start);
        }
    }
}
