/*
 * Runs a fixed number of nodes, all built from one generator, as a single simulator whose output
 * pins carry one value per node. The constructor sizes the network and resolves its connector.
 * populate then creates the nodes, registers their scopes by index, and builds three things for
 * each output pin: a map from node index to that node's pin term, a map of last reported values,
 * and a change list; initPins then publishes each pin to scripts. On reset, reset1 links the nodes
 * once through the connector and refreshes the scope globals, reset2 resets every node and reports
 * all values, and each later step runs iterate and then postProcess, whose collectOut records only
 * the values that changed. getValue answers queries by pin name or pin index.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.common.AggregateType;
import nova.common.OutputChange;
import nova.common.ValueQuery;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.Model;
import nova.visual.doc.DocumentView;
import nova.visual.doc.util.UtilItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class NodeNetwork extends Simulator implements PropertyChangeListener, Simulator.Aggregate {

	/**
	 * Nodes in index order; every per-node loop below walks this vector.
	 */
	public Vector nodes = new Vector();
	public Vector pendingNodes = new Vector();
	/**
	 * Node index to that node's scope; NODE, NODES and supervector read from it.
	 */
	public HashMap nodeScopes = new HashMap();
	public int inPinCount, outPinCount, nodeCount;
	public boolean connected = false;
	/**
	 * These arrays are indexed from 0 to outPinCount - 1, while outside pin numbers also count the
	 * input pins, so callers subtract inPinCount.
	 */
	public HashMap outPinValues[];
	public HashMap lastOutValues[];
	/**
	 * Integer id to Node; handed to each node's connectUp and read by toNode.
	 */
	public Hashtable nodesById;
	public Vector outputChangeLists[];
	public NodeNetwork.Connector connector;
	public SimGen generator;
	UtilItem proxy;

	/**
	 * Pin name to its outside pin index, which counts the input pins first.
	 */
	public HashMap pinIndexByName = new HashMap();
	/**
	 * One SimGen per spec object, shared by every network built from that spec until clear is
	 * called.
	 */
	static private HashMap genCache = new HashMap();

	public static void clear() {
		genCache.clear();
	}
	
	/**
	 * A second call with an equal spec reuses the cached generator instead of building a new one.
	 */
	public static Simulator newNodeNetwork(String name, Object spec) {
		SimGen gen = (SimGen)genCache.get(spec);
		
		if (gen == null) {
			gen = new SimGen(spec, null);
			genCache.put(spec, gen);
		}
		
		return gen.newInstance(name);
	}
	
	public NodeNetwork() {}
	
	public NodeNetwork(String theName, SimGen theGen, Object theConnector, Object theNodeCount, SimGen capsuleGen,NSConsole theConsole) {
		// A null console falls back to the current console.
		super(theName, capsuleGen, NSUtil.nullValue(theConsole) ? NSConsole.currentConsole : theConsole);
		// A network named undefined is left bare: no nodes, pins or connector are built.
		if ("undefined".equals(theName)) return;
		generator = theGen;
		init((Integer)Context.jsToJava(theNodeCount, Integer.class), theConnector);
		// init already made a scope; this fresh one is the scope that populate and initPins use.
		scope = NSScope.newNSScope(engine);	
		// populate must run first, because initPins walks the pin names that populate records.
		populate(generator);
		initPins(scope);
	}
	
	public String getClassName() {
		return "NodeNetwork";
	}


	public void init(Integer numNodes, Object connectorSpec) {
		nodeCount = numNodes;
		connector = toConnector(connectorSpec);
		scope = NSScope.newNSScope(engine);
	}
	
	public boolean reset(Clock parentClock, NSScope globalScope) {
		return reset(parentClock, globalScope, ResetType.HARD);
	}

	public boolean reset(Clock parentClock, NSScope globalScope, ResetType type) {
		reset1(parentClock, globalScope);

		if (capsule != null) addVisibleCapsuleChangeListener(); 
		reset2(type);
		findAProxy();
		return true;

	}
		
	public void reset1(Clock parentClock,  NSScope globalScope) {
		// The clock is stored before reset2, which hands it to each node, and before blast, which
		// stamps changes with its time.
		clock = parentClock;

		// Node connections are computed only once, on the first reset.
		if (!connected) {
			connected = true;	
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				((Node)it.next()).connectUp(nodesById, connector);
			}
		}
		
		scope.setClock(clock);
		engine.put("c$$$$", clock);
		
		// The scope is cleared on every reset, so count and Super have to be put back afterwards.
		scope.clear();
		scope.putGlobal("count", Integer.valueOf(nodeCount));		

		// A given global scope replaces the stored one; a null keeps the scope from the previous
		// reset.
		if (globalScope != null) {
			scope.putGlobal("Super", globalScope);
			this.globalScope = globalScope;
		}
		else if (this.globalScope != null) scope.putGlobal("Super", this.globalScope);

		for (int i = 0; i < outPinCount; i++) outputChangeLists[i].clear();
	}
	
	public void reset2() {
		reset2(ResetType.HARD);
	}
	
	public void reset2(ResetType type) {
		Node n;
		int nodeId;

		for (Iterator it = nodes.iterator(); it.hasNext();) {
			n = (Node)it.next();
			nodeId = n.index;
			// Every node is reset with the network's scope as its global scope.
			n.reset(clock, scope, type);
			
			for (int i = 0; i < outPinCount; i++) {
				// Seeds the last values with the post-reset values, so the first collectOut
				// compares against them.
				lastOutValues[i].put(nodeId, n.outPins[i].value());	
			}
		}

		// Reports every node's value, so listeners start each run from a full snapshot rather than
		// from changes.
		blast();	
	}

	public static NativeFunction newNetworkFunction = (NativeFunction)Engine.evalGlobal("newNodeNetwork");
	public static NativeFunction outPinValueFunction = (NativeFunction)Engine.evalGlobal("outPinValueNet");
	
	void initPins(NSScope scope) {
		Context cx = Context.enter();

		for (Iterator it = pinIndexByName.keySet().iterator(); it.hasNext();) {		
			String key = (String)it.next();
			// Asks the script helper for a value bound to this pin name and network, then exposes
			// it both as a scope global and as a property of the network.
			Object value = outPinValueFunction.call(cx, scope, scope, new Object[] {key, this});

			scope.putGlobal(key, value);
			ScriptableObject.putProperty(this, key, value);
		}
		
		Context.exit();
	}

	public void iterate() {
		// Every node takes its stage values before any node computes, so linked nodes read one state.
		for (Iterator it = nodes.iterator(); it.hasNext();) ((Node)it.next()).applyStage();
		for (Iterator it = nodes.iterator(); it.hasNext();) 
			((Node)it.next()).iterate();
	}
	public void postProcess() {
		// All nodes finish post-processing before collectOut, so the changes it records reflect
		// the final values of the step.
		for (Iterator it = nodes.iterator(); it.hasNext();) 
			((Node)it.next()).postProcess();	
		collectOut();
	}

	// Records, per output pin, only the node values that changed since the last step.
	public void collectOut() {
		for (int i = 0; i < outPinCount; i++) {
			outputChangeLists[i].clear();
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				Node n = (Node)it.next();
				int nodeId = n.index;
				// Example: if the last value was 0.0 and the term now gives 1.5, a change (time,
				// id, 1.5) is added and 1.5 becomes the last value; an equal value adds nothing.
				Object nv = ((Term)outPinValues[i].get(nodeId)).value();
				if (!lastOutValues[i].get(nodeId).equals(nv)) {
					outputChangeLists[i].add(new OutputChange(clock.time.doubleValue(), Integer.valueOf(nodeId), nv));
					lastOutValues[i].put(nodeId, nv);
				}	
			}
		}		
	}
	
	/**
	 * Unlike collectOut, this adds one entry per node per pin whether or not the value changed.
	 */
	public void blast() {for (int i = 0; i < outPinCount; i++) {
			
			outputChangeLists[i].clear();
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				Node n = (Node)it.next();
				Object nv = lastOutValues[i].get(n.index);
				outputChangeLists[i].add(new OutputChange(clock.time.doubleValue(), Integer.valueOf(n.index), nv));				
			}
		}		
	}
	
	public Collection getOutputChanges(int pin) {
		// With 2 input pins, outside pin 3 maps to change list 1.
		return outputChangeLists[pin - inPinCount];
	}
	
	public void populate(SimGen gen) {
		Node n;
		nodeScopes = new HashMap();
		nodesById = new Hashtable();
		for (int i = 0; i < nodeCount; i++) {
			// Nodes are named after the network with their index, such as net_0 and net_1 for a
			// network named net.
			n = (Node)gen.newInstance(String.format("%s_%d", name, i), Node.nodeConstructor);
			n.setContainer(this);
			nodeScopes.put(Integer.valueOf(i), n.scope);
			n.initNode(i, this);
			nodes.add(n);
			put(i, this, n);
			nodesById.put(Integer.valueOf(i), n);
			n.setNodeNetworkProperties(this, nodeScopes);
		}

		// Pin counts come from the first node, so nodeCount must be at least 1 or elementAt
		// throws.
		Node first = (Node) nodes.elementAt(0);
		outPinCount = first.getOutPinSize();
		inPinCount = first.getInPinSize();
		
		outPinValues = new HashMap[outPinCount];
		lastOutValues = new HashMap[outPinCount];
		outputChangeLists = new Vector[outPinCount];

		for (int i = 0; i < outPinCount; i++) {
			outPinValues[i] = new HashMap();
			lastOutValues[i] = new HashMap();
			outputChangeLists[i] = new Vector();

			for (Iterator it = nodes.iterator(); it.hasNext();) {
				n = (Node)it.next();
				outPinValues[i].put(n.index, n.outPins[i]);
				// Last values start at 0.0 until reset2 seeds them with real values.
				lastOutValues[i].put(n.index, 0.0);
			}

			// The pin name is taken from node 0's term; for example, with 2 inputs, output pin 0
			// named x is stored as x to 2.
			pinIndexByName.put(((Term)outPinValues[i].get(0)).name, Integer.valueOf(i + inPinCount));
		}
	}
	
	public Object supervector(Integer nodeId, String valueName, Integer index) {
		return supervector(nodeId).get(valueName);
	}

    public NSComponent getComponent(Vector address) {
        // All nodes share one layout, so the first node resolves the address; it gets a shallow
        // copy, which leaves the caller's vector as it was.
        return ((Node) nodes.elementAt(0)).getComponent((Vector)address.clone());
    }
	
	public void pushDynamics(Vector dx, String name, String address) {
		// Prefixes the address with Super.Super. and passes each node its own index.
		address = "Super.Super."+address;
		for (Iterator it = nodes.iterator(); it.hasNext();){
			Node n = (Node) it.next();
			n.pushDynamics(dx, name, address, Integer.valueOf(n.index));
		}
	}
	
	public void setNetNodeProperties(NetWorld netWorld) {
		this.netWorld = netWorld;
		
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			((Node)it.next()).setNetNodeProperties(netWorld);
		}
	}
	
	public void initialize(Map inits) {
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			((Node)it.next()).initialize(inits);
		}
	}
	
	/**
	 * These three helpers give null unless the parent simulator is a SimWorld.
	 */
	Set[][] getCellAgents() {
		if (simulator != null && simulator instanceof SimWorld)
			return ((SimWorld)simulator).agents.cellScopes;
		else return null;
	}
	
	Object myAgentScope(int i,int j) {
		if (simulator != null && simulator instanceof SimWorld)
			return ((SimWorld)simulator).myagentscope(i,j);
		else return null;
	}
	
	Object myAgent(int i,int j) {
		if (simulator != null && simulator instanceof SimWorld)
			return ((SimWorld)simulator).myagent(i,j);
		else return null;
	}

	public Vector getNodeList() {
		return nodes;
	}

	public NSScope supervector(Integer nodeId) {
		return (NSScope)nodeScopes.get(nodeId);
	}
	
	public Object supervector(Integer nodeId, String valueName) {
		return ((NSScope)nodeScopes.get(nodeId)).get(valueName);
	}
	
	public static void jsStaticFunction_clear() {
		NodeNetwork.clear();
	}
	
	public Object jsFunction_NODE(Object nodeId) {
		// Script id values are converted to Integer; an unknown id gives null.
		return supervector((Integer)Context.jsToJava(nodeId, Integer.class));
	}
	
	public Object jsFunction_NODE_VALUE(Object nodeId, Object vname) {
		return supervector((Integer)Context.jsToJava(nodeId, Integer.class), (String)Context.jsToJava(vname, String.class));
	}
	
	// Accepts either a node id or a Node itself.
	private Node toNode(Object nodeOrId) {
		Node result;
		// Numbers are looked up as ids, and a missing id gives null; any other value is cast
		// straight to Node.
		if (nodeOrId instanceof Number) {
			Integer id = (Integer)Context.jsToJava(nodeOrId, Integer.class);
			result = (Node)nodesById.get(id);
		} else {
			result = (Node)nodeOrId;
		}

		return result;			
	}
	
	public Object jsFunction_CONNECTIONS_OUT(Object nodeOrId) {
		Node n = toNode(nodeOrId);
		if (n == null) return null;
		return n.getJSConnectsOut();
	}
	
	public Object jsFunction_CONNECTIONS_IN(Object nodeOrId) {
		Node j = toNode(nodeOrId);
		if (j == null) return null;
		return j.getJSConnectsIn();
	}

	public Object jsFunction_OUTFLOW(Object nodeOrId) {
		Node n = toNode(nodeOrId);
		if (n == null) return null;
		return n.getOutStrength();
	}
	
	public Object jsFunction_INFLOW(Object nodeOrId) {
		Node n = toNode(nodeOrId);
		if (n == null) return null;
		return n.getInStrength();
	}

	public Object jsGet_NODES() {
		// Node scopes as a script array, in the order of the map's values.
		return NSUtil.javaToJSArray(scope, nodeScopes.values().toArray());
	}

	public Object jsGet_NODE_COUNT() {
		return Integer.valueOf(nodeScopes.size());
	}
	
    /**
     * Self is the network's scope, Super the global scope, self the network and super its parent
     * simulator.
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

	public Object jsGet_ids() {
		Object[] objs = nodesById.keySet().toArray();
		return Context.getCurrentContext().newArray(this, objs);
	}
	
	
	public static Simulator jsStaticFunction_newCellNetwork(Object spec, Object key) {
		String name = (String)Context.jsToJava(spec,String.class);
		// Any failure is printed and null is returned to the script.
		try {
			return newNodeNetwork(name, key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Object jsFunction_getValue(Object time, Object pinName, Object kind, Object key) {
		Double jTime = (Double)Context.jsToJava(time, Double.class);
		String varName = (String)Context.jsToJava(pinName, String.class);	
		String aggType = (String)Context.jsToJava(kind, String.class);
		// Converts the script arguments, parses the query from its kind and key, and turns the
		// answer back into a script value.
		return ValueQuery.toResult(aggType, getValue(jTime, varName, ValueQuery.parse(aggType, key)), scope);
	}

	public int getInPinSize() {
		return ((Node)nodes.elementAt(0)).getInPinSize();
	}
		
	public int getOutPinSize() {
		return ((Node)nodes.elementAt(0)).getOutPinSize();
	}
	
	public Object getValue(Double time, Integer pinIndex, ValueQuery q) {
		Object id;
		
		switch (q.getType()) {
		case AGGTYPE:
			return AggregateType.NET;
		case NODECOUNT:
			return nodeCount;
		case NODELIST:
			return getNodeList();
		case CHANGES:
			return getChanges(pinIndex.intValue());
		case DATA:
		case VECTORDATA:			
			// The query parameter is the node id; the value is that node's term value at the
			// requested time.
			id = (Integer)q.getParameter();
			return ((Term)outPinValues[pinIndex.intValue() - inPinCount].get(id)).value(time);
		case VIEWUPDATER:
			// The returned callback does nothing until a proxy is bound; after that it sets the
			// view's step from args[0] and refreshes it.
			return new ViewUpdater() {
				public void updateView(Object[] args) {
					if (proxy == null) return;
					
					((DocumentView)proxy).setStep(((Integer)args[0]).intValue());
					((DocumentView)proxy).refresh(new Model[0]);
				}
			};
		default:
			return null;
		}		
	}
	
	public Object getValue(Double time, String name, ValueQuery q) {
		Integer pinIndex =(Integer)pinIndexByName.get(name);
		// An unknown pin name gives null.
		if (pinIndex == null) return null;
		return getValue(time, pinIndex, q);
	}
	
	public Collection getChanges(int pin) {
		// Same mapping as getOutputChanges, but the input count is read from the first node.
		return outputChangeLists[pin - getInPinSize()];
	}
	
	public Double currentValue() {
		return 0d;
	}
	
	// A connector may be given as a matrix, a function, or the name of a global holding either.
	private Connector toConnector(Object spec) {
		Connector result = null;
		
		if (spec instanceof NativeArray) {
			// The matrix is copied to Java once; entry [s][t] must be a Number and is the strength
			// from s to t.
			final Object[][] ar = NSUtil.jsToJavaMatrix((NativeArray)spec);
			result = new Connector() {
				public Double valueAt(int s, int t) {
					return Double.valueOf(((Number)ar[s][t]).doubleValue());
				}
			};
		} else if (spec instanceof NativeFunction) {
			final NativeFunction function = (NativeFunction)spec;
			result = new Connector() {
				public Double valueAt(int s, int t) {
					Context cx = Context.enter();
					try {
						// The function is called with (source, target) against the parent
						// simulator's scope; any exception, including a result that is not a
						// Double, gives 0, which leaves the pair unlinked.
						Object r = function.call(cx, Engine.globalScope, simulator.scope, new Object[] {Integer.valueOf(s), Integer.valueOf(t)});
						Double cc = (Double)r;
						Context.exit();
						return cc;
					} catch (Exception e) {
						Context.exit();
						return Double.valueOf(0);
					}
				} 
			};
		} else if (spec instanceof String) {
			try {
				// The string is evaluated as a global expression and its result resolved again, so
				// it may name a matrix or a function; if evaluation fails, no links are made.
				result = toConnector(Engine.evalGlobal((String)spec));
			} catch (Exception e) {
				result = new Connector() {
					public Double valueAt(int s, int t) {
						return Double.valueOf(0);
					}
				};
			}
		} else {
			// Any other spec gives a connector that returns only zeros, so the network has no
			// links.
			result = new Connector() {
				public Double valueAt(int s, int t) {
					return Double.valueOf(0);
				}
			};
		}
		
		return result;
	}
	
	public void doAllInteractive() {
		for (Iterator it = nodes.iterator(); it.hasNext();) {		
			((Node)it.next()).doAllInteractive();
		}
	}	

	private void findAProxy() {
		if (capsule == null) return;
		
		// A view is looked up only while this capsule or one inside it is visible and no proxy is
		// bound yet.
		if ((capsule.isVisible() || capsule.containsVisibleCapsule()) && proxy == null) {
			proxy = (UtilItem)ComponentProxy.findProxy(getMoniker(), simulator.getScenario(), DocumentView.class, clock.getConsole().getProject());
			if (proxy == null) {
				return;
			}
			
			proxy.setComponent(this);
		}
	}
	
	private void dumpAProxy(String whoNeedsMe) {
		if (proxy == null) return;
		// The proxy is released unless the new moniker still lies inside this network's capsule.
		if (whoNeedsMe == null || !capsule.contains(whoNeedsMe)) {
			proxy.setComponent(null);
			proxy = null;
			return;
		}
	}

	public void delete() {
		if (capsule.isVisible()) dumpAProxy(null);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String oldMoniker = (String)evt.getOldValue();
		String newMoniker = (String)evt.getNewValue();
		// On a rename, the proxy is released if the old moniker was this capsule, or looked up if
		// the new one is.
		if (capsule.isMe(oldMoniker)) dumpAProxy(newMoniker);
		else if (capsule.isMe(newMoniker)) findAProxy();
	}
	
	public interface Connector {
		/**
		 * Strength of the link from source to target; zero means no link.
		 */
		public Double valueAt(int source, int target);
	}

	/**
	 * One node's scope and index, handed to displays as a snapshot.
	 */
	public static class ScopeI {
		public final int i;
		public final NSScope scope;

		public ScopeI(int i, NSScope scope) {
			this.i = i;
			this.scope = scope;
		}
	}

	public boolean contains(String moniker) {
		// Matches this network's own name or the name of any capsule inside its nodes.
		if (name.equals(moniker)) return true;
		for (Iterator it = nodes.iterator(); it.hasNext();) 
			if (((Node)it.next()).contains(moniker)) return true;
		return false;
	}
}
