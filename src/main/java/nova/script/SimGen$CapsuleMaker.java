/*
 * Turns a capsule scenario map into a reusable recipe and builds Capsule simulators from it. The
 * constructor parses once. It merges properties with constants, sorts components into per-type
 * maps by their specifies value, recompiles scripted methods inside a wrapper that binds Self,
 * Super and self, and collects ids and pin numbers from the aux map. Methods that CodeChip
 * components refer to are moved out of methods into codeChips. Each newInstance call rebuilds the
 * component list from those maps in capsuleBuild and then passes it, with properties, methods,
 * displays, controls and pins, to the capsule constructor function.
 */
package nova.script;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.script.host.Capsule;
import nova.script.host.CodeChip;
import nova.script.host.Command;
import nova.script.host.Flow;
import nova.script.host.NSComponent;
import nova.script.host.Sequence;
import nova.script.host.Simulator;
import nova.script.host.Stock;
import nova.script.host.Term;
import nova.script.host.Variable;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

public class SimGen$CapsuleMaker extends Generator {

    /**
     * Rebuilt by each newInstance call and handed to the capsule constructor, so it holds the
     * components of the most recent instance.
     */
    public Vector components;

    /**
     * InPin terms in the order the inPins map iterates, filled at the end of capsuleBuild.
     */
    public Term inputs[];

    public Term outputs[];

    private Map stocks;

    private Map variables;

    private Map sequences;

    private Map flows;

    private Map commands;

    private Map terms;

    private Map inPins;

    private Map outPins;

    private Map chips;

    private Map graphs;

    private Map plugins;

    private Map sliders;

    /**
     * Component name to component for the current build; a later component with the same name
     * overwrites an earlier one.
     */
    private HashMap componentsByName;

    /**
     * Component name to numeric id, taken from the aux map during parsing and applied to
     * components in capsuleBuild.
     */
    private HashMap ids = new HashMap();

    private HashMap pinNos = new HashMap();

    /**
     * Method name to a nine-slot array: compiled wrapper, parameter names, chip name to inputs
     * map, static fields or null, results vector, results as a JavaScript array, source text,
     * cacheable flag, post-phase flag.
     */
    private HashMap codeChips = new HashMap();

    /**
     * Replaced by doAllControls on each build; the initial empty map only matters before the first
     * newInstance.
     */
    private Map controls = new HashMap();

    public Map displays = new HashMap();

    public SimGen$CapsuleMaker(SimGen parent, Map scenario, Object source) {
        this.parent = parent;
        this.params = scenario;
        this.source = source;
        capsuleParse();
    }

