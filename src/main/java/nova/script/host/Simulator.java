/*
 * Hosts a simulation component inside a Rhino JavaScript engine and gives each instance
 * script-callable primitives. A static block compiles every primitive body into a shared factory
 * function. The set*Properties methods call these factories with a target simulator as this, and
 * the closures they return capture that target plus an agent, a row and a column. bindPrimop then
 * binds each closure under a name on this object, its engine and its scope. Displays and controls
 * are kept in name maps, with controls also published as script globals, while subclasses supply
 * stepping and reset through the abstract methods.
 */
package nova.script.host;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import nova.common.RhsIndex;
import nova.common.ValueQuery;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.util.NSUtil;
import nova.script.util.PinnedValueProvider;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

/**
 * Subclasses implement the stepping, reset and dynamics hooks; this class wires displays, controls
 * and script primitives around them.
 */
public abstract class Simulator extends NSComponent
{
	/**
	 * Paired by index with PRIMOP_BODIES: entry i names the closure built from body i. Both arrays
	 * must keep the same length and order, or the static block binds a name to the wrong body or
	 * runs past the end of the bodies.
	 */
	private static final String[] PRIMOP_NAMES = {
		"CELL",
		"CELLS",
		"CELL_VALUE",
		"RING",
		"WRING",
		"BLOCK",
		"WBLOCK",
		"CREATE",
		"KILL",
		"MOVE",
		"STAY",
		"HEXMOVE",
		"SET_HEADING",
		
		"AGE",
		"AGENT",
		"AGENTS",
		"AGENT_IDS",
		"AGENT_VALUE",
		"MYCELL",
		"MYAGE",
		"MYAGENTS",
		"AGENTS_AT",
		"CELL_COORDS",
		"LOCATION",
		"MYAGENT_COUNT",
		"AGENT_COUNT_TOTAL",
		"AGENT_COUNT_WORLD",
		
		"NODE",
		"NODES",
		"NODE_VALUE",
		"NODE_COUNT",
		"CONNECTIONS_OUT",
		"CONNECTIONS_IN",
		"OUTFLOW",
		"INFLOW",
		"HEXNEIGHBORS",
		"HEXPATH",
		"HEXRING",
		"WRAP",
		"CWRAP",
		"LWRAP",

		"MYNODE",
		"NETMOVE",
		"NODE_NEIGHBORS",
		
		"AGENTRING",
		"AGENTWRING",
		"AGENTBLOCK",
		"AGENTWBLOCK",
		
		"CELLRING",
		"CELLWRING",
		"CELLBLOCK",
		"CELLWBLOCK",
		
		"INBOUNDS",
		"RANDOM_MOVE",
		"WRANDOM_MOVE",
	};
	/**
	 * Each body runs inside a factory whose parameters are agent, myRow and myCol and whose local
	 * that is the factory's this, so a body fills missing arguments from those captured values.
	 * Example: RING built for cell (2, 3) turns RING(1) into that.RING(1, 2, 3, true), and the W
	 * variants pass false instead. Double-underscore helpers are looked up by name only when the
	 * closure runs.
	 */
	private static final String[] PRIMOP_BODIES = {
		"function(row, col){return that.CELL(row, col);}",
		"function(){return that.CELLS();}",
		"function(row, col, key){return that.CELL_VALUE(row, col, arguments[arguments.length-1]);}",
		"function(dist, row, col){return (arguments.length < 3) ? that.RING(dist, myRow, myCol, true) : that.RING(dist, row, col, true);}",
		"function(dist, row, col){return (arguments.length < 3) ? that.RING(dist, myRow, myCol, false) : that.RING(dist, row, col, false);}",
		"function(dist, row, col){return (arguments.length < 3) ? that.BLOCK(dist, myRow, myCol, true) : that.BLOCK(dist, row, col, true);}",
		"function(dist, row, col){return (arguments.length < 3) ? that.BLOCK(dist, myRow, myCol, false) : that.BLOCK(dist, row, col, false);}",
		"function(init, size){return that.CREATE(init, (size == undefined) ? 1 : size);}",
		"function (id){that.KILL(id, agent);}",
		"function (x, y){that.MOVE(x, y, agent);}",
		"function (){that.STAY(agent);}",
		"function (dist, dir){that.HEXMOVE(dist, dir, agent);}",
		"function (theta){that.SET_HEADING(theta, agent);}",
		
		"function (id){return (id == undefined) ? that.AGE(agent) : that.AGE(id);}",
		"function (id){return that.AGENT(id);}",
		"function (){return that.AGENTS;}",
		"function (){return that.AGENT_IDS;}",
		"function (id, key){return that.AGENT_VALUE(id, key);}",
		"function (id){return (id == null) ? that.MYCELL(agent) : that.MYCELL(id);}",
		"function () {return that.AGE(agent);}",
		"function (){return that.AGENTS_AT(myRow, myCol);}",
		"function(row, col){return that.AGENTS_AT(row, col);}",
		"function (id){return (id == undefined) ? that.CELL_COORDS(agent) : that.CELL_COORDS(id);}",
		"function (id){return (id == undefined) ? that.LOCATION(agent) : that.LOCATION(id);}",
		"function (row, col){return (row == undefined || col == undefined) ? that.MYAGENT_COUNT(myRow, myCol) : that.MYAGENT_COUNT(row, col);}",
		"function () {return that.AGENT_COUNT;}",
		"function (row, col){return (row == undefined || col == undefined) ? ((typeof that.AGENT_COUNT == 'function') ? that.AGENT_COUNT() : that.AGENT_COUNT) : that.MYAGENT_COUNT(row, col);}",
		
		"function(id){return that.NODE(id);}",
		"function(){return that.NODES;}",
		"function(id, key){return that.NODE_VALUE(id, key);}",
		"function(){return that.NODE_COUNT;}",
		"function(id){return (id == undefined) ? that.CONNECTIONS_OUT(agent) : that.CONNECTIONS_OUT(id);}",
		"function(id){return (id == undefined) ? that.CONNECTIONS_IN(agent) : that.CONNECTIONS_IN(id);}",
		"function(id){return (id == undefined) ? that.OUTFLOW(agent) : that.OUTFLOW(id);}",
		"function(id){return (id == undefined) ? that.INFLOW(agent) : that.INFLOW(id);}",
		"function(d){return that.HEXNEIGHBORS(myRow, myCol, d);}",
		"function(dir, d){return that.HEXPATH(myRow, myCol, dir, d);}",
		"function(d){return that.HEXRING(myRow, myCol, d);}",
		"function(row, col){return that.WRAP(row, col);}",
		"function(row, col){return that.CWRAP(row, col);}",
		"function(x, y){return that.LWRAP(x, y);}",

		"function (id){return (id == null) ? that.MYNODE(agent) : that.MYNODE(id);}",
		"function (nodeId){that.NETMOVE(nodeId, agent);}",
		"function (id){return (id == null) ? that.NODE_NEIGHBORS(agent) : that.NODE_NEIGHBORS(id);}",

		"function(n, sort){return __AGENTRING__(n, that, agent, sort);}",
		"function(n, sort){return __AGENTWRING__(n, that, agent, sort);}",
		"function(n, sort){return __AGENTBLOCK__(n, that, agent, sort);}",
		"function(n, sort){return __AGENTWBLOCK__(n, that, agent, sort);}",

		"function(n, sort){return __CELLRING__(n, that, myRow, myCol);}",
		"function(n, sort){return __CELLWRING__(n, that, myRow, myCol);}",
		"function(n, sort){return __CELLBLOCK__(n, that, myRow, myCol);}",
		"function(n, sort){return __CELLWBLOCK__(n, that, myRow, myCol);}",

		"function(x, y){return that.INBOUNDS(x, y);}",
		"function(){return __RANDOM_MOVE__((arguments.length == 0) ? that.LOCATION(agent) : (arguments.length == 1) ? arguments[0] : new Object({x:arguments[0], y:arguments[1]}), that);}",
		"function(){return __WRANDOM_MOVE__((arguments.length == 0) ? that.LOCATION(agent) : (arguments.length == 1) ? arguments[0] : new Object({x:arguments[0], y:arguments[1]}), that);}",
	};

