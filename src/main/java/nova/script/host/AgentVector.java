/*
 * Maintains a population of agents built from one agent model and exposes it to scripts as an
 * indexable vector with spatial lookups. A reset runs reset1, which clears every index and may
 * resize the population from the count script, and then reset2, which numbers and registers the
 * initial agents. Each step then runs iterate followed by postProcess. Creations and kills
 * requested by scripts are only queued; they take effect in postProcess, deaths before births,
 * after which output changes are collected per out pin. Agents are found by id through agentTable
 * and agentMap, by grid cell through cellScopes and cellAgents, and by network node through
 * nodeScopes and nodeAgents, while wrappers beyond the base population are banked in a bounded
 * Recycler that populateOne draws from.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import nova.common.AggregateType;
import nova.common.OutputChange;
import nova.common.ValueQuery;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.AgentSpotter;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.Model;
import nova.visual.doc.DocumentView;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * <code>AgentVector</code>
 * 
 * Manages a vector of Agents instances. <br />
 * Agents within the vector can be created and killed. <br />
 * 
 * @see nova.script.host.Simulator.AgentHomeCells
 * @see nova.script.host.AgentWrapper
 */

public class AgentVector extends Simulator implements PropertyChangeListener, SimManagers.DisplayManager,
    Simulator.AgentHomeCells, Simulator.Aggregate
{
    /**
     * Starting capacity of the Recycler pool, and the lowest limit it can shrink to.
     */
    public static final Integer DEFAULT_SIZE = 500;
    public static final Double TWO_PI = (2.0 * Math.PI);
    /**
     * Live agents in stepping order. Entries are added only by agentify and removed by
     * processDeaths or by a reset.
     */
    public Vector agentList = new Vector();
    /**
     * Base population built by populate. reset2 turns these into live agents, and later
     * reconfigurations hand them to the recycler.
     */
    public Vector initialAgents = new Vector();
    /**
     * Maps an agent id to that agent's script scope; agentTable holds the wrapper for the same id.
     */
    public HashMap agentMap = new HashMap();
    /**
     * Indexed [row][col]. Each set holds the scopes (cellScopes) or wrappers (cellAgents) of the
     * agents in that cell, and the cell methods below keep both in step.
     */
    public Set[][] cellScopes;
    public Set[][] cellAgents;
    /**
     * Indexed by network node, in parallel with the cell sets, and sized by the row count given to
     * the constructor.
     */
    public Set[] nodeScopes;
    public Set[] nodeAgents;

    /**
     * Live agent count, refreshed after reset2 and after each birth or death pass, so agents
     * queued during the current step are not counted yet.
     */
    private Integer agentCount;
    /**
     * Size of the base population. When an agent whose id is at least this value leaves, its
     * wrapper is offered to the recycler.
     */
    private Integer baseCount;

    Integer rows;
    Integer cols;
    /**
     * Agents made by create wait here, with their ids in birthIds, until processBirths runs;
     * agents marked by kill wait in pendingDeaths, with their ids in deathIds. Only
     * clearBirthsDeaths empties these four.
     */
    private Vector pendingBirths = new Vector();
    private Vector birthIds = new Vector();
    private HashSet pendingDeaths = new HashSet();
    private Vector deathIds = new Vector();
    /**
     * Each entry is {path, hashKey, expression} as recorded by pushDynamics, and rePushDynamics
     * replays it onto agents.
     */
    private Vector pendingDynamics = new Vector();
    public Control control = null;
    /**
     * Compiled Init_Count expression. When set, reset1 evaluates it to choose the population size.
     */
    private Script countScript = null;
    public Hashtable agentTable = new Hashtable();
    private SimGen agentGen;
    public int inPins;
    public int outPins;
    UtilItem proxy;
    
    /**
     * rePushPending lets rePushDynamicsAll run once. reconfigured starts true so that the first
     * reconfig always rebuilds. firstInit keeps the first batch of replaced initial agents out of
     * the recycler.
     */
    private boolean rePushPending = true;
    private boolean reconfigured = true;
    private boolean firstInit = true;

    private boolean discrete;

    /**
     * One entry per agent out pin (outPins - 1 of them): valueTerms maps agent id to its output
     * term, lastValues to the value last reported, and changeLists holds the changes from the
     * latest collect.
     */
    public HashMap[] valueTerms;
    public HashMap[] lastValues;
    public Vector[] changeLists;

    /**
     * Start positions from the count script; agent i reads spotters[i].
     */
    private AgentSpotter[] spotters = null;

    private Recycler recycler = new Recycler(this);
    /**
     * pinIndex maps out term names and "AData" to pin ids. dataIndex maps "Init_Count" to 0 and
     * each term name to its position plus one.
     */
    public HashMap pinIndex = new HashMap();
    public HashMap dataIndex = new HashMap();

    /**
     * Shared by all vectors: one SimGen per hash key, until clear empties it.
     */
    private static HashMap generators = new HashMap();

    /**
     * Script functions looked up from the engine's globals once, when the class is initialized.
     */
    public static NativeFunction newAgentFn =
        (NativeFunction) Engine.evalGlobal("newAgentVector");

    public static NativeFunction outPinValueFn =
        (NativeFunction) Engine.evalGlobal("outPinValueAgent");

    public static NativeFunction agentDataGlobalFn = (NativeFunction) Engine
        .evalGlobal("agentDataGlobal");

    public SimManagers.AgentManager agentManager;

    public static void clear()
    {
        generators.clear();
    }

    public static Double normalize(Double heading)
    {
        // Maps any heading into (-π, π]. The Java remainder keeps the sign of the heading, so a
        // single shift of 2π is enough. For 4.0, 4.0 % 2π stays 4.0, which is above π, giving
        // about -2.283; -4.0 shifts the other way to about 2.283; π itself is kept.
        Double h = heading % TWO_PI;

        if (h > Math.PI)
        {
            h = h - TWO_PI;
        }
        else if (h <= -Math.PI)
        {
            h = h + TWO_PI;
        }

        return h;
    }

    public static AgentVector newAgentVector(String name, Object hashKey)
    {
        // Vectors created with the same key share one cached SimGen until clear is called.
        SimGen gen = (SimGen) generators.get(hashKey);
        if (gen == null)
        {
            gen = new SimGen(hashKey, null);
            generators.put(hashKey, gen);
        }
        return (AgentVector) gen.newInstance(name);
    }

    public AgentVector()
    {
    }

    public AgentVector(String name, SimGen agentGen, Object rows,
        Object cols, Object length, Boolean discrete, SimGen simGen,
        NSConsole console)
    {
        // A null-like console argument falls back to the current console.
        super(name, simGen, NSUtil.nullValue(console) ? NSConsole.currentConsole
            : console);
        // The name "undefined" builds only the Simulator part and skips all of the vector setup
        // below.
        if ("undefined".equals(name)){
            return;
        }
        

        Integer len = null;
        // A Control passed as the length is kept as control and the vector starts with 10 agents;
        // reset1 can resize it later when a count script exists.
        if (length instanceof Control)
        {
            control = (Control) length;
            len = 10;
        }
        else
        {
            len = (Integer) Context.jsToJava(length, Integer.class);
        }

        Integer rws = (Integer) Context.jsToJava(rows, Integer.class);
        Integer cls = (Integer) Context.jsToJava(cols, Integer.class);
        // Every cell and node set is created here and is only cleared afterwards. The node arrays
        // take their size from the row count.
        cellScopes = new HashSet[rws][cls];
        cellAgents = new HashSet[rws][cls];
        nodeScopes = new HashSet[rws];
        nodeAgents = new HashSet[rws];
        for (int r = 0; r<rws; r++){
            nodeScopes[r] = new HashSet();
            nodeAgents[r] = new HashSet();
            for (int c = 0; c<cls; c++){
                cellScopes[r][c] = new HashSet();
                cellAgents[r][c] = new HashSet();
            }
        }

        this.discrete = discrete;
        this.agentGen = agentGen;
        // A length that converts to null yields a single agent.
        if (len == null)
            len = 1;
        baseCount = len;
        agentManager = new LocalManager();

        // init sets the count that populate relies on, and populate must fill pinIndex before
        // initPins binds one script value per pin name.
        init(len, rws, cls);
        scope = NSScope.newNSScope(this.engine);

        populate(agentGen);

        initPins(scope);
        setAgentVectorProperties();
    }

    @Override
    public String getClassName()
    {
        return "AgentVector";
    }

    /**
     * With no spotters, a size of 0 is refused, and after the first rebuild a size equal to
     * baseCount is refused too, because nothing here sets reconfigured back to true. With a base
     * of 10, the first reconfig(10) rebuilds, a later reconfig(10) returns false, and reconfig(12)
     * rebuilds. With spotters, every call rebuilds, including a call with size 0.
     */
    public Boolean reconfig(Integer size)
    {
        if (spotters == null){// if we have initial spotters, we reconfig always
            if (size.equals(0) || (!reconfigured && size.equals(baseCount))) return false;
        }
        
        reconfigured = false; 
        // The rebuilt initialAgents become live only when reset2 runs.
        init(size, rows, cols);
        populate(agentGen);
 
        return true;
    }

    /**
     * Takes col before row, while the arrays are indexed [row][col]. The cell stored on the agent
     * selects the sets it leaves, so it must be current.
     */
    @Override
    public void moveAgentToCell(AgentWrapper agent, int col, int row){
        // remove agent from old cell
        Set oldCellScopes = cellScopes[agent.getCellRow()][agent.getCellCol()];
        Set oldCellAgents = cellAgents[agent.getCellRow()][agent.getCellCol()];
        oldCellScopes.remove(agent.scope);
        oldCellAgents.remove(agent);
        
        // add agent to new cell
        Set newCellScopes = cellScopes[row][col];
        Set newCellAgents = cellAgents[row][col];
        newCellScopes.add(agent.scope);
        newCellAgents.add(agent);
        agent.setCellRow(row);
        agent.setCellCol(col);
    }
    
    /**
     * The node stored on the agent selects the sets it leaves, so it must match where
     * initAgentInNode or an earlier move placed it.
     */
    public void moveAgentToNode(AgentWrapper agent, int newNode){
        // remove agent from old node
        Set oldNodeScopes = nodeScopes[agent.getNode()];
        Set oldNodeAgents = nodeAgents[agent.getNode()];
        oldNodeScopes.remove(agent.scope);
        oldNodeAgents.remove(agent);
        
        // add agent to new node
        Set newNodeScopes = nodeScopes[newNode];
        Set newNodeAgents = nodeAgents[newNode];
        newNodeScopes.add(agent.scope);
        newNodeAgents.add(agent);
        agent.setNode(newNode);

    }

    /**
     * Resets the counts and empties the id, map and node indexes, but not the cell sets, which
     * reset1 clears. Each live agent also loses its indexed property through delete.
     */
    public void init(Integer nAgents, Integer rows, Integer cols)
    {
        this.rows = rows;
        this.cols = cols;
        this.agentCount = nAgents;
        

        baseCount = nAgents;

        for (Iterator i = agentList.iterator(); i.hasNext();)
        {
            AgentWrapper agent = (AgentWrapper) i.next();
            delete(agent.agentId.intValue());
        }

        agentList.clear();
        
        // The first time a populated batch of initial agents is replaced, it is dropped rather
        // than recycled. Every later batch goes to the recycler, which keeps a wrapper only while
        // it is below its size limit.
        if (initialAgents.size() > 0){
           if(firstInit){ 
               firstInit = false;
           }
           else {
               for (Iterator i = initialAgents.iterator(); i.hasNext();){
                  Simulator agent = (Simulator)i.next(); 
                  recycler.push((AgentWrapper)agent);
                  i.remove();
               }
           }
        }
        initialAgents.clear();
        
        agentTable.clear();
        agentMap.clear();
        for (Set s : nodeScopes) s.clear();
        for (Set s : nodeAgents) s.clear();
    }

    @Override
    public boolean reset(Clock clock, NSScope superScope)
    {
        return reset(clock, superScope, ResetType.HARD);
    }

    @Override
    public boolean reset(Clock clock, NSScope superScope, ResetType type)
    {
        // reset1 must come before reset2, because reset2 registers agents in the indexes that
        // reset1 has just emptied. The proxy lookup comes last because it reads the console from
        // the clock that reset1 sets.
        reset1(clock, superScope);
        if (capsule != null) addVisibleCapsuleChangeListener();
        reset2(type);
        findAProxy();
        return true;
    }

    @Override
    public void reset1(Clock clock, NSScope superScope)
    {
        this.clock = clock;
        scope.setClock(clock);
        // Also stores the clock in the engine under the name c$$$$.
        engine.put("c$$$$", clock);
        scope.clear();
        // The cell sets are emptied here because init leaves them untouched.
        for (int r = 0; r<rows; r++){
            for (int c = 0; c<cols; c++){
                cellScopes[r][c].clear();
                cellAgents[r][c].clear();
            }
        }
        scope.putGlobal("rows", rows);
        scope.putGlobal("cols", cols);
        scope.putGlobal("self", this);
        // A new super scope replaces the stored one. Without one, the previously stored global
        // scope is still bound as Super.
        if (superScope != null)
        {
            scope.putGlobal("Super", superScope);
            globalScope = superScope;
        }
        else if (globalScope != null) scope.putGlobal("Super", globalScope);
        clearBirthsDeaths();
        for (Iterator i = agentList.iterator(); i.hasNext();)
        {
            AgentWrapper agent = (AgentWrapper)i.next();
            delete(agent.agentId.intValue());
            if (agent.agentId >= baseCount){ //only push if not of base population
            	recycler.pushIfNotStacked(agent);//stack check avoids pushing the same wrapper twice
            	agent.killProps();
            }
        }
        // initialAgents is kept, so reset2 can re-register the same base population under fresh
        // ids.
        agentList.clear();
        agentMap.clear();
        agentTable.clear();
        for (Set s : nodeScopes) s.clear();
        for (Set s : nodeAgents) s.clear();

        // The count script is evaluated against the global scope. A spotter array supplies the
        // start positions and its length becomes the count; a Control supplies its value; a Double
        // is truncated, so 7.9 gives 7.
        if (countScript != null){
            Object val = countScript.exec(Context.getCurrentContext(), globalScope);
            if (val instanceof AgentSpotter[]){
                spotters = (AgentSpotter[]) val;
            }
            else spotters = null;
            if (val instanceof Control) val = ((Control)val).getValue();
            else if (val instanceof AgentSpotter[]) val =
                                                           new Integer(
                                                               ((AgentSpotter[])val).length);
            // A result that is neither Integer nor Double leaves the size unchanged and replays
            // dynamics instead. When reconfig refuses a size, dynamics are not replayed here.
            Integer newCount = null;
            if (val instanceof Integer) newCount = (Integer) val;
            else if (val instanceof Double) newCount = ((Double)val).intValue();
            if (newCount != null){
                // Negative counts clamp to 0, for example -3 becomes 0, which reconfig refuses
                // unless spotters are present.
                reconfig(Math.max(newCount.intValue(), 0));
            }
            else rePushDynamicsAll();
        }
        else rePushDynamicsAll();
        // Ids restart at 0, so reset2 numbers the initial agents 0, 1, 2 in list order.
        agentManager.resetIds();

        // The loops run to outPins - 1, which counts only the agent's own out pins; the extra
        // AData pin has no term.
        for (int i = 0; i<outPins-1; i++)
        {
            changeLists[i].clear();
            valueTerms[i].clear();
        }
        for (Display view : displayArray)
        {
            view.init(this);
        }
        for (Control c : (Collection<Control>) controlValues)
        {
            c.reset();
        }
    }

    @Override
    public void reset2()
    {
        reset2(ResetType.HARD);
    }

    public void reset2(ResetType type)
    {

        // Each initial agent gets the next id, is reset inside this vector's scope, and then
        // becomes live through agentify. Null entries, left when the agent model produced nothing,
        // are skipped.
        for (Iterator i = initialAgents.iterator(); i.hasNext();)
        {
            Simulator agent = (Simulator) i.next();
            if (agent == null) continue;
            agent.agentId = agentManager.getNextId();
            agent.reset(clock, scope,type);
            // Spotters are matched by id, so with 3 spotters and 5 agents only ids 0 to 2 get
            // init_x and init_y.
            if (spotters != null && agent.agentId < spotters.length){
                AgentSpotter spotter = spotters[agent.agentId];
                agent.scope.put("init_x", new Double(spotter.x));
                agent.scope.put("init_y", new Double(spotter.y));
            }
            agentify((AgentWrapper)agent);
            Integer id = agent.agentId;
            // Registration starts at 0.0, and the loop below overwrites that with each term's real
            // value.
            for (int p = 0; p<outPins-1; p++)
            { // get out pin terms
                valueTerms[p].put(id, ((Capsule)agent).outTerms[p]);
                lastValues[p].put(id, new Double(0.0));
            }
        }
        agentCount = agentList.size();
        scope.putGlobal("length", agentCount);

        // Every agent's current value becomes its last value, and blast then reports all of them
        // at the current time, so the first change lists contain every agent.
        for (int p = 0; p<outPins-1; p++)
        {
            for (Iterator i = valueTerms[p].keySet().iterator(); i.hasNext();)
            {

                Integer id = (Integer) i.next();
                lastValues[p].put(id, ((Term) valueTerms[p].get(id)).value());
            }
        }
        blast();

    }

    void initPins(NSScope scope)
    {
        // Each pin name gets a script value from outPinValueFn, bound both as a global of the
        // vector scope and as a property of this object. The Context.enter here is paired with the
        // Context.exit at the end.
        Context cx = Context.enter();
        String nm;
        for (Iterator i = pinIndex.keySet().iterator(); i.hasNext();)
        {
            nm = (String) i.next();
            Object arg = outPinValueFn.call(cx, scope, scope, new Object[] {
                nm, this });
            scope.putGlobal(nm, arg);
            ScriptableObject.putProperty(this, nm, arg);
        }
        // AData is bound in the same way, but into the engine rather than into the vector scope.
        Object ad = outPinValueFn.call(cx, scope, this, new Object[] { "AData",
            this });
        engine.put("AData", ad);
        ScriptableObject.putProperty(this, "AData", ad);
        Context.exit();
    }

    @Override
    public void iterate()
    {
        // Every agent takes its stage values before any agent computes, so agents read one state.
        for (Iterator i = agentList.iterator(); i.hasNext();) ((AgentWrapper) i.next()).applyStage();
        // The move flag is cleared before each agent runs. When the clock reports a complete step
        // and the agent did not move, stay is called for it.
        for (Iterator i = agentList.iterator(); i.hasNext();)
        {
            AgentWrapper wrapper = (AgentWrapper) i.next();

            wrapper.setMoveFlag(false);

            wrapper.iterate();

            if (clock.complete() && !wrapper.isMoveFlag()) wrapper.stay();
        }
    }

    @Override
    public void postProcess()
    {
        // Agent postProcess runs while holding the agentList lock. Deaths are applied before
        // births, and collectOut comes last, so the change lists reflect the population after
        // both.
        synchronized (agentList)
        {
            for (Iterator i = agentList.iterator(); i.hasNext();)
            {
                AgentWrapper agent = (AgentWrapper) i.next();
                agent.postProcess();
            }
        }
        processDeaths();
        processBirths();
        collectOut();
    }

    @Override
    public void collectOut()
    {
        // A change is recorded only when the value differs from the last one or no last value
        // exists. If the last value is 2.0 and the term gives 2.0, nothing is added; if it gives
        // 3.0, an OutputChange at the current time is added and 3.0 becomes the last value. Agents
        // registered by create start at null, so their first value is always reported.
        for (int i = 0; i<outPins-1; i++)
        {
            changeLists[i].clear();
            for (Iterator v = valueTerms[i].keySet().iterator(); v.hasNext();)
            {
                Integer key = (Integer) v.next();
                Object value = ((Term)valueTerms[i].get(key)).value();
                Object lastValue = lastValues[i].get(key);
                if (lastValue == null || !lastValue.equals(value))
                {
                    changeLists[i].add(new OutputChange(clock.time.doubleValue(), key,
                        value));
                    lastValues[i].put(key, value);
                }
            }
        }
    }

    public void blast()
    {
        // Reports every agent's last value without comparing, replacing whatever the lists held
        // before.
        for (int i = 0; i<outPins-1; i++)
        {
            changeLists[i].clear();
            for (Iterator v = valueTerms[i].keySet().iterator(); v.hasNext();)
            {
                Integer key = (Integer) v.next();
                Object value = lastValues[i].get(key);
                changeLists[i].add(new OutputChange(clock.time.doubleValue(), key,
                    value));
                lastValues[i].put(key, value);
            }
        }
    }

    public Collection getOutputChanges(int pin)
    {
        // Out term pins start after the in pins and the AData pin. With inPins 3, pin 4 maps to
        // list 0.
        return changeLists[pin - inPins - 1];
    }

    public void populate(SimGen agentGen)
    {
        // Does nothing without a generator or with a count of 0, which leaves the pin tables of
        // the previous population in place. The pin layout is read from the first agent only.
        if (agentGen == null) return;
        this.agentGen = agentGen;
        if (agentCount.intValue() == 0) return;
        agentManager.resetIds();
        for (int i = 0; i<agentCount.intValue(); i++)
        {
            AgentWrapper a = populateOne(agentGen);
            initialAgents.add(a);
        }
        // If the agent model produced nothing, no pins or data names are set up.
        if (initialAgents.elementAt(0) == null) return;
        outPins = ((Simulator)initialAgents.elementAt(0)).getOutPinSize() + 1; // add one pin for
                                                // "AData" vector
        inPins = ((Simulator)initialAgents.elementAt(0)).getInPinSize() + 1; // add for "AData"
                                                // vector
        valueTerms = new HashMap[outPins-1];
        lastValues = new HashMap[outPins-1];
        changeLists = new Vector[outPins-1];

        // Index 0 is reserved for Init_Count, so the term at position 0 is stored as 1.
        dataIndex.put("Init_Count", new Integer(0));
        Term[] terms = ((Capsule)initialAgents.elementAt(0)).terms;
        for (int i = 0; i<terms.length; i++)
            dataIndex.put(terms[i].name, new Integer(i + 1));

        // With an agent that has 2 in pins and 3 out pins, inPins is 3 and outPins is 4. AData
        // becomes pin 3 and the out terms take pins 4 to 6.
        for (int i = 0; i<outPins-1; i++)
            pinIndex.put(((Capsule)initialAgents.elementAt(0)).outTerms[i].name, new Integer(i
                + inPins + 1));

        for (int p = 0; p<outPins-1; p++)
        {
            valueTerms[p] = new HashMap();
            lastValues[p] = new HashMap();
            changeLists[p] = new Vector();
            for (Iterator i = initialAgents.iterator(); i.hasNext();)
            {
                Simulator agent = (Simulator) i.next();
                Integer id = agent.agentId;
                valueTerms[p].put(id, ((Capsule)agent).outTerms[p]);
                lastValues[p].put(id, null);
            }
        }
        pinIndex.put("AData", new Integer(inPins));
    }

    public AgentWrapper populateOne(SimGen agentGen)
    {
        // An id is consumed even when agentGen is null and nothing is returned. Names follow
        // name_id, so vector V with id 3 gives V_3. A banked wrapper is only renamed and rebound
        // to the new id; a freshly built one also gets its environment, container, properties and
        // the recorded dynamics.
        int id = agentManager.getNextId();
        if (agentGen == null) return null;
        String nm = String.format("%s_%d", name, id);
        AgentWrapper agent = recycler.pop();
        if (agent == null)// make sure we pass in the container scope
        {
            agent = (AgentWrapper) agentGen.newInstance(nm,
                AgentWrapper.newWrapperFunction);
            if (agent == null) return null; // a world with no agent model
            agent.initEnvironment(this, (netWorld == null ? world : netWorld),
                isHex(), discrete);
            agent.setContainer(this);
            agent.agentId = id;
            agent.setAgentProperties(this, agentMap);
            if (world != null) agent.setWorldAgentProperties(world);
            else if (netWorld != null) agent.setNetAgentProperties(netWorld);
            rePushDynamics(agent);
        }
        else
        { // bank
            agent.setName(nm);
            agent.agentId = id;
            agent.bindPrimop("myId", id);
        }
        return agent;
    }

    public AgentWrapper agentify(AgentWrapper wrapper)
    {
        // Makes a wrapper live. It starts at the current clock time and is registered under its id
        // as an indexed property of this object, in agentList, in agentMap by scope and in
        // agentTable by wrapper.
        wrapper.initAgent(clock.time);
        Integer id = wrapper.agentId;
        put(id.intValue(), this, wrapper);
        agentList.add(wrapper);
        agentMap.put(id, wrapper.scope);
        agentTable.put(id, wrapper);
        return wrapper;
    }

    public Double age(Integer id)
    {
        // Looks up by position in agentList, not by agent id through agentTable.
        AgentWrapper agent = (AgentWrapper) agentList.get(id);
        return agent.age();
    }

    public Object supervector(Integer id)
    {
        return agentMap.get(id);
    }

    public Object supervector(Integer id, String varName)
    {
        return ((NSScope) agentMap.get(id)).get(varName);
    }

    public void setHeading(Double val, AgentWrapper agent)
    {
        if (agent != null)
        {
            // Headings are stored normalized to (-π, π]; a null agent is ignored.
            agent.setHeading(normalize(val));
            agent.trajChanged = true;
        }
    }

    public void move(Double x, Double y, AgentWrapper agent)
    {
        if (agent != null)
        {
            // x wraps against the column count and y against the row count. trajChanged marks that
            // the agent's trajectory changed.
            agent.setCoords(NSUtil.wrap(x, cols), NSUtil.wrap(y, rows));
            agent.trajChanged = true;
        }
    }

    public void stay(AgentWrapper agent)
    {
        agent.stay();
    }

    public void hexmove(Double delta, CellMatrix.HexDir dir, AgentWrapper agent)
    {
        if (agent != null)
        {
            agent.setHexCoords(delta, dir);
            agent.trajChanged = true;
        }
    }

    public void netmove(Integer id, AgentWrapper agent)
    {
        if (agent != null)
        {
            agent.setCurrentNode(id);
            agent.trajChanged = true;
        }
    }

    public int create(Map m)
    {
        // The new agent is reset within this vector's scope, and the optional map is applied after
        // reset1 and before reset2. It does not become live until the next postProcess runs
        // processBirths. Until then only its output terms are registered, with null last values so
        // that the first collect reports it.
        AgentWrapper agent = populateOne(agentGen);
        agent.started = false;
        for (int p = 0; p<valueTerms.length; p++)
        {
            Integer id = agent.agentId;
            valueTerms[p].put(id, ((Capsule)agent).outTerms[p]);
            lastValues[p].put(id, null);
        }
        agent.reset1(clock, scope);
        agent.setContainer(this);
        if (m != null) agent.initialize(m);
        agent.reset2();
        pendingBirths.add(agent);
        birthIds.add(agent.agentId);
        return agent.agentId;
    }

    /**
     * Takes col before row, like moveAgentToCell, and records the cell on the agent so that later
     * moves and removal find the right sets.
     */
    @Override
    public void initAgentInCell(AgentWrapper a, int c, int r){
        Set cellScopes = this.cellScopes[r][c];
        Set cellAgents = this.cellAgents[r][c];
        cellScopes.add(a.scope);
        cellAgents.add(a);
        a.setCellRow(r);
        a.setCellCol(c);
    }
    
    @Override
    public void removeAgentFromCell(AgentWrapper a){
        int r = a.getCellRow();
        int c = a.getCellCol();
        cellScopes[r][c].remove(a.scope);
        cellAgents[r][c].remove(a);
    }
    
    /**
     * Records the node on the agent, which moveAgentToNode and removeAgentFromNode later rely on.
     */
    public void initAgentInNode(AgentWrapper a, int n){
        Set nodeScopes = this.nodeScopes[n];
        Set nodeAgents = this.nodeAgents[n];
        nodeScopes.add(a.scope);
        nodeAgents.add(a);
        a.setNode(n);
    }
    
    public void removeAgentFromNode(AgentWrapper a){
        int n = a.getNode();
        nodeScopes[n].remove(a.scope);
        nodeAgents[n].remove(a);

    }


    public void kill(AgentWrapper agent)
    {
        // Only marks the agent; null is ignored. pendingDeaths is a set, so a second kill of the
        // same agent within one step is applied once, while deathIds records the id twice.
        if (agent != null)
        {
            pendingDeaths.add(agent);
            deathIds.add(agent.agentId);
        }
    }

    private void processBirths()
    {
        // Births become live in request order; the queue itself is left for clearBirthsDeaths to
        // empty.
        for (Iterator e = pendingBirths.iterator(); e.hasNext();)
        {
            AgentWrapper agent = (AgentWrapper) e.next();
            agentify(agent);
        }
        agentCount = agentList.size();
    }

    private void processDeaths()
    {
        // Each dead agent leaves agentList, agentTable, agentMap, the output term maps and its
        // indexed property. started is set back to true, and wrappers beyond the base population
        // are offered to the recycler. The order is that of a HashSet, so it is unspecified.
        for (Iterator e = pendingDeaths.iterator(); e.hasNext();)
        {
            AgentWrapper agent = (AgentWrapper) e.next();
            agentList.remove(agent);
            agent.die();
            agentTable.remove(agent.agentId);
            agentMap.remove(agent.agentId);
            agent.started = true;
            Integer agentId = agent.agentId;
            if (agentId >= baseCount)//only recycle agents beyond the base population
            {
              recycler.push(agent);
              agent.killProps();
            }
            for (int p = 0; p<outPins-1; p++)
            {
                valueTerms[p].remove(agentId);
                lastValues[p].remove(agentId);
            }
            delete(agentId.intValue());
        }
        agentCount = agentList.size();
    }

    public void clearBirthsDeaths()
    {
        // Called from reset1 and cleanup, the only places where the birth and death queues are
        // emptied.
        pendingBirths.clear();
        pendingDeaths.clear();
        birthIds.clear();
        deathIds.clear();
    }

    void reConfigureAgents(Map m)
    {
        HashMap arrays = new HashMap();
        String nm;
        Object val;
        int minSize = Integer.MAX_VALUE;
        int maxSize = Integer.MIN_VALUE;
        for (Iterator checker = m.keySet().iterator(); checker.hasNext();)
        {
            Object key = checker.next();
            if (!(key instanceof String)) continue;
            nm = (String) key;
            val = m.get(key);
            if (val instanceof NativeArray)
            {
                Object[] arr = ((NativeArray) val).toArray(new Object[0]);
                if (arr.length > maxSize) maxSize = arr.length;
                if (arr.length < minSize) minSize = arr.length;
                arrays.put(nm, arr);
            }
        }
        // Only the array lengths decide the new size. If even the longest array is shorter than
        // the base count, the population shrinks to that length. If even the shortest is longer,
        // it grows to that length. Otherwise the size is kept. With a base count of 10 and arrays
        // of 12 and 15, the population becomes 12. Values that are not arrays are ignored, so
        // with no array at all the size is kept.
        if (arrays.isEmpty()) minSize = maxSize = baseCount;
        if (maxSize < baseCount)
        {
            reconfig(maxSize);
        }
        else if (baseCount < minSize)
        {
            reconfig(minSize);
        }
        Object[] arr;
        HashMap argMap = new HashMap();
        // Values go to initialAgents, which reconfig has just rebuilt if the size changed. With a
        // base of 10 and arrays of lengths 8 and 12, the size stays 10, and agents 8 and 9 receive
        // only the values from the 12-element array.
        for (int i = 0; i<initialAgents.size(); i++)
        {
            Simulator agent = (Simulator) initialAgents.get(i);
            argMap.clear();
            for (Iterator args = arrays.keySet().iterator(); args.hasNext();)
            {
                nm = (String) args.next();
                arr = (Object[]) arrays.get(nm);
                // Agent i receives element i of every array long enough to hold one.
                if (i < arr.length) argMap.put(nm, arr[i]);
            }
            // The values are applied to the agent and also stored as its initial components.
            agent.initialize(argMap);
            ((Capsule)agent).setInitComps(argMap);
        }
    }

    @Override
    public NSComponent getComponent(Vector path)
    {
        // Paths are resolved against the first initial agent only.
        return ((Simulator)initialAgents.elementAt(0)).getComponent(path);
    }

    @Override
    public void pushDynamics(Vector path, String hashKey, String value)
    {
        // Init_Count carries the count expression, which is compiled instead of recorded. Other
        // parts are recorded for replay on agents, except that inside a world, names missing from
        // dataIndex are dropped.
        String partName = (String) path.elementAt(0);
        if (partName.equals("Init_Count"))
        {
            countScript = Engine.compile(value);
        }
        else if (world == null || dataIndex.get(partName) != null)
        { // in a world, only push dynamics for known terms
            Object[] os = new Object[3];
            os[0] = path;
            os[1] = hashKey;
            // resolve the expression two scopes up
            os[2] = "Super.Super." + value; 
            pendingDynamics.add(os);
        }
    }

    public void rePushDynamics()
    {
        // Replays onto the live agents, rethrowing any failure as a script runtime error with the
        // same message.
        for (Iterator i = agentList.iterator(); i.hasNext();)
        {
            try
            {
                rePushDynamics((AgentWrapper) i.next());
            }
            catch (Exception ex)
            {
                throw Context.reportRuntimeError(ex.getMessage());
            }
        }
    }

    private void rePushDynamicsAll()
    {
        // Runs at most once per vector, because nothing in this class sets rePushPending back to
        // true. It targets the initial agents.
        if (rePushPending == false) return;

        rePushPending = false;

        for (Iterator i = initialAgents.iterator(); i.hasNext();)
        {
            Simulator agent = (Simulator) i.next();
            rePushDynamics(agent);
        }
    }
    
    public void rePushDynamics(Simulator agent)
    {
        Object[] oa;
        // Replays every recorded entry in the order pushDynamics received them.
        for (Iterator dyn = pendingDynamics.iterator(); dyn.hasNext();)
        {
            oa = (Object[]) dyn.next();
            agent.pushDynamics((Vector) oa[0], (String) oa[1], (String) oa[2]);
        }
    }

    public Object agentsat(Integer n)
    {
        // Returns the scopes of the agents on node n as a script array; the node id is not
        // wrapped.
        Object[] objs = nodeScopes[n].toArray();

        return NSUtil.javaToJSArray(scope, objs);
    }

    public Object agentsat(Integer rw, Integer cl)
    {
        // Unlike myagentsize, the coordinates are wrapped against the row and column counts before
        // indexing.
        rw = NSUtil.wrap(rw, rows);
        cl = NSUtil.wrap(cl, cols);
        Object[] objs = cellScopes[rw][cl].toArray();
        return NSUtil.javaToJSArray(scope, objs);
    }

    public Object myagentsize(Integer node){
        // Indexes are used as given, so they must already be in range.
        return nodeScopes[node].size();
    }
    
    public Object myagentsize(Integer rw, Integer cl){
        return cellScopes[rw][cl].size();
    }
    
    public Object cellcoords(AgentWrapper agent)
    {
        // A null agent reports cell 0,0; location likewise reports zeros for a null agent.
        Integer r = agent == null ? 0 : agent.getCellRow();
        Integer c = agent == null ? 0 : agent.getCellCol();
        Context cx = Context.getCurrentContext();
        ScriptableObject so = (ScriptableObject) cx.newObject(scope);
        so.put("row", so, r);
        so.put("col", so, c);
        return so;
    }

    public Object location(AgentWrapper agent)
    {
        Double x = agent == null ? 0 : agent.getX();
        Double y = agent == null ? 0 : agent.getY();
        Double h = agent == null ? 0 : agent.getHeading();
        Context cx = Context.getCurrentContext();
        ScriptableObject so = (ScriptableObject) cx.newObject(scope);
        so.put("x", so, x);
        so.put("y", so, y);
        so.put("theta", so, h);
        return so;
    }

    public Object[] agentids()
    {
        Object[] arr = agentMap.keySet().toArray();
        // Ids are sorted ascending, while jsGet_ids returns agentTable's key order.
        Arrays.sort(arr);
        return arr;
    }
    
    @Override
    public void setWorldAgentProperties(SimWorld world)
    {
        // Only the initial agents are updated. Agents built later by populateOne read the stored
        // world.
        this.world = world;
        Simulator agent;
        for (Iterator i = initialAgents.iterator(); i.hasNext();)
        {
            agent = (Simulator) i.next();
            if (agent != null) agent.setWorldAgentProperties(world);
        }
    }
    
    @Override
    public void setNetAgentProperties(NetWorld network)
    {
        this.netWorld = network; 
        Simulator agent;
        for (Iterator i = initialAgents.iterator(); i.hasNext();)
        {
            agent = (Simulator) i.next();
            if (agent != null) agent.setNetAgentProperties(network);
        }
    }

    @Override
    public void initialize(Map map)
    {
        AgentWrapper agent;
        // Applies the same map to every live agent.
        for (Iterator iter = agentList.iterator(); iter.hasNext();)
        {
            agent = (AgentWrapper) iter.next();
            agent.initialize(map);
        }
    }

    public boolean isHex()
    {
        return world == null ? false : world.isHex();
    }
    
    public boolean isDiscrete(){
        return discrete; 
    }

    /**
     * @return Returns the rows.
     */
    @Override
    public int getRows()
    {
        return rows.intValue();
    }

    /**
     * @return Returns the cols.
     */
    @Override
    public int getCols()
    {
        return cols.intValue();
    }

    /**
     * @return Returns the agentList.
     */
    @Override
    public Vector getAgentList()
    {
        return agentList;
    }

    /**
     * @return Returns the agentTable.
     */
    @Override
    public Hashtable getAgentTable()
    {
        return agentTable;
    }

    /**
     * @return Returns the births.
     */
    @Override
    public Vector getBirths()
    {
        return birthIds;
    }

    /**
     * @return Returns the deaths.
     */
    @Override
    public Vector getDeaths()
    {
        return deathIds;
    }

    public void setAgentVectorProperties()
    {
        // Each primop is called with this vector as both scope and this object, and its result is
        // stored in the engine under the script name. AGENT_COUNT comes from the AGENT_COUNT_TOTAL
        // primop, and coords starts at row 0, col 0.
        putProperty(this, "rows", rows);
        putProperty(this, "cols", cols);

        Object[] a = new Object[0];
        engine.put("AGENT",
            ((NativeFunction) primops.get("AGENT")).call(Context
                .getCurrentContext(), this, this, a));
        engine.put("AGENTS",
            ((NativeFunction) primops.get("AGENTS")).call(Context
                .getCurrentContext(), this, this, a));
        engine.put("AGENT_IDS", ((NativeFunction) primops.get("AGENT_IDS"))
            .call(Context.getCurrentContext(), this, this, a));
        engine.put("AGENT_COUNT", ((NativeFunction) primops
            .get("AGENT_COUNT_TOTAL")).call(Context.getCurrentContext(), this,
            this, a));
        engine.put("AGENT_VALUE", ((NativeFunction) primops.get("AGENT_VALUE"))
            .call(Context.getCurrentContext(), this, this, a));
        engine.put("AGENTS_AT", ((NativeFunction) primops.get("AGENTS_AT"))
            .call(Context.getCurrentContext(), this, this, a));
        Scriptable s = (Scriptable)Context.getCurrentContext().newObject(Engine.topLevelScope);
        s.put("row",s,new Integer(0));
        s.put("col",s,new Integer(0));
        engine.put("coords", s);

    }

    // JavaScript functions **********************************

    public Double jsFunction_AGE(Object nvuid)
    {
        // A number is treated as an id and looked up in agentTable; anything else is cast to a
        // wrapper. An unknown id gives 0.0.
        AgentWrapper agent = nvuid instanceof Number ? (AgentWrapper) agentTable
            .get((Integer) Context.jsToJava(nvuid, Integer.class))
            : (AgentWrapper) nvuid;
        return agent == null ? 0.0 : agent.age().doubleValue();
    }

    public Object jsFunction_CREATE(Object map, Object count)
    {
        // A count of 0 or less returns null, a count of 1 returns the id, and larger counts return
        // a script array of ids, three ids for a count of 3. Every created agent receives the same
        // map.
        Integer c = (Integer) Context.jsToJava(count, Integer.class);
        if (c.intValue() <= 0) return null;
        Map m = NSUtil.nullValue(map) ? null : (Map) Context.jsToJava(map,
            Map.class);
        try
        {
            if (c.intValue() == 1) return new Integer(create(m));

            Vector v = new Vector();
            for (int i = 0; i<c.intValue(); i++)
                v.add(new Integer(create(m)));
            return Context.getCurrentContext().newArray(Engine.topLevelScope, v.toArray());
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public void jsFunction_MOVE(Object x, Object y, Object obj)
    {
        // Accepts either a location object or two numbers, as NSUtil.locationOrDoubles decides.
        Double[] a = NSUtil.locationOrDoubles(x, y, "MOVE");
        move(a[0], a[1], (AgentWrapper) obj);
    }

    public void jsFunction_STAY(Object obj)
    {
        stay((AgentWrapper) obj);
    }

    public void jsFunction_HEXMOVE(Object n, Object dir, Object obj)
    {
        Double val = (Double) Context.jsToJava(n, Double.class);
        String sval = (String) Context.jsToJava(dir, String.class);
        // dir must exactly match the name of a CellMatrix.HexDir constant, since Enum.valueOf
        // throws for any other string.
        CellMatrix.HexDir hxd = Enum.valueOf(CellMatrix.HexDir.class, sval);
        if (hxd != null) hexmove(val, hxd, (AgentWrapper) obj);
    }

    public void jsFunction_NETMOVE(Object node, Object obj)
    {
        Integer id = (Integer) Context.jsToJava(node, Integer.class);
        netmove(id, (AgentWrapper) obj);
    }
    
    public void jsFunction_KILL(Object nvuid, Object obj)
    {
        // A null or undefined id kills obj itself. Otherwise the id is looked up, and an unknown
        // id kills nothing because kill ignores null.
        AgentWrapper agent = NSUtil.nullValue(nvuid) ? (AgentWrapper) obj
            : (AgentWrapper) agentTable.get((Integer) Context.jsToJava(nvuid, Integer.class));
        kill(agent);
    }

    public void jsFunction_RECONFIGURE(Object arg)
    {
        // Any argument other than a Map is ignored.
        if (!(arg instanceof Map)) return;
        reConfigureAgents((Map) arg);
    }

    public void jsFunction_SET_HEADING(Object theta, Object obj)
    {
        Double val = (Double) Context.jsToJava(theta, Double.class);
        setHeading(val, (AgentWrapper) obj);
    }

    public Object jsFunction_AGENTS_AT(Object a1, Object a2)
    {
        // With a single argument, the value is first tried as a node id. If the conversion raises
        // EvaluatorException, the call falls through to cell coordinates.
        if (NSUtil.nullValue(a2))
        {
            try
            {
                Integer n = (Integer) Context.jsToJava(a1, Integer.class);
                return agentsat(n);
            }
            catch (EvaluatorException ex)
            {
            } // try coords
        }
        Integer[] coords = NSUtil.coordsOrInts(a1, a2, "AGENTS_AT");
        return agentsat(coords[0], coords[1]);
    }

    public Object jsFunction_AGENT(Object id)
    {
        Integer n = (Integer) Context.jsToJava(id, Integer.class);
        return supervector(n);
    }

    public Object jsFunction_INBOUNDS(Object x, Object y)
    {
        Double[] a = NSUtil.locationOrDoubles(x, y, "INBOUNDS");
        // Both the floor and the ceiling must lie in the grid. With 10 columns, x 9.0 is in
        // bounds, 9.5 is not because its ceiling is 10, and -0.5 is not because its floor is -1.
        boolean result = Math.floor(a[0]) >= 0 && Math.floor(a[1]) >= 0
            && Math.ceil(a[0]) < cols && Math.ceil(a[1]) < rows;
        return result;
    }

    public Object jsFunction_CWRAP(Object r, Object c)
    {
        Integer[] coords = NSUtil.coordsOrInts(r, c, "CWRAP");
        Integer rw = NSUtil.wrap(coords[0], rows);
        Integer cl = NSUtil.wrap(coords[1], cols);
        // The result takes the form of the argument: a row/col object if one was given, otherwise
        // a two-element array.
        if (r instanceof ScriptableObject)
        {
            ScriptableObject so = (ScriptableObject) Context.getCurrentContext()
                .newObject(scope);
            so.put("row", so, rw);
            so.put("col", so, cl);
            return so;
        }
        return Context.getCurrentContext().newArray(Engine.topLevelScope, new Object[] { rw,
            cl });
    }

    public Object jsFunction_LWRAP(Object x, Object y)
    {
        Double[] coords = NSUtil.locationOrDoubles(x, y, "LWRAP");
        // Wraps against rows and cols and returns an x/y object or an array, matching the form of
        // the argument.
        coords = NSUtil.wrap(coords, rows, cols);
        if (x instanceof ScriptableObject)
        {
            ScriptableObject so = (ScriptableObject) Context.getCurrentContext()
                .newObject(scope);
            so.put("x", so, coords[0]);
            so.put("y", so, coords[1]);
            return so;
        }
        return Context.getCurrentContext().newArray(Engine.topLevelScope, new Object[] {
            coords[0], coords[1] });
    }

    public Object jsFunction_AGENT_VALUE(Object id, Object nm)
    {
        Integer n = (Integer) Context.jsToJava(id, Integer.class);
        String s = (String) Context.jsToJava(nm, String.class);
        // Reads variable s from the scope that agentMap holds for agent n.
        return supervector(n, s);
    }

    public Object jsFunction_CELL_COORDS(Object nvuid)
    {
        return cellcoords(toAgentWrapper(nvuid));
    }

    public Object jsFunction_LOCATION(Object nvuid)
    {
        return location(toAgentWrapper(nvuid));
    }

    public Object jsFunction_MYAGENT_COUNT(Object a1, Object a2){
        // Falls back from a node id to cell coordinates the same way as AGENTS_AT, but does not
        // wrap.
        if (NSUtil.nullValue(a2))
        {
            try
            {
                Integer n = (Integer) Context.jsToJava(a1, Integer.class);
                return myagentsize(n);
            }
            catch (EvaluatorException ex)
            {
            } // try coords
        }
            Integer[] coords = NSUtil.coordsOrInts(a1, a2, "MYAGENT_COUNT");
            return myagentsize(coords[0], coords[1]);
    }
    
    public Object jsGet_AGENTS()
    {
        // Returns the agent scopes in agentMap's iteration order.
        return NSUtil.javaToJSArray(scope, agentMap.values().toArray());
    }

    public Object jsGet_AGENT_IDS()
    {
        return NSUtil.javaToJSArray(scope, agentids());
    }

    /**
     * Answer the current count of agents in the population.
     */
    public Object jsGet_AGENT_COUNT()
    {
        // Does not change on CREATE or KILL until postProcess applies the queued births and
        // deaths.
        return agentCount;
    }

    public Object jsGet_vector()
    {
        return agentMap;
    }

    public Object jsGet_Self()
    {
        return scope;
    }

    public Object jsGet_Super()
    {
        return globalScope;
    }

    public Object jsGet_self()
    {
        return this;
    }

    public Object jsGet_super()
    {
        return simulator;
    }

    public Object jsGet_rows()
    {
        return rows;
    }

    public Object jsGet_cols()
    {
        return cols;
    }

    public Object jsGet_ids()
    {
        Object[] ids = agentTable.keySet().toArray();
        // Returns the keys of agentTable as a script array, unsorted.
        return Context.getCurrentContext().newArray(this, ids);
    }

    public Object jsFunction___value__(Object param)
    {
        String res = (String) Context.jsToJava(param, String.class);
        // Only "vector" is recognized; it returns the id-to-scope map.
        if (res.equals("vector")) return agentMap;
        return null;
    }

    /**
     * For aggregate components.
     */
    public Object jsFunction_getValue(Object time, Object pinName,
        Object kind, Object key)
    {
        // The time, pin name and query kind are converted first. key goes into ValueQuery.create,
        // and ValueQuery.convert turns the answer back into a script value.
        Double d = (Double) Context.jsToJava(time, Double.class);
        String nm = (String) Context.jsToJava(pinName, String.class);
        String nmPri = (String) Context.jsToJava(kind, String.class);
        return ValueQuery.convert(nmPri, getValue(d, nm, ValueQuery.create(nmPri, key)), scope);
    }

    public static void jsStaticFunction_clear()
    {
        clear();
    }

    @Override
    public int getInPinSize()
    {
        return inPins;
    }

    @Override
    public int getOutPinSize()
    {
        return outPins;
    }

    @Override
    public Object getValue(Double d, Integer pinId, ValueQuery type)
    {
        // AGGTYPE identifies this component as an agent aggregate, and VECTORDATA reads the given
        // agent's term at time d. Other query types give null.
        switch (type.getType()) {
            case AGGTYPE:
                return AggregateType.AGENT;

            case CHANGES:
                return getChanges(pinId);
                
            case VECTORDATA:
                Integer id = (Integer) type.getKey(); 
                // Uses the same pin-to-list offset as getOutputChanges.
                return ((Term)valueTerms[pinId-inPins-1].get(id)).value(d);
        }
        return null;
    }

    @Override
    public Object getValue(Double time, String nm, ValueQuery type)
    {
        // AData answers population queries directly. Query types not handled here, and all other
        // names, go through pinIndex, where an unknown name gives null.
        if (nm.equals("AData"))
        {
            switch (type.getType()) {
                case VECTORDATA:
                case DATA:
                    return agentMap.values().toArray();
                    
                case AGENTCOUNT:
                    return agentTable == null ? 0 : agentTable.size();

                case AGENTIDS:
                    return agentTable == null ? new HashSet() : agentTable
                        .keySet();

                case AGENTLIST:
                    return getAgentList();

                case AGENTBIRTHS:
                    return getBirths();

                case AGENTDEATHS:
                    return getDeaths();

                case AGENTAGE:
                    Integer queryId = (Integer) type.getKey();
                    return ((AgentWrapper)agentTable.get(queryId)).age();
                
                case COMPONENT:            
                case VECTORCOMPONENT:
                    int agentId = ((Number)type.getKey()).intValue();
                    return agentTable.get(agentId);
                    
                case VIEWUPDATER:
                    // The updater points the proxy document at the pin given as the first argument
                    // and redraws it with no models; without a proxy it does nothing.
                    return new ViewUpdater(){
                        @Override
                        public void updateView(Object...arguments)
                        {
                            if (proxy == null){
                                return;
                            }
                            DocumentView doc = (DocumentView) proxy;
                            int pinId = ((Integer) arguments[0]).intValue();
                            doc.setPin(pinId);
                            doc.update(new Model[0]);
                        }
                    };

            }
        }
        Integer pinId = (Integer) pinIndex.get(nm);
        if (pinId == null) return null;
        return getValue(time, pinId, type);
    }

    /**
     * For Aggregates
     */
    @Override
    public Collection getChanges(int pinId)
    {
        // Uses the same pin-to-list offset as getOutputChanges.
        return changeLists[pinId - getInPinSize() - 1];
    }

    @Override
    public void cleanup()
    {
        clearBirthsDeaths();
    }

    @Override
    public Double currentValue()
    {
        // Always reports 0.0; per-agent values are reached through getValue and the change lists.
        return new Double(0.0);
    }

    @Override
    public void doAllInteractive()
    {
        AgentWrapper agent;
        // Forwards to each live agent.
        for (Iterator iter = agentList.iterator(); iter.hasNext();)
        {
            agent = (AgentWrapper) iter.next();
            agent.doAllInteractive();
        }
    }

    private void findAProxy()
    {
        // Searches only when this capsule, or one inside it, is visible. A found proxy is kept for
        // later calls and is pointed at this vector.
        if (capsule == null) return;
        if (capsule.isVisible() || capsule.containsVisibleCapsule())
        {

            if (proxy == null)
            {
                proxy = (UtilItem) ComponentProxy
                    .findProxy(getMoniker(), simulator.getScenario(),
                        DocumentView.class, clock.getConsole().getProject());
                if (proxy == null) return;
                proxy.setComponent(this);
            }
        }
    }

    private void dumpAProxy(String target)
    {
        // Keeps the proxy when the target lies inside this capsule; otherwise detaches it and
        // drops the reference.
        if (target != null && capsule.contains(target)) return;
        if (proxy == null) return;
        proxy.setComponent(null);
        proxy = null; // release the GUI proxy
    }

    @Override
    public void delete()
    {
        if (capsule.isVisible()) dumpAProxy(null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Both values are capsule names. Leaving this capsule drops the proxy unless the new name
        // lies inside it, and arriving at it looks for a proxy.
        String old = (String) evt.getOldValue();
        String nr = (String) evt.getNewValue();

        if (capsule.isMe(old))
            dumpAProxy(nr);
        else if (capsule.isMe(nr)) findAProxy();
    }

    @Override
    public boolean contains(String target)
    {
        // Matches this vector's own name or any target that a live agent contains.
        if (name.equals(target)) return true;
        AgentWrapper wrapper;
        for (Iterator iter = agentList.iterator(); iter.hasNext();)
        {
            wrapper = (AgentWrapper) iter.next();
            if (wrapper.contains(target)) return true;
        }
        return false;
    }

    private AgentWrapper toAgentWrapper(Object o)
    {
        AgentWrapper agent = null;
        // Numbers are ids looked up in agentTable, so an unknown id gives null; anything else is
        // cast to a wrapper.
        if (o instanceof Number)
        {
            Integer n = (Integer) Context.jsToJava(o, Integer.class);
            agent = (AgentWrapper) agentTable.get(n);
        }
        else
        {
            agent = (AgentWrapper) o;
        }

        return agent;
    }
    
    // private classes ******************************************

    static class LocalManager implements SimManagers.AgentManager
    {
        /**
         * Hands out ids 0, 1, 2 in order. resetIds() returns to 0, and resetIds(i) continues from
         * i.
         */
        Integer currentId = 0;
        
        @Override
        public void resetIds()
        {
            currentId = 0;
        }
        
        @Override
        public int getNextId()
        {
            return currentId++;
        }
        
        @Override
        public void resetIds(int i){
            currentId = i;
        }
    }

    // recycling bank for agent wrappers
    // attempts to manage the maximum size of the bank
    // based on push-pop miss stats
    static class Recycler
    {
        /**
         * pool holds banked wrappers up to maxSize. missStreak and hitStreak count consecutive
         * empty and successful pops, and peak records the largest maxSize reached.
         */
        Stack pool;
        int maxSize;
        int missStreak;
        int hitStreak;
        int growThreshold;
        int growStep;
        int peak;
        final AgentVector owner; 
        
        Recycler(AgentVector owner)
        {
            this.owner = owner; 
            pool = new Stack();
            maxSize = DEFAULT_SIZE;
            missStreak = 0;
            hitStreak = 0;
            growThreshold = 50;
            growStep = 100;
            peak = 0;
        }

        void reset()
        {
            // Keeps the largest limit reached, but never less than DEFAULT_SIZE, then restarts
            // peak and pops any excess. With a peak of 700 the limit becomes 700 and the pool is
            // trimmed to that size.
            maxSize = Math.max(DEFAULT_SIZE,peak);
            peak = 0;
            while(pool.size()>maxSize) pool.pop();
        }
        
        synchronized void pushIfNotStacked(AgentWrapper w){
            // contains compares by equals against every element in the stack.
            if(pool.contains(w)) return;
            push(w);
        }
        
        synchronized void push(AgentWrapper w)
        {
            // When the pool is full, the wrapper is not stored.
            if (pool.size() < maxSize) pool.push(w);
        }

        synchronized AgentWrapper pop()
        {

            AgentWrapper result = pool.empty() ? null : (AgentWrapper) pool
                .pop();
            if (result == null)
            {
                ++missStreak;
                hitStreak=0;
            }
            else
            {
                ++hitStreak;
                missStreak=0;
            }

            // Fifty misses in a row raise the limit by 100, and fifty hits in a row lower it by
            // 100, but never below DEFAULT_SIZE. Starting at 500, fifty misses give 600 and a
            // later run of fifty hits returns it to 500. Each adjustment restarts its own streak.
            if (missStreak >= growThreshold)
            {
                maxSize += growStep;
                missStreak = 0;
            }
            else if (hitStreak >= growThreshold)
            {
                maxSize = Math.max(DEFAULT_SIZE, (maxSize-growStep));
                hitStreak = 0;
            }
            peak = Math.max(peak, maxSize);
            return result;
        }
    }

}