    private void capsuleParse() {
        Context ctx = Context.enter();
        // When a name appears both in constants and properties, the properties value wins, because
        // properties are copied over constants and the merged map becomes properties.
        properties = new NSUtil().toMap(params.get("properties"));
        methods = new NSUtil().toMap(params.get("methods"));
        Map constants = new NSUtil().toMap(params.get("constants"));
        if (constants != null) {
            if (properties != null)
                constants.putAll(properties);
            properties = constants;
        }
        Map comps = new NSUtil().toMap(params.get("components"));
        if (comps == null)
            comps = new HashMap();

        // One empty bucket per known type, so every lookup below finds a map even when the
        // scenario has no components of that type.
        Map compMap = new HashMap();
        for (String type : SimGen.COMPONENT_TYPES) {
            compMap.put(type, new HashMap());
        }
        sortComponents(comps, compMap);
        // sort out the components...
        stocks = (Map) compMap.get("Stock");
        variables = (Map) compMap.get("Variable");
        sequences = (Map) compMap.get("Sequence");
        flows = (Map) compMap.get("Flow");
        commands = (Map) compMap.get("Command");
        terms = (Map) compMap.get("Term");
        inPins = (Map) compMap.get("InPin");
        outPins = (Map) compMap.get("OutPin");
        chips = (Map) compMap.get("Chip");
        // Several specifies types are folded into shared maps. For example, a ClockedChip and a
        // SimWorld both end up in chips, and doSimulators tells them apart later by their own
        // specifies entry.
        chips.putAll((Map) compMap.get("ClockedChip"));
        // Complex simulators reside in 'chips' with
        // more elaborate specifications.
        chips.putAll((Map) compMap.get("CellMatrix"));
        chips.putAll((Map) compMap.get("AgentVector"));
        chips.putAll((Map) compMap.get("SimWorld"));
        chips.putAll((Map) compMap.get("NodeNetwork"));
        chips.putAll((Map) compMap.get("NetWorld"));
        sliders = (Map) compMap.get("Slider");
        sliders.putAll((Map) compMap.get("Spinner"));
        graphs = (Map) compMap.get("Graph");
        graphs.putAll((Map) compMap.get("Table"));
        plugins = (Map) compMap.get("Plugin");

        if (methods != null) {
            Iterator it = methods.keySet().iterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                Boolean phase_post = false;
                Boolean cacheable = true;
                Object fields = null;
                HashMap methodChips = new HashMap();
                Object results = null;
                Object fdef = methods.get(name);
                // A bare function is treated as an ordinary method: it is wrapped and compiled,
                // and no chip, fields or results are recorded for it.
                if (fdef instanceof NativeFunction) {
                    // Make sure the function is of the form
                    // function (Self, Super, self) {..body..}
                    String uncompiled = ctx.decompileFunction((NativeFunction) fdef, 5)
                            .trim().replace('\n', ' ');
                    // For a method "m" holding "function (a) {...}", the compiled result is a
                    // function m(x, y, z) that binds Self, Super and self and returns the inner
                    // function, so the method is reached by calling the wrapper first.
                    uncompiled = String.format(
                            "function %s(x, y, z){var Self = x, Super = y, self = z; return %s}",
                            name, uncompiled);
                    fdef = ctx.compileFunction(Engine.scope, uncompiled, "<"
                            + name + ">", 1, null);
                    methods.put(name, new Object[] { fdef });
                    continue;
                }
                // Any other value is taken to be a descriptor map whose code entry holds the
                // function.
                Map method = (Map) fdef;
                fdef = method.get("code");
                // The type entry is compared with "static" in any letter case; only static methods
                // have their fields list read.
                Boolean static_ = ((String) Context.jsToJava(method.get("type"),
                        String.class)).equalsIgnoreCase("static");
                if (static_ == true) {
                    fields = (NativeArray) method.get("fields");
                }
                results = method.get("results");
                Object jsfld = method.get("cacheable");
                String when = (String) Context.jsToJava(method.get("when"),
                        String.class);
                // cacheable defaults to true and phase_post to false; when equal to "post" in any
                // letter case makes the method run in the post phase.
                cacheable = NSUtil.nullValue(jsfld) ? true
                        : (Boolean) Context.jsToJava(jsfld, Boolean.class);
                phase_post = NSUtil.nullValue(when) ? false : when
                        .equalsIgnoreCase("post");
                fields = NSUtil.nullValue(fields) ? null : new NSUtil()
                        .toVector((NativeArray) fields);
                // A method without results gives a chip with no outputs.
                results = NSUtil.nullValue(results) ? new Vector() : new NSUtil()
                        .toVector((NativeArray) results);
                String uncompiled = ctx.decompileFunction((NativeFunction) fdef, 5)
                        .trim().replace('\n', ' ');
                // The parameter list is the text between the first "(" and the first ")". For
                // "function (a, b) {return a+b;}" this gives "a, b", which the tokenizer splits
                // into ["a", "b"].
                String prefix = uncompiled.substring(uncompiled.indexOf("(") + 1,
                        uncompiled.indexOf(")"));
                Vector args = new Vector();
                StringTokenizer fdefT = new StringTokenizer(prefix, "() \n\t,");
                while (fdefT.hasMoreElements()) {
                    args.add(fdefT.nextToken());
                }
                // This local array hides the params field for the rest of the loop body; it is a
                // copy, so the args.clear() below does not empty it.
                String[] params = (String[]) args.toArray(new String[0]);
                // The text from before staticify is kept, so the code chip holds the method as
                // written.
                String source = uncompiled;
                if (fields != null) {
                    // Static fields are turned into closure variables that can be reinitialised;
                    // see staticify in SimGen.
                    uncompiled = parent.staticify(uncompiled, (Vector)fields);
                }
                args.clear();
                // Each CodeChip component whose method entry equals this method's name is linked
                // to it. The chip's name maps to its inputs, so one method can drive several
                // chips.
                Map chipDefs = (Map) compMap.get("CodeChip");
                for (Object entry : chipDefs.keySet()) {
                    String chipName = (String) entry;
                    Map chipDef = (Map) chipDefs.get(chipName);
                    String chipMethod = (String) chipDef.get("method");
                    if (chipMethod == null || !name.equals(chipMethod))
                        continue;
                    methodChips.put(chipName, chipDef.get("inputs"));
                }
                uncompiled = String
                        .format(
                                "function %s(x, y, z){var Self = x, Super = y, self = z; return %s}",
                                name, uncompiled);
                fdef = ctx.compileFunction(Engine.scope, uncompiled, "<" + name
                        + ">", 1, null);
                // A method used by at least one chip is stored only in codeChips. it.remove()
                // drops it from methods, so the capsule does not also receive it as a plain
                // method.
                if (methodChips.size() > 0) {
                    codeChips.put(name, new Object[] { fdef, params,
                            methodChips, fields, results,
                            ctx.newArray(Engine.scope, ((Vector) results).toArray()),
                            source, cacheable, phase_post });
                    it.remove();
                    continue;
                }
                // Every entry left in methods ends up as a one-element array holding the compiled
                // wrapper, whichever path created it.
                methods.put(name, new Object[] { fdef });
            }
        }
        // Aux entries are keyed by component name. An entry may carry an id and a pinNo, and each
        // is recorded only when present; entries that are not JavaScript objects are skipped.
        Map auxMap = (Map) params.get("aux");
        if (auxMap != null) {
            for (Object o : auxMap.keySet()) {
                String id = (String) o;
                Object item = auxMap.get(id);
                if (item instanceof NativeObject) {
                    Object jsobj = ((NativeObject) item).get("id");
                    if (jsobj != null) {
                        Integer idno = (Integer) Context.jsToJava(jsobj,
                                Integer.class);
                        ids.put(id, idno);
                    }
                    jsobj = ((NativeObject) item).get("pinNo");
                    if (jsobj == null)
                        continue;
                    Integer pinNo = (Integer) Context.jsToJava(jsobj,
                            Integer.class);
                    pinNos.put(id, pinNo);
                }
            }
        }
        Context.exit();
    }

    /**
     * Each definition goes into the bucket named by its specifies value. A missing or unknown
     * specifies makes the bucket lookup null, the put throws inside the try, and that component is
     * dropped without any report.
     */
    private void sortComponents(Map comps, Map compMap) {
        for (Object o : comps.keySet()) {
            String key = (String) o;
            Map def = (Map) comps.get(key);
            try {
                if (def != null) {
                    Map typeComp = (Map) compMap.get((String) def
                            .get("specifies"));
                    typeComp.put(key, def);
                }
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    /**
     * Creates one CodeChip per chip entry of each method. For example, a method used by chips c1
     * and c2 gives two CodeChips that share the same proto array and each get their own inputs
     * map.
     */
    private Vector createCodeChips(Map chips) {
        Vector newChips = new Vector();
        for (Object o : chips.keySet()) {
            String id = (String) o;
            Object[] proto = (Object[]) chips.get(id);
            Map chipList = (Map) proto[2];
            for (Object o1 : chipList.keySet()) {
                String simId = (String) o1;
                Map inputs = (Map) chipList.get(simId);
                CodeChip cchip = CodeChip.newCodeChip(simId);
                cchip.setContent(proto, inputs);
                newChips.add(cchip);
            }
        }
        return newChips;
    }

    @Override
    public Simulator newInstance(String name) {
        return newInstance(name, null);
    }

    @Override
    public Simulator newInstance(String name, NativeFunction constructor) {
        // Fresh containers are needed because capsuleBuild appends to them; reusing them would mix
        // in the previous instance's components.
        components = new Vector();
        componentsByName = new HashMap();
        capsuleBuild();
        // A caller-supplied constructor replaces Capsule.newCapsuleFn but must accept the same
        // eleven arguments in this order.
        NativeFunction fn = (constructor == null) ? Capsule.newCapsuleFn : constructor;
        Context ctx = Context.getCurrentContext();
        String string = (source == null) ? null : source.toString();
        // Without a project, the console falls back to NSConsole.currentConsole.
        NSConsole console = parent.project == null ? NSConsole.currentConsole : parent.project
                .getConsole();
        Capsule simulator = (Capsule) fn.call(ctx, Engine.scope, Engine.scope,
                new Object[] { name, components, properties, methods, displays,
                        controls, inputs, outputs, string, parent, console });
        // Plugins are set up only after the capsule exists, since they attach to the finished
        // simulator.
        simulator.setupPlugins();
        return simulator;
    }

    private void capsuleBuild() {
        HashMap stocksByName = new HashMap();
        Context.enter();

        // Stocks are built first and indexed by name because each flow is built against
        // stocksByName, so flows must come after all stocks.
        for (Object o : stocks.keySet()) {
            Stock newC;
            String key = (String) o;
            newC = Stock.newStock(key, (Map) stocks.get(key));
            components.add(newC);
            stocksByName.put(key, newC);
        }
        for (Object o : variables.keySet()) {
            String key = (String) o;
            components.add(Variable.newVariable(key, (Map) variables.get(key)));
        }
        for (Object o : sequences.keySet()) {
            String key = (String) o;
            components
                    .add(Sequence.newSequence(key, (Map) sequences.get(key)));
        }
        for (Object o : commands.keySet()) {
            String key = (String) o;
            components.add(Command.newCommand(key, (Map) commands.get(key)));
        }
        for (Object o : flows.keySet()) {
            String key = (String) o;
            components.add(Flow
                    .newFlow(key, (Map) flows.get(key), stocksByName));
        }
        for (Object o : terms.keySet()) {
            String key = (String) o;
            components.add(Term.newTerm(key, (Map) terms.get(key), Term.PLAIN_KIND));
        }
        for (Object o : inPins.keySet()) {
            String key = (String) o;
            components.add(Term.newTerm(key, (Map) inPins.get(key), Term.IN_PIN_KIND));
        }
        for (Object o : outPins.keySet()) {
            String key = (String) o;
            components.add(Term.newTerm(key, (Map) outPins.get(key),
                    Term.OUT_PIN_KIND));
        }
        Vector chipList = createCodeChips(codeChips);
        components.addAll(chipList);

        // Construct the actual Display objects
        displays = parent.doAllDisplays(graphs, plugins);
        for (Object o : displays.values()) {
            components.add((NSComponent) o);
        }

        controls = parent.doAllControls(sliders);
        for (Object o : controls.values()) {
            components.add((NSComponent) o);
        }
        if (chips != null) {
            doSimulators();
        }
        Integer pinNo;
        // Ids and pin numbers are matched by component name. A component with no aux id gets
        // setId(null), while setPinNo is called only when a pin number was recorded.
        for (Object o : components) {
            NSComponent comp = (NSComponent) o;
            componentsByName.put(comp.name, comp);
            comp.setId((Integer) ids.get(comp.name));
            pinNo = (Integer) pinNos.get(comp.name);
            if (pinNo != null)
                comp.setPinNo(pinNo);
        }

        Vector v = new Vector();
        // Pins are looked up by name after the loop above, so every Term, chip and display is
        // already present; a name that matched no component leaves a null slot in the array.
        for (Object o : inPins.keySet()) {
            v.add((Term) componentsByName.get((String) o));
        }
        inputs = (Term[]) v.toArray(new Term[0]);
        v.removeAllElements();
        for (Object o : outPins.keySet()) {
            v.add((Term) componentsByName.get((String) o));
        }
        outputs = (Term[]) v.toArray(new Term[0]);

        Context.exit();
    }

    // Builds the nested simulators held in 'chips' and adds them to the
    // components.
    private void doSimulators() {
        // A string value is passed straight to Generator.newObjectInstance. A map uses its base
        // entry when present, and otherwise the map itself. Any exception while building one chip
        // is sent to Context.reportError, and the loop moves on to the next chip.
        for (Object o : chips.keySet()) {
            String name = (String) o;
            Object jsobj = chips.get(name);
            if (jsobj instanceof String) {
                try {
                    Simulator simulator = (Simulator) Generator
                            .newObjectInstance(name, jsobj, parent.project);
                    components.add(simulator);
                } catch (Exception e) {
                    Context.reportError(e.getMessage());
                    continue;
                }
            } else if (jsobj instanceof Map) {
                try {
                    Map mapChip = (Map) jsobj;
                    String base = (String) Context.jsToJava(mapChip.get("base"),
                            String.class);
                    Simulator sim = (Simulator) Generator.newObjectInstance(
                            name, (base == null) ? jsobj : base, parent.project);
                    Map pinMap = (Map) mapChip.get("inputs");
                    // Wires the nested simulator's pins from the chip's inputs map before it joins
                    // the component list.
                    if (pinMap != null)
                        sim.pinUp(pinMap);
                    components.add(sim);
                    String specifies = (String) Context.jsToJava(mapChip
                            .get("specifies"), String.class);
                    // A ClockedChip reads a four-element clock array [frequency, duty, phase,
                    // units]; soft defaults to false, and the simulator is treated as a Capsule to
                    // receive these settings.
                    if (specifies.equalsIgnoreCase("ClockedChip")) {
                        Boolean soft = (Boolean) Context.jsToJava(mapChip
                                .get("soft"), Boolean.class);
                        if (soft == null)
                            soft = false;
                        Double freq, duty, phase;
                        String units;
                        NativeArray clock = (NativeArray) mapChip.get("clock");
                        Object[] args = clock.toArray();
                        freq = (Double) Context.jsToJava(args[0], Double.class);
                        duty = (Double) Context.jsToJava(args[1], Double.class);
                        phase = (Double) Context.jsToJava(args[2], Double.class);
                        units = (String) Context
                                .jsToJava(args[3], String.class);
                        ((Capsule) sim).setClocked(freq, duty, phase, units,
                                soft);
                    }
                } catch (Exception e) {
                    Context.reportError(e.getMessage());
                    continue;
                }
            }
        }
    }

    @Override
    public String getClassName() {
        return "CapsuleMaker";
    }

    private Map params = null;

    private Map properties = null;

    private Map methods = null;

    public Object source;

    final SimGen parent;
}