	/**
	 * Paired by index with RNG_BODIES and compiled into rngPrimops the same way as the primitives.
	 */
	static final String[] RNG_NAMES = {
		"UNIFORM",
		"UNIFORM_SEED",
		"NORMAL",
		"NORMAL_SEED",
		"BINOMIAL",
		"BINOMIAL_SEED",
	};
	/**
	 * Each body forwards to that.clock and passes the target itself as the first argument; these
	 * factories take no parameters, so only that is captured.
	 */
	static final String[] RNG_BODIES = {
		"function(lo, hi){return that.clock.uniform(that, lo, hi);}",
		"function(lo, hi, seed){return that.clock.uniform_seed(that, lo, hi, seed);}",
		"function(lo, hi){return that.clock.normal(that, lo, hi);}",
		"function(lo, hi, seed){return that.clock.normal_seed(that, lo, hi, seed);}",
		"function(lo, hi){return that.clock.binomial(that, lo, hi);}",
		"function(lo, hi, seed){return that.clock.binomial_seed(that, lo, hi, seed);}",
	};

	/**
	 * Shared by all instances and filled once in the static block: primitive name to compiled
	 * factory, read back with a NativeFunction cast by the set*Properties methods.
	 */
	protected static HashMap  primops    = new HashMap(); //name -> objects
	protected static HashMap  rngPrimops = new HashMap(); //name -> objects
	/**
	 * Holds the three trait strings added in the static block.
	 */
	protected static HashSet  modelTraits  = new HashSet();
	/**
	 * Function that returns 0 for any call; doBogus installs it under each name in PRIMOP_NAMES.
	 */
	protected static NativeFunction bogusPrimop = (NativeFunction)Context.getCurrentContext().compileFunction(Engine.sharedScope, "function(){return 0;}", "<Primop>", 1, null);
	protected SimGen gen = null;
	public  NSScope scope;
	/**
	 * Display names map to displays; displayArray is a sorted snapshot that only addDisplays
	 * rebuilds.
	 */
	protected Map displayMap = new HashMap();
	protected Display[] displayArray = (Display[])displayMap.values().toArray(new Display[0]);
	protected Map controlMap = new HashMap();
	/**
	 * HashMap.values() is a view backed by the map, so this collection follows later puts and
	 * removes on controlMap.
	 */
	protected Collection controlValues = controlMap.values();
	protected boolean started = false;
	public  NSScope globalScope;
	/**
	 * Cell coordinates set by setMatrixProperties and read by setWorldCellProperties and myAgents;
	 * null until set.
	 */
	public  Integer myRow;
	public  Integer myCol;
	/**
	 * Bound as myId and captured by closures at bind time, so each must be set before the
	 * set*Properties call that reads it.
	 */
	public  Integer agentId;
	public  Integer nodeId;
	protected SimWorld world = null;
	protected NetWorld netWorld = null;
	protected NSConsole console = null;
	/**
	 * Shared empty argument list: factories called with it leave agent, myRow and myCol undefined,
	 * which suits bodies that never read them.
	 */
	protected Object[] noArgs = new Object[0]; 

