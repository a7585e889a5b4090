/*
 * Turns a scenario into a generator of simulators. It chooses a maker from the scenario's
 * specifies type and delegates newInstance to that maker. A source that is a JavaScript function
 * is handled as enfolded: each sized newInstance call runs the function to get a scenario and
 * caches the maker built for each returned object. SimGen also keeps the three-key code registries
 * filled by callers, gives the capsule maker helpers that build displays and controls, and
 * rewrites method source in staticify so static fields become resettable closure variables.
 */
package nova.script;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import nova.script.host.Control;
import nova.script.host.Display;
import nova.script.host.Project;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

/**
 * Construction information for a simulator, including how to make it, how to
 * display it, and how to edit/modify it.
 * 
 */
public class SimGen extends Generator {

	/**
	 * Names of the per-type buckets in CapsuleMaker and the specifies values it accepts for
	 * components; a component whose type is not listed is dropped.
	 */
	static final String[] COMPONENT_TYPES = { "Stock", "Variable", "Sequence",
			"Flow", "Command", "Term", "CodeChip", "InPin", "OutPin", "Chip",
			"ClockedChip", "Graph", "Table", "Slider", "Spinner", "Plugin",
			"CellMatrix", "AgentVector", "SimWorld", "NodeNetwork", "NetWorld" };

	private static final HashSet reservedNames = new HashSet();
	static {
		reservedNames.add("exp");
		reservedNames.add("prime");
		reservedNames.add("deriv");
		reservedNames.add("next");
		reservedNames.add("initial");
		reservedNames.add("input");
		reservedNames.add("history");
		reservedNames.add("output");
		reservedNames.add("verbose");
	}
	/**
	 * Maps each object returned by the enfolding function to the maker built from it; it exists
	 * only for enfolded sources.
	 */
	private HashMap makerCache;
	/**
	 * Registries keyed by component, simulator and property names, stored in that order by the put
	 * methods below.
	 */
	public SimGen$Map3 compToCode = new SimGen$Map3();
	public SimGen$Map3 compToInitial = new SimGen$Map3();
	public SimGen$Map3 propToCode = new SimGen$Map3();
	public SimGen$Map2 extraMap = new SimGen$Map2();
	public Simulator.SimType simType;
	public Boolean enabled = true;
	public Project project = null;
	public String sourceName;
	public String name;
	private Generator maker = null;
	private NativeFunction function = null;

	public SimGen() {
	}

	/**
	 * Construction from the JavaScript 'source' object provided in rXpr code.
	 * 
	 * @param source
	 *            may be an already-parsed NS structure or a string to be
	 *            eval()'ed.
	 */
	public SimGen(Object source, Project project) {
		this(source, source, project);
	}

	public SimGen(Object source, Object sourceName, Project project) {
		// An undefined source leaves maker and function null, so every newInstance call on this
		// generator returns null.
		if (source == Context.getUndefinedValue())
			return;
		this.project = project;
		if (sourceName instanceof String)
			this.sourceName = (String) sourceName;
		// An enfolded source builds no maker yet; one is made per call in the sized newInstance
		// overloads.
		if (source instanceof NativeFunction) {
			// then it's an 'enfolded' NS
			this.function = (NativeFunction) source;
			this.makerCache = new HashMap();
			return;
		}
		// Normal case - get the structure.
		Map scenario = (Map) NSUtil.toScenario(source, project);
		buildSimulator(scenario, sourceName);
	}

