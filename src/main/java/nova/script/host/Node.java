/*
 * A capsule placed at one index in a node network, holding weighted links to the other nodes of
 * that network. initNode binds the index and the script names. connectUp, driven by the network,
 * writes each nonzero link into this node's outgoing maps and into the target's incoming maps,
 * keyed both by Node and by index, and adds up the strengths as it goes. The getJSConnects methods
 * turn those maps into script arrays of source, target, strength and n_strength records. newNode
 * builds a node through a script constructor that is looked up once from the global engine.
 */
package nova.script.host;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.SimGen;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class Node extends Capsule {
	public NodeNetwork network;
	public int index;
	/**
	 * Totals of outgoing and incoming link strengths, built up only by connectUp.
	 */
	public double outStrength = 0.0;
	public double inStrength = 0.0;
	/**
	 * Each map goes from Node to strength; the ById maps below hold the same strengths keyed by
	 * node index.
	 */
	private HashMap connectsOut = new HashMap(), connectsIn = new HashMap();
	private HashMap connectsOutById = new HashMap(), connectsInById = new HashMap();
 
	public void initNode(int index, NodeNetwork network) {
		this.index = index;
		this.network = network;
		nodeId = index;
		// Scripts in the node see its scope as Self, the node object as self and its network as
		// Super.
		ScriptableObject.putProperty(this, "Self", this.scope);
		ScriptableObject.putProperty(this, "self", this);
		ScriptableObject.putProperty(this, "Super", network);
	}
	
	// Links this node to every other node whose connection strength is nonzero, in both directions.
	public void connectUp(Map nodes, NodeNetwork.Connector connector) {
		Node n;
		Integer nodeId;
		Double conn;
		for (Iterator it = nodes.keySet().iterator();it.hasNext();) {
			n = (Node)nodes.get(nodeId = (Integer)it.next());
			// Self-links are skipped, so the connector's diagonal is never read.
			if (nodeId.intValue() == index) continue;
			conn = connector.valueAt(index, nodeId.intValue());
			// Zero means no link; negative strengths are kept and still added to the totals.
			if (conn.doubleValue() == 0) continue;

			// Totals are added to, not replaced, so each node may be connected only once;
			// NodeNetwork guards this with its connected flag.
			connectsOut.put(n, conn);
			connectsOutById.put(n.index, conn);
			outStrength += conn.doubleValue();
			n.connectsIn.put(this, conn);
			n.connectsInById.put(index, conn);
			n.inStrength += conn.doubleValue();
		}
	}
	public Object getJSConnectsOutIds() {
		return NSUtil.javaToJSArray(this,connectsOutById.keySet().toArray());
	}

	public Object getJSConnectsOut() {
		Node n;
		ScriptableObject obj;
		Double conn;
		Object[] objs = new Object[connectsOut.size()];
		int index = 0;
		for (Iterator it = connectsOut.keySet().iterator();it.hasNext();) {
			n = (Node)it.next();
			conn = (Double)connectsOut.get(n);

			// Builds a plain script object in this node's scope, which needs a Context already
			// entered on this thread.
			obj = (ScriptableObject)Context.getCurrentContext().newObject(this); 
			ScriptableObject.putProperty(obj, "source", Integer.valueOf(this.index));
			ScriptableObject.putProperty(obj, "target", Integer.valueOf(n.index));
			ScriptableObject.putProperty(obj, "strength", conn);
			// Share of this node's total output: with outgoing strengths 2 and 3, the two links
			// get 0.4 and 0.6.
			ScriptableObject.putProperty(obj, "n_strength", Double.valueOf(conn.doubleValue() / outStrength)); 

			objs[index++] = obj;
		}
		
		return NSUtil.javaToJSArray(this,objs);
	}

	public double getOutStrength() {
		return outStrength;
	}
	
	public double getInStrength() {
		return inStrength;
	}

	public Object getJSConnectsIn() {
		Node n;
		Double conn, outStrength;
		Object[] objs = new Object[connectsIn.size()];
		int index = 0;
		ScriptableObject obj;
		for (Iterator it = connectsIn.keySet().iterator();it.hasNext();) {
			n = (Node)it.next();
			conn = (Double)connectsIn.get(n);
			// Normalises by the source node's outgoing total, so n_strength is the share of the
			// source's output that reaches this node.
			outStrength = n.outStrength;

			obj = (ScriptableObject)Context.getCurrentContext().newObject(this); 
          	ScriptableObject.putProperty(obj, "target", Integer.valueOf(this.index));
          	ScriptableObject.putProperty(obj, "source", Integer.valueOf(n.index));
          	ScriptableObject.putProperty(obj, "strength", conn);
          	ScriptableObject.putProperty(obj, "n_strength", Double.valueOf(conn.doubleValue() / outStrength.doubleValue())); 
		
			objs[index++] = obj;
		}
		
		
		return NSUtil.javaToJSArray(this, objs);
	}

	 public Object myShare(Node otherNode,Double dist) {
		 return null;
	 }
	 
	/**
	 * Resolved once, when the class loads, from the global newNode script function.
	 */
	static NativeFunction nodeConstructor = (NativeFunction)Engine.evalGlobal("newNode");
	public static Node newNode(String name, Object x, Object y, Object w, Object h, Object minw, Object minh, Object axis, String model, SimGen gen, NSConsole console) {
		return (Node)nodeConstructor.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {name, x, y, w, h, minw, minh, axis, model, gen, console});
	}	
	
	public Node() {}
	
	public Node(String name, Object x, Object y, Object w, Object h, Object minw, Object minh, Object axis, String model, SimGen gen, NSConsole console) {
		super(name, x, y, w, h, minw, minh, axis, model, gen,console);
	}

    public Object jsGet_core() {
        return this;
    }
    public Object jsGet_id() {
        return Integer.valueOf(index);
    }

    public String toString() {
        return String.format("[Node %s %x]", name, hashCode());
    }

    public Object getDefaultValue(Class clazz) {
        return toString();
    }

	public String getClassName() {
		return "Node";
	}

	public Set keySetOut() {
		return connectsOut.keySet();
	}
	
	public Double getConnectOut(int id) {
		Double d = (Double)connectsOutById.get(id);
		// An id with no outgoing link gives 0.0 rather than null.
		return d == null ? 0.0 : d.doubleValue();
	}

}