	/**
	 * Compiles each body once, wrapped as "function NAME(agent, myRow, myCol){var that = this;
	 * return BODY}". Calling such a factory returns the inner function with its captured values,
	 * and Context.enter/exit bracket the compilation on this thread.
	 */
	static 
	{
		Context cx = Context.enter();
		for (int i = 0; i < PRIMOP_NAMES.length; i++)
		{
			String temp = String.format("function %s(agent, myRow, myCol){var that = this; return %s}", PRIMOP_NAMES[i], PRIMOP_BODIES[i]);
			NativeFunction function = (NativeFunction)cx.compileFunction(Engine.sharedScope, temp, "<Primop>", 1, null);
			primops.put(PRIMOP_NAMES[i], function);
		}
		for (int i = 0; i < RNG_NAMES.length; i++)
		{
			String temp = String.format("function %s() {var that = this; return %s}", RNG_NAMES[i], RNG_BODIES[i]);
			NativeFunction function = (NativeFunction)cx.compileFunction(Engine.sharedScope, temp, "<Primop>", 1, null);
			rngPrimops.put(RNG_NAMES[i], function);
		}
		Context.exit();
		
		modelTraits.add("nonnegative");
		modelTraits.add("uniflow");
		modelTraits.add("clocked");
	}

	public Simulator()
    {
    	super();
    }
    
    public Simulator(String name)
    {
    	this(name, null, null);
    }
    
    /**
     * The Engine is built around this instance, and undefToNull stores a gen passed in as script
     * undefined as null.
     */
    public Simulator(String name, SimGen gen, NSConsole console)
    {
        super(name);
        this.console = console;
        setEngine(new Engine(this));
		this.gen = (SimGen)NSUtil.undefToNull(gen);
    }
    

    /**
     * Reads gen, which the one-argument constructor leaves null, so this needs an instance built
     * with a SimGen.
     */
    public String getScenario()
    {
    	return gen.sourceName;
    }

    public String getModelName()
    {
    	return gen.name;
    }

    /**
     * Both overloads drop rhsIndex and forward to the three-argument abstract form.
     */
    public void pushDynamics(Vector args, String op, String value, RhsIndex rhsIndex)
    {
    	pushDynamics(args, op, value);
    }

    public void pushDynamics(Vector args, String op, String value, Integer rhsIndex)
    {
    	pushDynamics(args, op, value);
    }

    public abstract void initialize(Map inits);
    public abstract void iterate();
    public abstract void postProcess();
    public abstract void reset1(Clock clock, NSScope globalScope);
    public abstract void reset2();
    public abstract void pushDynamics(Vector args, String op, String value);
    public abstract NSComponent getComponent(Vector componentPath);
    public abstract int getInPinSize();
    public abstract int getOutPinSize();
    public abstract void doAllInteractive();
    public abstract boolean contains(String component);
    
    /**
     * Default lifecycle hooks do nothing; subclasses override them as needed.
     */
    public void collectOut()
    {
    	// default -- no action
    }
    
    public void cleanup()
    {
    	// default -- no action
    }
    
    public void terminate()
    {
    	// default -- no action
    }
    