	/**
	 * specifies is upper-cased and matched against SimType, so "cellMatrix" selects CELLMATRIX. A
	 * missing, null or unknown value makes valueOf throw and falls back to CAPSULE. SimType values
	 * without a case below leave maker null.
	 */
	private void buildSimulator(Map scenario, Object sourceName) {
		if (scenario == null)
			return;
		String specifies = (String) scenario.get("specifies");
		this.name = (String) scenario.get("__name__");
		try {
			this.simType = Enum.valueOf(Simulator.SimType.class, specifies
					.toUpperCase());
		} catch (Exception e) {
			this.simType = Simulator.SimType.CAPSULE;
		}
		switch (simType) {

		case CAPSULE:
			maker = new SimGen$CapsuleMaker(this, scenario, sourceName);
			break;

		case CELLMATRIX:
			maker = new SimGen$CellMatrixMaker(this, scenario);
			break;

		case NODENETWORK:
			maker = new SimGen$NodeNetworkMaker(this, scenario);
			break;

		case AGENTVECTOR:
			maker = new SimGen$AgentVectorMaker(this, scenario);
			break;

		case SIMWORLD:
			maker = new SimGen$SimWorldMaker(this, scenario);
			break;

		case NETWORLD:
			maker = new SimGen$NetWorldMaker(this, scenario);
			break;

		default:
			break;
		}
	}

	public Object toSource() {
		return this;
	}

	@Override
	public String getClassName() {
		return "SimGen";
	}

	@Override
	public Simulator newInstance(String name) {
		if (maker == null)
			return null;
		return (Simulator) maker.newInstance(name);
	}

	@Override
	public Simulator newInstance(String name, NativeFunction constructor) {
		if (maker == null)
			return null;
		return (Simulator) maker.newInstance(name, constructor);
	}

	/**
	 * The function is called with the node and agent counts, and the maker is looked up by the
	 * returned object. On a miss, buildSimulator replaces maker and the result is cached. On a
	 * hit, the cached maker becomes the current one. Either way maker keeps whatever the latest
	 * call chose.
	 */
	public Simulator newInstance(String id, int nodecount, int agentcount) {
		if (function == null)
			return newInstance(id);
		Object source = function.call(Context.getCurrentContext(), Engine.scope,
				Engine.scope, new Object[] { nodecount, agentcount });
		Object scenario = NSUtil.toScenario(source, project);
		maker = (Generator) makerCache.get(source);
		if (maker == null) {
			buildSimulator((Map) scenario, source);
			makerCache.put(source, maker);
		}
		return newInstance(id);
	}

	/**
	 * Same as the two-count overload, but the enfolding function receives a single argument.
	 */
	public Simulator newInstance(String id, int arg) {
		if (function == null)
			return newInstance(id);
		Object source = function.call(Context.getCurrentContext(), Engine.scope,
				Engine.scope, new Object[] { arg });
		Object scenario = NSUtil.toScenario(source, project);
		maker = (Generator) makerCache.get(source);
		if (maker == null) {
			buildSimulator((Map) scenario, source);
			makerCache.put(source, maker);
		}
		return newInstance(id);
	}

	/**
	 * tok is a regular expression and the split stops at its first match; for example splitOn("a =
	 * b = c", "=") gives ["a", "b = c"], and input without a match gives a single trimmed piece.
	 */
	public static String[] splitOn(String s, String tok) {
		String[] pieces = s.split(tok, 2);
		int i = 0;
		for (String piece : pieces)
			pieces[i++] = piece.trim();
		return pieces;
	}

	/**
	 * Graphs are built first and plugins second, so a plugin with the same name as a graph
	 * replaces it; definitions whose DisplayGen gives null are left out.
	 */
	final Map doAllDisplays(Map graphs, Map plugins) {
		Map displays = new HashMap();
		if (graphs != null)
			for (Object o : graphs.keySet()) {
				String name = (String) o;
				Map propMap = (Map) graphs.get(name);
				DisplayGen dg = new DisplayGen(name, propMap);
				Display display = dg.newInstance();
				if (display != null)
					displays.put(name, display);
			}
		if (plugins != null)
			for (Object o : plugins.keySet()) {
				String name = (String) o;
				Map propMap = (Map) plugins.get(name);
				DisplayGen dg = new DisplayGen(name, propMap);
				Display display = dg.newInstance();
				if (display != null)
					displays.put(name, display);
			}
		return displays;
	}

	/**
	 * A null sliders map gives an empty map rather than null, so callers can iterate the result
	 * directly.
	 */
	final Map doAllControls(Map sliders) {
		Map controls = new HashMap();
		if (sliders == null)
			return controls;
		for (Object o : sliders.keySet()) {
			String name = (String) o;
			Map propMap = (Map) sliders.get(name);
			ControlGen sg = new ControlGen(name, propMap);
			Control control = sg.newInstance();
			if (control != null)
				controls.put(name, control);
		}
		return controls;
	}

