package nova.visual;

import java.util.Vector;

import nova.util.WireSet;

/**
 * The clipboard of an editing session: the copied elements (views with their doc items), the
 * arrows between them, the wires among them, and the model they came from. One clipboard is
 * shared by the sessions of all projects and windows.
 */
public class Session {

    private static Vector items = new Vector();
    private static Vector arrows = new Vector();
    private static WireSet wires = new WireSet();
    private static Model source;

    public Session() {
    }

    public void setContents(Vector items, Vector arrows, WireSet wires, Model source) {
        Session.items = items == null ? new Vector() : items;
        Session.arrows = arrows == null ? new Vector() : arrows;
        Session.wires = wires == null ? new WireSet() : wires;
        Session.source = source;
    }

    public Vector getItems() {
        return items;
    }

    public Vector getArrows() {
        return arrows;
    }

    public WireSet getWires() {
        return wires;
    }

    public Model getSource() {
        return source;
    }

    public boolean isEmpty() {
        return items.isEmpty() && arrows.isEmpty();
    }
}
