/*
 * Holds a drawing's wires, each a Connection from a source item's output port index to a target
 * item's input port index, in a LinkedHashSet that keeps the order they were added. connect adds a
 * wire and tells both ends: the linkWire and connectPort hooks, then onConnected. Each removal
 * path takes the wire out and calls onDisconnected on both ends, and most also undo
 * disconnectPort, unlinkWire or removePortSource. Queries scan every wire and return PortRefs or
 * Connections in insertion order. remapPorts moves wires when an item's port names change, and
 * drawUnder, drawOver and describe walk the wires in order.
 */
package nova.util;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import nova.common.NamedObject;
import nova.common.WireEndpoint;
import nova.visual.doc.DocItem;
import nova.visual.doc.PortedItem;
import nova.visual.util.PortAware;
import nova.visual.util.PortRef;
import nova.visual.view.PortMode;

public class WireSet {
	private HashSet wires = new LinkedHashSet();

	/**
	 * Keeps only the wires with both ends in items and fires onConnected on both ends of each. The
	 * result holds the same Connection objects as the given set, not copies.
	 */
	public static WireSet subset(Vector items, WireSet wires) {
		WireSet subset = new WireSet();
		Iterator i = wires.wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (items.contains(c.source) || items.contains(c.target)) {
				if (items.contains(c.source) && items.contains(c.target)) {
					subset.wires.add(c);
					c.source.onConnected(c.source, c.sourceIndex, c.target, c.targetIndex);
					c.target.onConnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				}
			}
		}
		return subset;
	}

	/**
	 * Removes every wire leaving the given source port whose target port is not in targets. The
	 * labelled continue skips wires that match a listed target. Removal goes through the iterator
	 * so that the scan can go on.
	 */
	private void disconnectExcept(DocItem source, int sourceIndex, PortRef[] targets) {
		Iterator i = wires.iterator();
		outer: while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.source.equals(source) &&
				c.sourceIndex == sourceIndex) {
				for (int n = 0; n < targets.length; n++) {
					if (c.target.equals(targets[n].getObject()) &&
						c.targetIndex == targets[n].getIndex().intValue()) {
						continue outer;
					}
				}
				i.remove();
				c.source.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				c.target.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				if (c.target instanceof PortedItem) {
					PortRef sourceRef = new PortRef(source, Integer.valueOf(sourceIndex));
					((PortedItem)c.target).removePortSource(c.targetIndex, sourceRef);
				}
				if (c.target instanceof PortAware
					&& c.source instanceof PortAware) {
					((PortAware)c.source).disconnectPort((PortAware)c.target, c.sourceIndex);
					((PortAware)c.target).disconnectPort((PortAware)c.source, c.targetIndex);
				}
			}
		}
	}
	public void removeOutputPortLinks(DocItem item, int index) {
		removeOutputPort(item, index);
	}
	
	public void removeInputPortLinks(DocItem item, int index) {
		removeInputPort(item, index);
	}

	/**
	 * When index is 0 or more, every wire into that port of item is cleared first. Then each
	 * listed PortRef is wired as a source into item at index.
	 */
	public void connectAll(PortRef[] targetWires, DocItem item, int index) {
		if (index >= 0) {
			// remove all input connections on set multi input port
			removeInputPortLinks(item, index);
		}
		for (PortRef targetWire : targetWires) {
			connectFrom(targetWire, item, index);
		}
	}
	
	/**
	 * Here item and index are the source port. Wires from it to targets that are not listed are
	 * dropped. Then each listed target is connected and told, through addPortSource, that item's
	 * port feeds its port index.
	 */
	public void replaceConnections(DocItem item, int index, PortRef[] sourceWires) {
		disconnectExcept(item, index, sourceWires);
		for (PortRef sourceWire : sourceWires) {
			connectTo(item, index, sourceWire);
			NamedObject sourceObj = sourceWire.getObject();
			if (sourceObj instanceof PortedItem) {
				PortRef targetPort = new PortRef(item, Integer.valueOf(index));
				int sourceIndex = sourceWire.getIndex().intValue();
				((PortedItem)sourceObj).addPortSource(sourceIndex, targetPort);
			}
		}
	}

	public void connectFrom(PortRef sourceWire, DocItem targetItem, int targetIndex) {
		DocItem sourceItem = (DocItem)sourceWire.getObject();
		int sourceIndex = sourceWire.getIndex().intValue();
		connect(sourceItem, sourceIndex, targetItem, targetIndex);		
	}
	
	public void connectTo(DocItem sourceItem, int sourceIndex, PortRef targetWire) {
		DocItem targetItem = (DocItem)targetWire.getObject();
		int targetIndex = targetWire.getIndex().intValue();
		connect(sourceItem, sourceIndex, targetItem, targetIndex);		
	}

	/**
	 * A WireEndpoint target has every wire into that port removed first, so after this call the
	 * new wire is the only one into that port. The Connection is added before onConnected runs on
	 * both ends.
	 */
	public void connect(DocItem sourceItem, int sourceIndex, DocItem targetItem, int targetIndex) {
		if (targetItem instanceof WireEndpoint) {
			removeInputPort(targetItem, targetIndex);
		}
		if (sourceItem instanceof WireEndpoint) {
			targetItem.linkWire((WireEndpoint)sourceItem, sourceIndex, targetIndex);
		}
		if (targetItem instanceof PortAware
			&& sourceItem instanceof PortAware) {
			((PortAware)sourceItem).connectPort((PortAware)targetItem, sourceIndex);
			((PortAware)targetItem).connectPort((PortAware)sourceItem, targetIndex);
		}
		wires.add(new Connection(sourceItem, sourceIndex, targetItem, targetIndex));
		sourceItem.onConnected(sourceItem, sourceIndex, targetItem, targetIndex);
		targetItem.onConnected(sourceItem, sourceIndex, targetItem, targetIndex);
	}

	public void addAll(WireSet wires) {
		this.wires.addAll(wires.wires);
	}
	
	/**
	 * Returns the source ports wired into the given input port, in wire order, or an empty array.
	 */
	public PortRef[] getSourceWires(DocItem item, int index) {
		Vector connections = new Vector();
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.target.equals(item) &&
				c.targetIndex == index) {
				PortRef source = new PortRef(c.source, Integer.valueOf(c.sourceIndex));
				connections.add(source);
			}
		}
		return (PortRef[])connections.toArray(new PortRef[0]);
	}
	
	/**
	 * Builds a new set with each wire's ends replaced through itemMap. A wire is dropped when
	 * either end has no mapping. onConnected runs inside connect and then once more here.
	 */
	public WireSet remap(HashMap itemMap) {
		WireSet copy = new WireSet();
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			DocItem source = (DocItem)itemMap.get(c.source);
			DocItem target = (DocItem)itemMap.get(c.target);
			if (source == null || target == null) continue;
			copy.connect(source, c.sourceIndex, target, c.targetIndex);
			source.onConnected(source, c.sourceIndex, target, c.targetIndex);
			target.onConnected(source, c.sourceIndex, target, c.targetIndex);
		}
		return copy;
	}

	public Collection getSourceWires(DocItem item) {
		Vector connections = new Vector();
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.target.equals(item)) {
				PortRef source = new PortRef(c.source, Integer.valueOf(c.sourceIndex));
				connections.add(source);
			}
		}
		return connections;
		
	}

	public Collection getOutgoingConnections(DocItem outlet) {
		Vector outgoingConnections = new Vector();
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.source.equals(outlet)) {
				outgoingConnections.add(c);
			}
		}
		return outgoingConnections;
		
	}
	
	public Collection getIncomingConnections(DocItem inlet) {
		Vector incomingConnections = new Vector();
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.target.equals(inlet)) {
				incomingConnections.add(c);
			}
		}
		return incomingConnections;
	}

	/**
	 * Returns the target ports fed by the given output port, in wire order, or an empty array.
	 */
	public PortRef[] getTargetWires(DocItem item, int index) {
		Vector connections = new Vector();
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.source.equals(item) &&
				c.sourceIndex == index) {
				PortRef target = new PortRef(c.target, Integer.valueOf(c.targetIndex));
				connections.add(target);
			}
		}
		return (PortRef[])connections.toArray(new PortRef[0]);
	}
	
	/**
	 * Removes each wire that matches all four values. Unlike removeOutputPort and removeInputPort,
	 * it calls neither removePortSource nor unlinkWire.
	 */
	public void disconnect(DocItem sourceItem, int sourceIndex, DocItem targetItem, int targetIndex) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.source.equals(sourceItem) &&
				c.target.equals(targetItem) &&
				c.sourceIndex == sourceIndex &&
				c.targetIndex == targetIndex) {
				i.remove();
				sourceItem.onDisconnected(sourceItem, sourceIndex, targetItem, targetIndex);
				targetItem.onDisconnected(sourceItem, sourceIndex, targetItem, targetIndex);
				if (c.target instanceof PortAware
					&& c.source instanceof PortAware) {
					((PortAware)c.source).disconnectPort((PortAware)c.target, sourceIndex);
					((PortAware)c.target).disconnectPort((PortAware)c.source, targetIndex);
				}
			}
		}
	}
	
	/**
	 * Removes every wire with the item at either end. Here onDisconnected runs before the wire
	 * leaves the set.
	 */
	public void removeAllConnections(DocItem target) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.source.equals(target) ||
				c.target.equals(target)) {
				c.source.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				c.target.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				i.remove();
				if (c.target instanceof PortAware
					&& c.source instanceof PortAware) {
					((PortAware)c.source).disconnectPort((PortAware)c.target, c.sourceIndex);
					((PortAware)c.target).disconnectPort((PortAware)c.source, c.targetIndex);
				}
			}
		}
	}

	public void removeOutgoingConnections(DocItem target) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.source.equals(target)) {
				c.source.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				c.target.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				i.remove();
				if (c.target instanceof PortAware
					&& c.source instanceof PortAware) {
					((PortAware)c.source).disconnectPort((PortAware)c.target, c.sourceIndex);
					((PortAware)c.target).disconnectPort((PortAware)c.source, c.targetIndex);
				}
			}
		}
	}

	public void removeIncomingConnections(DocItem target) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.target.equals(target)) {
				c.source.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				c.target.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				i.remove();
				if (c.target instanceof PortAware
					&& c.source instanceof PortAware) {
					((PortAware)c.source).disconnectPort((PortAware)c.target, c.sourceIndex);
					((PortAware)c.target).disconnectPort((PortAware)c.source, c.targetIndex);
				}
			}
		}
	}
	
	public void removeOutputPort(PortRef portRef) {
		DocItem docItem = (DocItem)portRef.getObject();
		int portIndex = portRef.getIndex().intValue();
		removeOutputPort(docItem, portIndex);
	}

	/**
	 * Removes every wire from the item's output port. Each target that is a PortedItem also drops
	 * this port from its sources for its port index.
	 */
	public void removeOutputPort(DocItem item, int index) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.source.equals(item) && c.sourceIndex == index) {
				i.remove();
				c.source.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				c.target.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				if (c.target instanceof PortedItem) {
					PortRef sourceRef = new PortRef(item, Integer.valueOf(index));
					((PortedItem)c.target).removePortSource(c.targetIndex, sourceRef);
				}
				if (c.target instanceof PortAware
					&& c.source instanceof PortAware) {
					((PortAware)c.source).disconnectPort((PortAware)c.target, c.sourceIndex);
					((PortAware)c.target).disconnectPort((PortAware)c.source, c.targetIndex);
				}
			}
		}
	}
	
	/**
	 * Removes every wire into the item's input port and unlinks each WireEndpoint source before
	 * the disconnect callbacks run.
	 */
	public void removeInputPort(DocItem item, int index) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			if (c.target.equals(item) && c.targetIndex == index) {
				if (c.source instanceof WireEndpoint) {
					item.unlinkWire((WireEndpoint)c.source, c.sourceIndex, c.targetIndex);
				}
				if (c.target instanceof PortAware
					&& c.source instanceof PortAware) {
					((PortAware)c.source).disconnectPort((PortAware)c.target, c.sourceIndex);
					((PortAware)c.target).disconnectPort((PortAware)c.source, c.targetIndex);
				}
				c.source.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				c.target.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
				i.remove();
			}
		}
	}
	
	public void removeInputPort(PortRef ref) {
		removeInputPort((DocItem)ref.getObject(), ref.getIndex().intValue());
	}

	/**
	 * For index 0 or more, clearing the port first leaves nothing for the loop to match. The
	 * listed wires are removed one by one only when index is negative.
	 */
	public void disconnectAll(PortRef[] sourceWires, DocItem item, int index) {
		if (index >= 0) {
			// remove all input connections on set multi input port
			removeInputPortLinks(item, index);
		}
		for (PortRef sourceWire : sourceWires) {
			DocItem sourceItem = (DocItem)sourceWire.getObject();
			int sourceIndex = sourceWire.getIndex().intValue();
			disconnect(sourceItem, sourceIndex, item, index);
		}
	}

	/**
	 * Painting the under layer of every wire in one pass and the over layer in another lets a
	 * caller put all over layers above all under layers.
	 */
	public void drawUnder(Graphics g, Color selectColour) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			c.graphic.paintUnder(g, selectColour);
		}
	}
	
	public void drawOver(Graphics g, Color selectColour) {
		Iterator i = wires.iterator();
		while (i.hasNext()) {
			Connection c = (Connection)i.next();
			c.graphic.paintOver(g, selectColour);
		}
	}

	/**
	 * Output follows the order the wires were made.
	 */
	public void describe(StringBuffer code, int i) {
		Iterator wi = wires.iterator();
		while (wi.hasNext()) {
			Connection connected = (Connection)wi.next();
			connected.describe(code, i);
		}
	}

	/**
	 * Runs only when the name array or the start index differs. It moves each wire at the item to
	 * the new index of the same port name and removes a wire whose name is gone. Example: old {a,
	 * b, c} from 1 and new {c, a} from 0. An incoming wire at index 3 is named c and moves to 0.
	 * One at 2 is named b and is removed. The loops run over Vector copies, so removing wires does
	 * not disturb them.
	 */
	public void remapPorts(DocItem item, String[] newNames, int newStart, String[] oldNames, int oldStart, PortMode mode) {
		if (newNames != oldNames || newStart != oldStart) {
			if (mode == PortMode.INNIE) {
				outer: for (Object c : getIncomingConnections(item)) {
					Connection connection = (Connection)c;
					// An incoming index before or past the old names is left unchanged.
					if (connection.targetIndex < oldStart || connection.targetIndex - oldStart >= oldNames.length) continue;
					String oldName = oldNames[connection.targetIndex - oldStart];
					for (int i2 = 0; i2 < newNames.length; i2++) {
						if (newNames[i2].equals(oldName)) {
							connection.setTargetIndex(newStart + i2);
							continue outer;
						}
					}
					removeConnection(connection);
				}
			} else {
				Iterator i = getOutgoingConnections(item).iterator();
				outer: while (i.hasNext()) {
					Connection connection = (Connection)i.next();
					int oldSourceIndex = connection.sourceIndex - oldStart;
					
					// Unlike incoming wires, an outgoing wire whose index falls outside the old
					// names is removed.
					if (oldSourceIndex >= oldNames.length || oldSourceIndex < 0) {
						removeConnection(connection);
						continue;
					}
					String oldName = oldNames[oldSourceIndex];
					for (int i2 = 0; i2 < newNames.length; i2++) {
						if (newNames[i2].equals(oldName)) {
							connection.setSourceIndex(newStart + i2);
							continue outer;
						}
					}
					removeConnection(connection);
				}
			}
		}
	}

	/**
	 * Removes this one wire only. Unlike removeInputPort and removeOutputPort it leaves a wire that
	 * remapPorts already moved onto the same port index.
	 */
	private void removeConnection(Connection c) {
		wires.remove(c);
		if (c.source instanceof WireEndpoint) {
			c.target.unlinkWire((WireEndpoint)c.source, c.sourceIndex, c.targetIndex);
		}
		c.source.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
		c.target.onDisconnected(c.source, c.sourceIndex, c.target, c.targetIndex);
		if (c.target instanceof PortedItem) {
			((PortedItem)c.target).removePortSource(c.targetIndex, new PortRef(c.source, Integer.valueOf(c.sourceIndex)));
		}
		if (c.target instanceof PortAware
			&& c.source instanceof PortAware) {
			((PortAware)c.source).disconnectPort((PortAware)c.target, c.sourceIndex);
			((PortAware)c.target).disconnectPort((PortAware)c.source, c.targetIndex);
		}
	}

}
