/*
 * Builds a simulated world out of a node network and an agent population and runs them as one
 * simulator. Instances come from a script constructor, through SimGen generators cached per key.
 * The constructor creates the agents and nodes by calling script functions, then init wires
 * containers, the world's scope, primops and pins. A reset rebinds the scope, resets nodes and
 * then agents, and binds a visual proxy. Each iterate applies staged agent changes, steps nodes
 * then agents, and refreshes displays. Pins are numbered as agent inputs, node inputs, agent
 * outputs, then node outputs, and getValue and getChanges route queries through that layout.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import nova.common.AggregateType;
import nova.common.ValueQuery;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.visual.doc.WorldView;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

public class NetWorld extends Simulator implements PropertyChangeListener, SimManagers.DisplayManager,
        Simulator.AgentHomeNodes, Simulator.Aggregate {

    /**
     * Looked up in the global script scope when the class is initialised, so the script function
     * "newNetWorld" must already be defined by then.
     */
    public static NativeFunction constructor = (NativeFunction) Engine.evalGlobal("newNetWorld");
    public NodeNetwork nodes;
    public AgentVector agents;
    private Hashtable nodeTable;
    private Hashtable agentTable;
    Integer nodeCount;
    UtilItem proxy;
    /**
     * Shared by all worlds and keyed by the caller's key; entries persist until clear() is called.
     */
    private static HashMap generators = new HashMap();

    public NetWorld() {
        super();
    }

    public static NetWorld newNetWorld(String source, Object key) {
        // The first request for a key creates and stores its generator; later requests reuse it.
        SimGen generator = (SimGen) generators.get(key);

        if (generator == null) {
            generator = new SimGen(key, null);
            generators.put(key, generator);
        }

        return (NetWorld) generator.newInstance(source);
    }

    public static void clear() {
        generators.clear();
    }

    public NetWorld(String name, SimGen nodeGen, SimGen agentGen, Object nodeCount, Object agentCount, Object connector, SimGen generator, NSConsole console) {
        // Falls back to the current console when none is given.
        super(name, generator, NSUtil.nullValue(console) ? NSConsole.currentConsole : console);

        // For this name nodes and agents stay null, so no network or population is built; get()
        // checks for this state.
        if ("undefined".equals(name)) {
            return;
        }

        NativeFunction newAgent = AgentVector.newAgentFn;
        Context cx = Context.getCurrentContext();

        agents = (AgentVector) newAgent.call(cx, Engine.globalScope,
                Engine.globalScope,
                new Object[]{name + "_Agent", agentGen, nodeCount, 0, agentCount, true});

        nodes = (NodeNetwork) NodeNetwork.newNetworkFunction.call(cx, Engine.globalScope, Engine.globalScope,
                new Object[]{name + "_Node", nodeGen, connector, nodeCount});

        this.init(nodes, agents);
    }

    @Override
    public String getClassName(){
    	return "NetWorld";
    }

    /**
     * Lets "world.pin" read an out pin of its agents or nodes, as a wire from the world's pin reads it.
     */
    @Override
    public Object get(String id, Scriptable start) {
        Object v = super.get(id, start);
        // The agents are checked before the nodes, so a pin name present in both resolves to the
        // agents.
        if (v != NOT_FOUND || agents == null) return v;
        if (agents.pinIndex.containsKey(id)) return agents.get(id, agents);
        return nodes.pinIndexByName.containsKey(id) ? nodes.get(id, nodes) : v;
    }
    
    /**
     * The fresh scope exposes the node and agent scopes as "node" and "agent". Properties and
     * primops are bound before the pins are initialised against that scope.
     */
    public void init(NodeNetwork nodes, AgentVector agents) {
        this.nodes = nodes;
        nodes.setContainer(this);
        this.agents = agents;
        agents.setContainer(this);

        nodeCount = nodes.nodeCount;
        scope =  NSScope.newNSScope(engine);
        scope.putGlobal("node", nodes.scope);
        scope.putGlobal("agent", agents.scope);
        nodes.setNetNodeProperties(this);
        agents.setNetAgentProperties(this);
        setNetNodeProperties();

        this.nodes.initPins(scope);
        this.agents.initPins(scope);
    }

     
     
     
    @Override
    public boolean reset(Clock clock, NSScope scope) {
        return this.reset(clock, scope, Simulator.ResetType.HARD);
    }

     
     
     
    @Override
    public boolean reset(Clock clock, NSScope scope, Simulator.ResetType resetType) {
        // reset1 must run first because it stores the clock and may replace globalScope. Both the
        // listener registration and reset2 depend on those values. findAProxy also reads the
        // clock's console, and the method always reports success.
        reset1(clock, scope);
        this.addVisibleCapsuleChangeListener();
        reset2(resetType);
        findAProxy();
        return true;
    }

     
     
     
    @Override
    public void reset1(Clock clock, NSScope superScope) {
        this.clock = clock;
        scope.setClock(clock);
        // Binds the clock into the engine under the name "c$$$$".
        engine.put("c$$$$", this.clock);
        // Only nodeCount, self and, once a super scope is known, Super are rebound after the clear.
        scope.clear();
        scope.putGlobal("nodeCount", nodeCount);
        scope.putGlobal("self", this);

        // Without a super scope, globalScope keeps its earlier value and Super is bound to it.
        if (superScope != null) {
            scope.putGlobal("Super", superScope);
            globalScope = superScope;
        }
        else if (globalScope != null) scope.putGlobal("Super", globalScope);
    }

     
     
     
    @Override
    public void reset2() {
        reset2(Simulator.ResetType.HARD);
    }

     
     
     
    public void reset2(Simulator.ResetType resetType) {
        // Captures the lookup tables used by moveAgentToNode, initAgentInNode, MYNODE and the
        // agent queries; before the first reset2 they are null.
        nodeTable = nodes.nodesById;
        agentTable = agents.agentTable;

        // Nodes are reset before agents, and both receive the super scope rather than the world's
        // own scope.
        nodes.reset1(clock, globalScope);
        nodes.reset2(resetType);
        agents.reset(clock, globalScope);
    }

     
     
     
    @Override
    public void iterate() {
        // Only at the exact start time, every display other than Tables and Graphs is strobed once
        // per node with that node's index and scope, and then all displays are shown.
        if (clock.time == clock.startTime) {
            for (int i = 0; i < nodeCount; i++) {
                for (Display disp : displayArray) {
                    if (disp instanceof Table || disp instanceof Graph){
                        continue;
                    }
                    disp.strobe(new NodeNetwork.ScopeI(i, ((Node) nodes.nodes.elementAt(i)).scope));
                }
            }

            for (Display disp : this.displayArray) {
                	disp.show();
            }
        }

        // Each entry of the agent list is treated as a Capsule, and its staged changes are applied
        // before any node or agent steps.
        for (Object a : agents.agentList) ((Capsule) a).applyStage();
        nodes.iterate();
        agents.iterate();

        // Tables and Graphs are strobed with null once per step, after both populations have
        // moved.
        for (Display disp : this.displayArray) {
            if (disp instanceof Table || disp instanceof Graph) {disp.strobe(null);}
            disp.show();
        }
    }

     
     
     
    @Override
    public void postProcess() {
        nodes.postProcess();
        agents.postProcess();
    }

     
     
     
    @Override
    public void moveAgentToNode(AgentWrapper who, int destNodeId) {
        agents.moveAgentToNode(who, destNodeId);
        who.setMyNode((Node) nodeTable.get(destNodeId), (NSScope) nodes.nodeScopes.get(destNodeId));
    }

     
     
     
    @Override
    public void initAgentInNode(AgentWrapper who, int id) {
        agents.initAgentInNode(who, id);
        who.initMyNode((Node) nodeTable.get(id), (NSScope) nodes.nodeScopes.get(id));
    }

     
     
     
    public Object mynode(AgentWrapper agent) {
        return agent == null ? null : agent.getMyNode();
    }

     
     
     
    public Object nodeNeighbors(AgentWrapper who) {
        // Uses the node index stored on the wrapper and returns the ids of that node's outgoing
        // connections.
        int id = who.nodeIndex;

        Node n = (Node) nodes.nodesById.get(id);
        return n.getJSConnectsOutIds();
    }

     
     
     
    /**
     * Converts the scopes of the agents at the node into a JS array; nodeId indexes nodeScopes
     * directly.
     */
    public Object myagentscope(int nodeId) {
        Object[] agents = this.agents.nodeScopes[nodeId].toArray();
        Object jsArray = NSUtil.javaToJSArray(scope, agents);
        return jsArray;
    }

     
     
     
    public Object myagentcount(int nodeId) {
        return agents.nodeScopes[nodeId].size();
    }

     
     
     
    /**
     * Same conversion as myagentscope, but for the agent objects at the node rather than their
     * scopes.
     */
    public Object myagent(int nodeId) {
        Object[] agents = this.agents.nodeAgents[nodeId].toArray();
        Object jsArray = NSUtil.javaToJSArray(scope, agents);
        return jsArray;
    }

     
     
     
    @Override
    public void initialize(Map inits) {
        nodes.initialize(inits);
        agents.initialize(inits);
    }

    /**
     * Each primop is a script factory called with no arguments and its own this object: the agents
     * for agent primops, this world for AGENT_IDS and the nodes for node primops. The result is
     * bound under the primop's name, except that AGENT_COUNT_WORLD is bound as AGENT_COUNT.
     */
    public void setNetNodeProperties() {
        putProperty(this, "nodeCount", nodeCount);

        Context cx = Context.getCurrentContext();
        Object[] args = new Object[0];

        Object result
                = ((NativeFunction) primops.get("AGENT")).call(cx, agents, agents, args);
        this.bindPrimop("AGENT", result);

        result
                = ((NativeFunction) primops.get("AGENT_IDS")).call(cx, this, this, args);
        this.bindPrimop("AGENT_IDS", result);

        result
                = ((NativeFunction) primops.get("AGENTS")).call(cx, agents, agents, args);
        this.bindPrimop("AGENTS", result);

        result
                = ((NativeFunction) primops.get("AGENT_COUNT_WORLD")).call(cx, agents, agents, args);
        this.bindPrimop("AGENT_COUNT", result);

        result
                = ((NativeFunction) primops.get("AGENT_VALUE")).call(cx, agents, agents, args);
        this.bindPrimop("AGENT_VALUE", result);

        result
                = ((NativeFunction) primops.get("AGENTS_AT")).call(cx, agents, agents, args);
        this.bindPrimop("AGENTS_AT", result);

        result
                = ((NativeFunction) primops.get("INBOUNDS")).call(cx, agents, agents, args);
        this.bindPrimop("INBOUNDS", result);

        result
                = ((NativeFunction) primops.get("LOCATION")).call(cx, agents, agents, args);
        this.bindPrimop("LOCATION", result);

        result
                = ((NativeFunction) primops.get("CWRAP")).call(cx, agents, agents, args);
        this.bindPrimop("CWRAP", result);

        result
                = ((NativeFunction) primops.get("LWRAP")).call(cx, agents, agents, args);
        this.bindPrimop("LWRAP", result);

        result
                = ((NativeFunction) primops.get("NODE")).call(cx, nodes, nodes, args);
        this.bindPrimop("NODE", result);

        result
                = ((NativeFunction) primops.get("NODES")).call(cx, nodes, nodes, args);
        this.bindPrimop("NODES", result);

        result
                = ((NativeFunction) primops.get("NODE_VALUE")).call(cx, nodes, nodes, args);
        this.bindPrimop("NODE_VALUE", result);
    }

    @Override
    public int getNodeCount() {
        return nodeCount;
    }

    @Override
    public Vector getAgentList() {
        return agents.getAgentList();
    }

    @Override
    public Hashtable getAgentTable() {
        return agents.getAgentTable();
    }

    @Override
    public Vector getBirths() {
        return agents.getBirths();
    }

    @Override
    public Vector getDeaths() {
        return agents.getDeaths();
    }

    @Override
    public NSComponent getComponent(Vector path) {
        return null;
    }

     
     
     
    @Override
    public void removeAgentFromNode(AgentWrapper who) {
        agents.removeAgentFromNode(who);
    }

     
     
     
    @Override
    public void pushDynamics(Vector path, String op, String value) {
        nodes.pushDynamics(path, op, value);
        agents.pushDynamics(path, op, value);
    }

     
     
     
    @Override
    public Object getDefaultValue(Class classSpec) {
        return this.toString();
    }

    public Object jsFunction_MYNODE(Object arg) {
        AgentWrapper who;

        // An argument that converts to an Integer is looked up as an agent id, and an unknown id
        // leaves who null, so null is returned. Otherwise the argument is treated as the wrapper
        // itself.
        try {
            Integer n = (Integer) Context.jsToJava(arg, Integer.class);
            who = (AgentWrapper) agentTable.get(n);
        } catch (EvaluatorException e) {
            who = (AgentWrapper) arg;
        }

        return mynode(who);
    }

    public Object jsFunction_NODE_NEIGHBORS(Object arg) {
        AgentWrapper who;

        // Resolves its argument the same way as MYNODE.
        try {
            Integer n = (Integer) Context.jsToJava(arg, Integer.class);
            who = (AgentWrapper) agentTable.get(n);
        } catch (EvaluatorException e) {
            who = (AgentWrapper) arg;
        }

        return nodeNeighbors(who);
    }

    public Object jsFunction_AGENTS_AT(Object arg) {
        // The argument is a node id, which must fit the population's per-node arrays.
        int id
                = ((Integer) Context.jsToJava(arg, Integer.class)).intValue();
        return myagentscope(id);
    }

    public Object jsFunction_MYAGENT_COUNT(Object arg) {
        int id = ((Integer) Context.jsToJava(arg, Integer.class)).intValue();
        return myagentcount(id);
    }

    public void jsFunction_RECONFIGURE_AGENT(Object init) {
        // Arguments that are not Maps are ignored.
        if (!(init instanceof Map)) {
            return;
        }

        this.agents.reConfigureAgents((Map) init);
    }

    public void jsFunction_RECONFIGURE_NODE(Object init) {
    }

    public Object jsGet_agent() {
        return agents;
    }

    /**
     * Case matters here: Self is the world's scope, Super the super scope, self the world itself
     * and super its container simulator.
     */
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

    public Object jsGet_net() {
        return nodes;
    }

    public Object jsGet_nodeCount() {
        return nodeCount;
    }

    public static void jsStaticFunction_clear() {
        clear();
    }

    @Override
    public int getInPinSize() {
        return nodes.getInPinSize() + agents.getInPinSize();
    }

    @Override
    public int getOutPinSize() {
        return nodes.getOutPinSize() + agents.getOutPinSize();
    }

    public Integer pinNameToNum(String arg) {
        // With 2 agent inputs, 3 agent outputs and 1 node input, agent output index 2 maps to 3,
        // node input 0 maps to 2, and node output index 1 maps to 1+2+3=6.
        Integer result = (Integer) agents.pinIndex.get(arg);

        if (result != null) {
            if (result.intValue() < agents.inPins) {
                return result;
            }

            return result.intValue() + nodes.inPinCount;
        }

        result = (Integer) nodes.pinIndexByName.get(arg);

        if (result != null) {
            if (result.intValue() < nodes.inPinCount) {
                return result.intValue() + agents.inPins;
            }

            return result.intValue() + agents.inPins + agents.outPins;
         }

        return null;
    }

    @Override
    public Object getValue(Double time, Integer pin, ValueQuery query) {
        switch (query.getQueryType()) {
            // Pins below the end of the agent output area report AGENT; all later pins report NET.
            case AGGTYPE:
                int inboundsCount = agents.getInPinSize() + nodes.getInPinSize();
                return (pin < inboundsCount + agents.outPins)
                        ? AggregateType.AGENT : AggregateType.NET;

            case NODECOUNT:
                return nodeCount;

            case NODELIST:
                return getNodeList();
                
            case CHANGES:
            	return this.getChanges(pin);

            case VECTORDATA:
                Integer k = (Integer) query.getArgument();
                // The offset into agents.valueTerms is the pin minus both input areas minus one. A
                // negative offset, or a missing entry for argument k, raises the connection error.
                int offset = pin - nodes.getInPinSize() - agents.getInPinSize() - 1;

                if (offset < 0) {
                    throw new RuntimeException("Bad output connection from SimWorld " + this.getName() + " agent area.\n"
                            + "You appear to be requesting node data from an agent output.\n"
                            + "Please check your connections");
                }

                Term outPin = (Term) agents.valueTerms[offset].get(k);

                if (outPin == null) {
                    throw new RuntimeException("Bad output connection from SimWorld " + this.getName() + " agent area.\n"
                            + "You appear to be requesting node data from an agent output.\n"
                            + "Please check your connections");
                }
                return outPin.value(time);

            case NETWORKDATA:
                k = (Integer) query.getArgument();
                // With 2 agent inputs, 3 agent outputs and 1 node input, pin 6 gives offset 0 into
                // nodes.outPinValues; k then selects the node entry.
                offset = (pin - agents.getInPinSize() - agents.getOutPinSize() - nodes.getInPinSize());

                if (offset < 0) {
                    throw new RuntimeException("Bad output connection from NetWorld " + this.getName() + " network area.\n"
                            + "You appear to be requesting agent data from a node output.\n"
                            + "Please check your connections");
                }

                outPin = (Term) nodes.outPinValues[offset].get(k);

                if (outPin == null) {
                    throw new RuntimeException("Bad output connection from NetWorld " + this.getName() + " network area.\n"
                            + "You appear to be requesting agent data from a node output.\n"
                            + "Please check your connections");
                }
                return outPin.value(time);

            case VIEWUPDATER:
                // The updater redraws agents only on a WorldView whose monitor display contains
                // this world.
                return new ViewUpdater() {
                    private NetWorld dataSource = NetWorld.this;

                    public void updateComponent(Object component) {
                        if (component instanceof WorldView && ((WorldView) component).getAMonitor().getDisplay().contain(dataSource)) {
                            ((WorldView) component).showAgents(dataSource);
                        }
                    }
                };
            
        }

        // Query types not handled above yield null.
        return null;
    }

    @Override
    public Object getValue(Double time, String pinName, ValueQuery query) {
        // "AData" is a pseudo-pin for queries about the agent population as a whole. Counts and id
        // sets are 0 or empty before reset2 has captured the agent table.
        if (pinName.equals("AData")) {
            switch (query.getQueryType()) {
                case VECTORDATA:
                case DATA:
                    return agentTable == null ? 0 : agentTable.size();

                case VIEWUPDATER:
                    return new ViewUpdater() {
                        private NetWorld dataSource = NetWorld.this;

                        public void updateComponent(Object component) {
                            // Also registers this world for rename events whenever a view is
                            // updated, not only on reset.
                            dataSource.addVisibleCapsuleChangeListener();

                        	if (component instanceof WorldView && ((WorldView) component).getAMonitor().getDisplay().contain(dataSource)) {
                                ((WorldView) component).showAgents(dataSource);
                            }
                        }
                    };

                case AGENTCOUNT:
                    return agentTable == null ? 0 : agentTable.size();

                case AGENTIDS:
                    return agentTable == null ? new HashSet() : agentTable.keySet();

                case AGENTLIST:
                    return getAgentList();

                case AGENTBIRTHS:
                    return getBirths();

                case AGENTDEATHS:
                    return getDeaths();

                case VECTORCOMPONENT:
                    Integer k = (Integer)query.getArgument();
                    // Needs the agent table from reset2; k is the agent id.
                    return agentTable.get(k);

                default:
                    return null;
            }
        } else {
            // Any other name is translated into the combined pin layout; unknown names yield null.
            Integer pin = pinNameToNum(pinName);

            if (pin == null) {
                return null;
            }

            return getValue(time, pin, query);
        }
    }

    public Vector getNodeList() {
        if (nodes == null) {
            return new Vector();
        } else {
            return nodes.getNodeList();
        }
    }
    
    @Override
    public Collection getChanges(int pin){
    	Aggregate agg;
        int offset;
        // Pins below the end of the agent outputs go to the agents, with the node inputs
        // subtracted; later pins go to the nodes, with the agent areas subtracted. With 2 agent
        // inputs, 3 agent outputs and 1 node input, pin 4 gives agent offset 3 and pin 7 gives
        // node offset 2.
        if (pin < agents.getInPinSize() + nodes.getInPinSize() + agents.outPins) {
            agg = agents;
            offset = pin - nodes.getInPinSize();
        } else {
            agg = nodes;
            offset = pin - (agents.getInPinSize() + agents.getOutPinSize());
        }
        return agg.getChanges(offset);	
    }

    @Override
    public int getRows() {
        return 0;
    }

    @Override
    public int getCols() {
        return 0;
    }

     
     
     
    @Override
    public void cleanup() {
        agents.cleanup();
        nodes.cleanup();
    }

     
     
     
    @Override
    public Double currentValue() {
        return new Double(0.0);
    }

     
     
     
    @Override
    public void doAllInteractive() {
        nodes.doAllInteractive();
        agents.doAllInteractive();
    }

    @SuppressWarnings("unchecked")
    private void findAProxy() {
        // Runs only while this capsule or one inside it is visible and no proxy is bound yet. It
        // looks up a WorldView proxy by raw name in the scenario and the console's project.
        if ((capsule.isVisible() || capsule.containsVisibleCapsule())
                && proxy == null) {
            proxy = (UtilItem) ComponentProxy.findProxy(this.getMoniker(), simulator.getScenario(), WorldView.class, clock.getConsole().getProject());

            if (proxy == null) {
                return;
            }
            proxy.setComponent(this);
        }
    }

    private void dumpAProxy(String newName) {
        // A rename that leaves the new name inside the capsule keeps the proxy bound.
        if (newName != null && capsule.contains(newName)) {
            return;
        }

        if (proxy != null) {
            proxy.setComponent(null);
        }

        proxy = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void delete() {
        if (capsule.isVisible()) {
            dumpAProxy(null);
        }
    }

     
     
     
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // Rename events: when the old name was this capsule's, the proxy is dropped; when the new
        // name is, a proxy is looked up.
        String oldName = (String) pce.getOldValue();
        String newName = (String) pce.getNewValue();

        if (capsule.isMe(oldName)) {
            dumpAProxy(newName);
        } else if (capsule.isMe(newName)) {
            findAProxy();
        }
    }

     
     
     
    @Override
    public boolean contains(String compName) {
        // True for the world's own name or for any name that the nodes or agents contain.
        return
                name.equals(compName)
                || nodes.contains(compName)
                || agents.contains(compName);
    }
    

}