	/*******************************************************************
	 * Code registries. In the parameters below c = component name, s =
	 * simulator name, and p = property or pin name.
	 ******************************************************************/

	public void clearCodeRegs() {
		compToCode.clear();
		compToInitial.clear();
		propToCode.clear();
	}

	/**
	 * The getters pass names in the same component, simulator, property order, so stored and
	 * looked-up keys match even though the parameters list simulator first.
	 */
	public void putCompToCode(String s, String c, String p, Script code) {
		compToCode.put(c, s, p, code);
	}

	public void putCompToInitial(String s, String c, String p, Script code) {
		compToInitial.put(c, s, p, code);
	}

	public void putPropToCode(String s, String c, String p, Object tPrefix) {
		propToCode.put(c, s, p, tPrefix);
	}

	public Script getCompToCode(String s, String c, String p) {
		return (Script) compToCode.get(c, s, p);
	}

	public Script getCompToInitial(String s, String c, String p) {
		return (Script) compToInitial.get(c, s, p);
	}

	public Object getPropToCode(String s, String c, String p) {
		return propToCode.get(c, s, p);
	}

	/**
	 * To avoid name space collision during interpretation, 'staticify' encodes
	 * local properties as parameters to an anonymous closure of the initial
	 * property values. This routine works for properties but I'm also finding
	 * myself adding them to functions.
	 */
	final static String FUNC_HEADER = "(function(%s) {var $doinit$ = true;";
	final static String INIT_FUNC_FORMAT = "var initialize = function(%s) {if ($doinit$) {$doinit$ = false; %s}};";
	final static String ANS_FOOTER_FORMAT = "var $ans$ = %s; $ans$.init = function(){$doinit$ = true;}; return $ans$})()";
	final static String INITIALIZER_FORMAT = "var initializer = function($$obj$$) {if ($doinit$) {$doinit$ = false; %s}};";

	/**
	 * For names [a] and eqn E the result is "(function(a) {var $doinit$ = true; var initialize =
	 * ...; var initializer = ...; var $ans$ = E; $ans$.init = ...; return $ans$})()". The outer
	 * function is called with no arguments, so a starts out undefined until initialize or
	 * initializer assigns it.
	 */
	final String staticify(String eqn, Collection names) {
		StringBuffer buff = new StringBuffer();
		buff.append(String.format(FUNC_HEADER, NSUtil.argsToList(names)));
		Vector params = new Vector();
		StringBuffer initialComputation = new StringBuffer();
		// initialize receives $$a$$-style parameters. A string value is evaluated, a function is
		// called, and any other value is assigned directly.
		for (Object name : names) {
			params.add(String.format("$$%s$$", name));
			initialComputation.append(String.format(
					"%s = (_.isString($$%s$$)) ? eval($$%s$$) : "
							+ "(_.isFunction($$%s$$)) ? ($$%s$$)() : $$%s$$;",
					name, name, name, name, name, name));
		}
		StringBuffer biddable = new StringBuffer();
		// initializer reads the same names from the properties of the object it is given and
		// converts each value by the same rules.
		for (Object name : names) {
			biddable.append(String.format(
					"$$bd$$ = $$obj$$.%s; %s = (_.isString($$bd$$)) ? eval($$bd$$) : "
							+ "(_.isFunction($$bd$$)) ? ($$bd$$)() : $$bd$$;",
					name, name));
		}
		buff.append(String.format(INIT_FUNC_FORMAT, NSUtil
				.argsToList(params), initialComputation.toString()));
		buff.append(String.format(INITIALIZER_FORMAT, biddable.toString()));
		// $doinit$ lets only the first call to initialize or initializer take effect; calling
		// init() on the returned value sets it back to true so the next call applies again.
		buff.append(String.format(ANS_FOOTER_FORMAT, eqn));
		return buff.toString();
	}
}