	/**
	 * Each entry with a non-null value becomes an "exp" dynamic on a one-element path holding the
	 * name, with the value's toString as the expression. Example: {"rate": 0.5} pushes args
	 * ["rate"], op "exp", value "0.5". Entries with null values are skipped and keep their earlier
	 * dynamics.
	 */
	public void pinUp(Map pinMap)
	{
		Iterator i = pinMap.keySet().iterator();
		while (i.hasNext())
		{
			String name = (String)i.next();
			Object value = pinMap.get(name);
			if (value != null)
			{
				Vector args = new Vector();
				args.add(name);
				pushDynamics(args, "exp", value.toString());
			}
		}
	}
	

	/**
	 * One strobe is one call to iterate.
	 */
	public void strobe()
	{
		iterate();
	}
	
	/**
	 * Later keys replace earlier ones. Arrays.sort needs the displays to be mutually Comparable or
	 * it throws ClassCastException, and scope must be non-null for the loop below.
	 */
	public void addDisplays(Map disps)
	{
		displayMap.putAll(disps);
		displayArray = (Display[])displayMap.values().toArray(new Display[0]);
		Arrays.sort(displayArray);
		// Writes every current control into scope as a global; the displays themselves are not put
		// there.
		Iterator i = controlMap.keySet().iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();
			scope.putGlobal(key, controlMap.get(key));	
		}
	}

	/**
	 * putAll overwrites any control of the same name, then every control, old and new, is written
	 * to scope again.
	 */
	public void addControls(Map cons)
	{
		controlMap.putAll(cons);
		controlValues = controlMap.values();
		Iterator i = controlMap.keySet().iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();
			scope.putGlobal(key, controlMap.get(key));	
		}
	}
	
	/**
	 * A single put: displayArray is not rebuilt and scope is not touched, so the sorted array
	 * reflects this display only after the next addDisplays.
	 */
	public void addDisplay(String key, Display disp)
	{
		displayMap.put(key, disp);
	}
	
	public Object removeDisplay(String key)
	{
		return displayMap.remove(key);
	}
	
	public Display getDisplay(String key)
	{
		return (Display)displayMap.get(key);
	}

	/**
	 * Builds a fresh script array in scope from the map values, in HashMap order rather than the
	 * sorted displayArray order.
	 */
	public Object getDisplays()
	{
		return NSUtil.javaToJSArray(scope, displayMap.values().toArray(new Display[0]));
	}

	/**
	 * Not published to scope until a later addControls republishes all controls.
	 */
	public void addControl(String key, Control cont)
	{
		controlMap.put(key, cont);
	}
	
	public Control removeControl(String key)
	{
		return (Control)controlMap.remove(key);
	}
	
	public Control getControl(String key)
	{
		return (Control)controlMap.get(key);
	}

	public Object getControls()
	{
		return NSUtil.javaToJSArray(scope, controlMap.values().toArray(new Control[0]));
	}

	public boolean containsVisibleCapsule()
	{
		return contains(getVisibleCapsule());
	}

	/**
	 * A NullPointerException anywhere in the chain, for example a null console or project, yields
	 * the empty string.
	 */
	public String getVisibleCapsule()
	{
		try
		{
			return getConsole().getProject().getVisibleCapsuleName();
		}
		catch (NullPointerException e)
		{
			return "";
		}
	}

	/**
	 * simulator is inherited; only a CellMatrix answers, and it is asked for the agents at this
	 * instance's myRow and myCol. Any other simulator, or none, gives null.
	 */
	public Object myAgents()
	{
		if ((simulator != null) && (simulator instanceof CellMatrix))
		{
			return ((CellMatrix)simulator).myAgent(myRow, myCol);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same check as myAgents, but it returns the CellMatrix's scope form for this cell.
	 */
	public Object MyAgents()
	{
		if ((simulator != null) && (simulator instanceof CellMatrix))
		{
			return ((CellMatrix)simulator).myAgentScope(myRow, myCol);
		}
		else
		{
			return null;
		}
	}

	protected void doPrimops()
	{
		// noop: override if needed
	}
	
	/**
	 * Binding in three places lets scripts find the name on the object, through the engine or in
	 * scope; while scope is still null, only the first two are set.
	 */
	protected void bindPrimop(String name, Object value)
	{
		ScriptableObject.putProperty(this, name, value);
		engine.put(name, value);
		if (scope != null) scope.put(name, value);
	}
	
	/**
	 * Factories run with sim as this, so the closures call back into sim. rcArgs leaves agent null
	 * and captures newRow and newCol, so for a cell at (2, 3), BLOCK(1) becomes sim.BLOCK(1, 2, 3,
	 * true).
	 */
	public void setMatrixProperties(Simulator sim, Object coords, int rows, int cols, int newRow, int newCol)
	{
		Context cx = Context.enter();
		Object[] rcArgs = new Object[3];
		rcArgs[0] = null;
		rcArgs[1] = newRow;
		rcArgs[2] = newCol;
		bindPrimop("super", sim);
		bindPrimop("coords", coords);
		bindPrimop("rows",   rows);
		bindPrimop("cols",   cols);
		bindPrimop("CELL",        ((NativeFunction)primops.get("CELL")).call(cx, sim, sim, noArgs));
		bindPrimop("CELLS",       ((NativeFunction)primops.get("CELLS")).call(cx, sim, sim, noArgs));
		bindPrimop("CELL_VALUE",  ((NativeFunction)primops.get("CELL_VALUE")).call(cx, sim, sim, noArgs));

		bindPrimop("RING",        ((NativeFunction)primops.get("RING")).call(cx, sim, sim, rcArgs));
		bindPrimop("WRING",       ((NativeFunction)primops.get("WRING")).call(cx, sim, sim, rcArgs));
		bindPrimop("BLOCK",       ((NativeFunction)primops.get("BLOCK")).call(cx, sim, sim, rcArgs));
		bindPrimop("WBLOCK",      ((NativeFunction)primops.get("WBLOCK")).call(cx, sim, sim, rcArgs));
		
		bindPrimop("HEXNEIGHBORS", ((NativeFunction)primops.get("HEXNEIGHBORS")).call(cx, sim, sim, rcArgs));
		// HEXBLOCK is a second closure from the HEXNEIGHBORS factory, so both names do the same
		// thing.
		bindPrimop("HEXBLOCK",     ((NativeFunction)primops.get("HEXNEIGHBORS")).call(cx, sim, sim, rcArgs));
		bindPrimop("HEXRING",      ((NativeFunction)primops.get("HEXRING")).call(cx, sim, sim, rcArgs));
		bindPrimop("WRAP",      ((NativeFunction)primops.get("WRAP")).call(cx, sim, sim, noArgs));
		bindPrimop("HEXPATH",     ((NativeFunction)primops.get("HEXPATH")).call(cx, sim, sim, rcArgs));

		// These bodies ignore their sort argument and pass n, sim and the captured row and column
		// to the global helpers.
		bindPrimop("CELLRING", ((NativeFunction)primops.get("CELLRING")).call(cx, sim, sim, rcArgs));
		bindPrimop("CELLWRING", ((NativeFunction)primops.get("CELLWRING")).call(cx, sim, sim, rcArgs));
		bindPrimop("CELLBLOCK", ((NativeFunction)primops.get("CELLBLOCK")).call(cx, sim, sim, rcArgs));
		bindPrimop("CELLWBLOCK", ((NativeFunction)primops.get("CELLWBLOCK")).call(cx, sim, sim, rcArgs));

		// Stored after binding, because the closures already hold newRow and newCol through
		// rcArgs; the fields serve setWorldCellProperties and myAgents.
		myRow = newRow;
		myCol = newCol;
		Context.exit();
	}
	
	/**
	 * nodeId fills the agent parameter, so node primitives called without an id default to this
	 * node: CONNECTIONS_OUT() becomes sim.CONNECTIONS_OUT(nodeId). The value is captured at this
	 * call, and count is read once here from jsGet_NODE_COUNT.
	 */
	public void setNodeNetworkProperties(NodeNetwork sim, Map nodeMap)
	{
		Context cx = Context.enter();
		Object[] args = new Object[1];
		args[0] = nodeId;
		bindPrimop("super", sim);
		bindPrimop("myId", nodeId);
		bindPrimop("count",   sim.jsGet_NODE_COUNT());
		bindPrimop("NODE",        ((NativeFunction)primops.get("NODE")).call(cx, sim, sim, args));
		bindPrimop("NODES",       ((NativeFunction)primops.get("NODES")).call(cx, sim, sim, args));
		bindPrimop("NODE_COUNT",  ((NativeFunction)primops.get("NODE_COUNT")).call(cx, sim, sim, args));
		bindPrimop("NODE_VALUE",  ((NativeFunction)primops.get("NODE_VALUE")).call(cx, sim, sim, args));
		bindPrimop("CONNECTIONS_OUT",  ((NativeFunction)primops.get("CONNECTIONS_OUT")).call(cx, sim, sim, args));
		bindPrimop("CONNECTIONS_IN",   ((NativeFunction)primops.get("CONNECTIONS_IN")).call(cx, sim, sim, args));
		bindPrimop("OUTFLOW",     ((NativeFunction)primops.get("OUTFLOW")).call(cx, sim, sim, args));
		bindPrimop("INFLOW",      ((NativeFunction)primops.get("INFLOW")).call(cx, sim, sim, args));
		Context.exit();
	}
	
	/**
	 * birth is the clock time at bind, or 0.0 without a clock. args makes this simulator the
	 * agent: KILL(7) becomes sim.KILL(7, this), MOVE(x, y) becomes sim.MOVE(x, y, this), and AGE()
	 * becomes sim.AGE(this).
	 */
	public void setAgentProperties(AgentVector sim, Map agentMap)
	{
		Double birth = (clock == null) ? 0.0 : clock.time.doubleValue();
		int rows = sim.rows;
		int cols = sim.cols;
		Context cx = Context.enter();
		Object[] args = new Object[1];
		args[0] = this;
		bindPrimop("super",     sim);
		bindPrimop("myId",      agentId);
		bindPrimop("birth",     birth);
		bindPrimop("rows",      rows);
		bindPrimop("cols",      cols);
		bindPrimop("AGE",      ((NativeFunction)primops.get("AGE")).call(cx, sim, sim, args));
		bindPrimop("MYAGE",      ((NativeFunction)primops.get("MYAGE")).call(cx, sim, sim, args));
		bindPrimop("CREATE",   ((NativeFunction)primops.get("CREATE")).call(cx, sim, sim, noArgs));
		bindPrimop("KILL",     ((NativeFunction)primops.get("KILL")).call(cx, sim, sim, args));
		bindPrimop("MOVE",     ((NativeFunction)primops.get("MOVE")).call(cx, sim, sim, args));
		bindPrimop("STAY",     ((NativeFunction)primops.get("STAY")).call(cx, sim, sim, args));
		// WRAP is bound to the CWRAP closure, so inside an agent WRAP behaves as CWRAP.
		bindPrimop("WRAP",     ((NativeFunction)primops.get("CWRAP")).call(cx, sim, sim, args));
		bindPrimop("CWRAP",    ((NativeFunction)primops.get("CWRAP")).call(cx, sim, sim, args));
		bindPrimop("LWRAP",    ((NativeFunction)primops.get("LWRAP")).call(cx, sim, sim, args));
		bindPrimop("HEXMOVE",  ((NativeFunction)primops.get("HEXMOVE")).call(cx, sim, sim, args));
		bindPrimop("SET_HEADING", ((NativeFunction)primops.get("SET_HEADING")).call(cx, sim, sim, args));
		bindPrimop("AGENT",       ((NativeFunction)primops.get("AGENT")).call(cx, sim, sim, args));
		bindPrimop("AGENTS",      ((NativeFunction)primops.get("AGENTS")).call(cx, sim, sim, args));
		bindPrimop("AGENT_IDS",   ((NativeFunction)primops.get("AGENT_IDS")).call(cx, sim, sim, args));
		// The name AGENT_COUNT gets the AGENT_COUNT_TOTAL closure, which returns sim's AGENT_COUNT
		// property.
		bindPrimop("AGENT_COUNT",   ((NativeFunction)primops.get("AGENT_COUNT_TOTAL")).call(cx, sim, sim, args));
		bindPrimop("AGENT_VALUE", ((NativeFunction)primops.get("AGENT_VALUE")).call(cx, sim, sim, args));
		bindPrimop("AGENTS_AT",   ((NativeFunction)primops.get("AGENTS_AT")).call(cx, sim, sim, args));
		bindPrimop("CELL_COORDS", ((NativeFunction)primops.get("CELL_COORDS")).call(cx, sim, sim, args));
		bindPrimop("LOCATION", ((NativeFunction)primops.get("LOCATION")).call(cx, sim, sim, args));
		bindPrimop("INBOUNDS",   ((NativeFunction)primops.get("INBOUNDS")).call(cx, sim, sim, args));
		bindPrimop("RANDOM_MOVE",   ((NativeFunction)primops.get("RANDOM_MOVE")).call(cx, sim, sim, args));
		bindPrimop("WRANDOM_MOVE",   ((NativeFunction)primops.get("WRANDOM_MOVE")).call(cx, sim, sim, args));
		Context.exit();
	}
	
	/**
	 * Dimensions come from sim.cells, and the cell primitives run with sim.cells as this.
	 * AGENT_COUNT_AT() returns the world's AGENT_COUNT, called first if it is a function, while
	 * AGENT_COUNT_AT(r, c) becomes sim.MYAGENT_COUNT(r, c).
	 */
	public void setWorldAgentProperties(SimWorld sim)
	{
		int rows = sim.cells.rowCount;
		int cols = sim.cells.colCount;
		Context cx = Context.enter();
		Object[] args = new Object[1];
		args[0] = this;
		bindPrimop("supersuper",  sim);
		bindPrimop("SuperSuper",  sim.scope);
		bindPrimop("rows",      rows);
		bindPrimop("cols",      cols);
		bindPrimop("AGENT_COUNT_AT",  ((NativeFunction)primops.get("AGENT_COUNT_WORLD")).call(cx, sim, sim, args));
		bindPrimop("MYCELL",  ((NativeFunction)primops.get("MYCELL")).call(cx, sim, sim, args));
		bindPrimop("CELL",    ((NativeFunction)primops.get("CELL")).call(cx, sim.cells, sim.cells, noArgs));
		bindPrimop("CELLS",   ((NativeFunction)primops.get("CELLS")).call(cx, sim.cells, sim.cells, noArgs));
		bindPrimop("CELL_VALUE", ((NativeFunction)primops.get("CELL_VALUE")).call(cx, sim.cells, sim.cells, noArgs));

		// Each passes n, the world, this agent and sort to a global helper resolved when the
		// closure runs.
		bindPrimop("AGENTRING",   ((NativeFunction)primops.get("AGENTRING")).call(cx, sim, sim, args));
		bindPrimop("AGENTWRING",  ((NativeFunction)primops.get("AGENTWRING")).call(cx, sim, sim, args));
		bindPrimop("AGENTBLOCK",  ((NativeFunction)primops.get("AGENTBLOCK")).call(cx, sim, sim, args));
		bindPrimop("AGENTWBLOCK", ((NativeFunction)primops.get("AGENTWBLOCK")).call(cx, sim, sim, args));
		world = sim;
		Context.exit();
	}
	
	/**
	 * MYAGENTS and MYAGENT_COUNT capture the current myRow and myCol, so setMatrixProperties must
	 * already have run for this cell or null is captured. The agent primitives run with sim.agents
	 * as this.
	 */
	public void setWorldCellProperties(SimWorld sim)
	{
		Context cx = Context.enter();
		Object[] args = new Object[1];
		args[0] = this;
		bindPrimop("myId", agentId);
		bindPrimop("supersuper",  sim);
		bindPrimop("SuperSuper",  sim.scope);
		bindPrimop("MYAGENTS",    ((NativeFunction)primops.get("MYAGENTS")).call(cx, sim, sim, new Object[] {null, myRow, myCol}));
		bindPrimop("MYAGENT_COUNT", ((NativeFunction)primops.get("MYAGENT_COUNT")).call(cx, sim, sim, new Object[] {null, myRow, myCol}));
		bindPrimop("AGENT",       ((NativeFunction)primops.get("AGENT")).call(cx, sim.agents, sim.agents, args));
		bindPrimop("AGENTS",      ((NativeFunction)primops.get("AGENTS")).call(cx, sim.agents, sim.agents, args));
		bindPrimop("AGENT_IDS",   ((NativeFunction)primops.get("AGENT_IDS")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENT_COUNT", ((NativeFunction)primops.get("AGENT_COUNT_TOTAL")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENT_VALUE", ((NativeFunction)primops.get("AGENT_VALUE")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENTS_AT",   ((NativeFunction)primops.get("AGENTS_AT")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("CREATE",      ((NativeFunction)primops.get("CREATE")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("KILL",        ((NativeFunction)primops.get("KILL")).call(cx, sim.agents, sim.agents, noArgs));
		world = sim;
		Context.exit();
	}
		
	/**
	 * NETMOVE runs with sim.agents as this and this instance as agent, so NETMOVE(5) becomes
	 * agents.NETMOVE(5, this). MYNODE() becomes sim.MYNODE(this), and the node primitives run with
	 * sim.nodes as this.
	 */
	public void setNetAgentProperties(NetWorld sim)
	{
		int nodeCount = sim.nodeCount;
		Context cx = Context.enter();
		Object[] args = new Object[1];
		args[0] = this;
		bindPrimop("supersuper",  sim);
		bindPrimop("SuperSuper",  sim.scope);
		bindPrimop("nodeCount",    nodeCount);
		bindPrimop("AGENT_COUNT_AT",  ((NativeFunction)primops.get("AGENT_COUNT_WORLD")).call(cx, sim, sim, args));
		bindPrimop("MYNODE",      ((NativeFunction)primops.get("MYNODE")).call(cx, sim, sim, args));
		bindPrimop("NODE",        ((NativeFunction)primops.get("NODE")).call(cx, sim.nodes, sim.nodes, noArgs));
		bindPrimop("NODES",       ((NativeFunction)primops.get("NODES")).call(cx, sim.nodes, sim.nodes, noArgs));
		bindPrimop("NODE_VALUE",  ((NativeFunction)primops.get("NODE_VALUE")).call(cx, sim.nodes, sim.nodes, noArgs));
		bindPrimop("NETMOVE",      ((NativeFunction)primops.get("NETMOVE")).call(cx, sim.agents, sim.agents, args));
		bindPrimop("NODE_NEIGHBORS",  ((NativeFunction)primops.get("NODE_NEIGHBORS")).call(cx, sim, sim, args));
		netWorld = sim;
		Context.exit();
	}
	
	/**
	 * The two world bindings come before Context.enter, since bindPrimop does not need it.
	 */
	public void setNetNodeProperties(NetWorld sim)
	{
		bindPrimop("supersuper",  sim);
		bindPrimop("SuperSuper",  sim.scope);
		Context cx = Context.enter();
		// The node id goes into the myRow slot, so MYAGENTS() becomes sim.AGENTS_AT(nodeId,
		// undefined). MYAGENT_COUNT() sees an undefined column and calls sim.MYAGENT_COUNT(nodeId,
		// undefined).
		Object[] args = new Object[2];
		args[0] = null;
		args[1] = nodeId;
		bindPrimop("MYAGENTS",    ((NativeFunction)primops.get("MYAGENTS")).call(cx, sim, sim, args));
		bindPrimop("MYAGENT_COUNT",    ((NativeFunction)primops.get("MYAGENT_COUNT")).call(cx, sim, sim, args));
		bindPrimop("AGENT",       ((NativeFunction)primops.get("AGENT")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENTS",      ((NativeFunction)primops.get("AGENTS")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENT_IDS",   ((NativeFunction)primops.get("AGENT_IDS")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENT_COUNT", ((NativeFunction)primops.get("AGENT_COUNT_TOTAL")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENT_VALUE", ((NativeFunction)primops.get("AGENT_VALUE")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("AGENTS_AT",   ((NativeFunction)primops.get("AGENTS_AT")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("CREATE",      ((NativeFunction)primops.get("CREATE")).call(cx, sim.agents, sim.agents, noArgs));
		bindPrimop("KILL",        ((NativeFunction)primops.get("KILL")).call(cx, sim.agents, sim.agents, noArgs));
		netWorld = sim;
		Context.exit();
	}
	
	/**
	 * Sets only properties on this object, not the engine or scope, and only names in
	 * PRIMOP_NAMES. Aliases such as HEXBLOCK, AGENT_COUNT and AGENT_COUNT_AT keep whatever they
	 * held.
	 */
	public void doBogus()
	{
		String[] names = PRIMOP_NAMES;
		for (int i = 0; i < names.length; i++)
		{
			ScriptableObject.putProperty(this, names[i], bogusPrimop);			
		}
	}

	/**
	 * Deletes from this object only; the engine and scope copies that bindPrimop made stay in
	 * place.
	 */
	public void killProps()
	{
		String[] names = PRIMOP_NAMES;
		for (int i = 0; i < names.length; i++)
		{
			delete(names[i]);
		}
		delete("rows");
		delete("cols");
		delete("Super");
		delete("SuperSuper");
		delete("supersuper");
		delete("myId");
		delete("birth");
	}

	public NSScope getScope()
	{
		return scope;
	}

    /**
     * Treats the spec as a one-element component path.
     */
    public NSComponent stringToObject(String objectSpec)
    {
    	Vector coords = new Vector();
    	coords.add(objectSpec);
    	return getComponent(coords);
    }

	public void chipInit() {}
	
	/**
	 * The checks run in order and the first match wins; any class that matches none of the five is
	 * reported as SIMWORLD.
	 */
	public SimType getSimType()
	{
		if (this instanceof Capsule)
			return SimType.CAPSULE;
		else if (this instanceof CellMatrix)
			return SimType.CELLMATRIX;
		else if (this instanceof NodeNetwork)
			return SimType.NODENETWORK;
		else if (this instanceof AgentVector)
			return SimType.AGENTVECTOR;
		else if (this instanceof NetWorld)
			return SimType.NETWORLD;
		else
			return SimType.SIMWORLD;
	}

	public void clearDisplays(Clock clock)
	{
		// default -- no action
	}
	
	public NSConsole getConsole()
	{
		return console;
	}
	
	public Clock getClock()
	{
		return clock;
	}

	public enum SimType { CAPSULE, CELLMATRIX, NODENETWORK, AGENTVECTOR, SIMWORLD, NETWORLD }

	public enum ResetType { SOFT, HARD, SUPERHARD }

	/**
	 * Reads values by pin index or by name at a given time, and lists the recorded changes for a
	 * pin.
	 */
	public interface Aggregate extends PinnedValueProvider
	{
		public Object getValue(Double time, Integer pin, ValueQuery query);
		public Object getValue(Double time, String name, ValueQuery query);
		public Collection getChanges(int pin);
	}

	/**
	 * Cell homes for agents; the methods take the column before the row.
	 */
	public interface AgentHomeCells
	{
		public void moveAgentToCell(AgentWrapper agent, int col, int row);
		public void initAgentInCell(AgentWrapper agent, int col, int row);
		public void removeAgentFromCell(AgentWrapper agent);
		public int getRows();
		public int getCols();
	}

	/**
	 * Node homes for agents, addressed by integer node id.
	 */
	public interface AgentHomeNodes
	{
		public void moveAgentToNode(AgentWrapper agent, int nodeId);
		public void initAgentInNode(AgentWrapper agent, int nodeId);
		public void removeAgentFromNode(AgentWrapper agent);
		public int getNodeCount();
	}
}
