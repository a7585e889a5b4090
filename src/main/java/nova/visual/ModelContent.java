package nova.visual;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nova.script.host.Simulator;
import nova.util.WireSet;
import nova.visual.doc.Chip;
import nova.visual.doc.DocEntry;
import nova.visual.doc.DocItem;
import nova.visual.doc.Flow;
import nova.visual.doc.Graph;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.Label;
import nova.visual.doc.Table;
import nova.visual.doc.util.UtilItem;
import nova.visual.view.ArrowEdge;
import nova.visual.view.FlowView;
import nova.visual.view.ViewNode;

/**
 * The elements of one model: its doc items (each with its view and phantom views), the arrows,
 * the chip entries and the wires between ports. Writes them as the model's XML content.
 */
public class ModelContent {

    private final Model model;
    private final Vector items = new Vector();
    private final Vector arrows = new Vector();
    private final Vector chips = new Vector();
    private WireSet wires = new WireSet();

    public ModelContent(Model model) {
        this.model = model;
    }

    public void addDocument(DocItem d) {
        if (!items.contains(d)) items.add(d);
        d.setModel(model);
        if (d instanceof ChipEntry && !chips.contains(d)) chips.add(d);
    }

    public void removeDocument(DocItem d) {
        items.remove(d);
        chips.remove(d);
    }

    public Collection getDocuments() {
        return items;
    }

    /**
     * Every view: each item's view and its phantom views.
     */
    public Collection getViews() {
        Vector views = new Vector();
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            DocItem d = (DocItem) i.next();
            if (d.getView() != null) views.add(d.getView());
            views.addAll(d.getPhantoms());
        }
        return views;
    }

    public void addArrow(ArrowEdge a) {
        if (!arrows.contains(a)) arrows.add(a);
    }

    public boolean removeArrow(ArrowEdge a) {
        return arrows.remove(a);
    }

    public Collection getArrows() {
        return arrows;
    }

    public WireSet getWires() {
        return wires;
    }

    /**
     * Adds the wires of another set (a paste) to this model's wires.
     */
    public void addWires(WireSet w) {
        if (w != null && w != wires) wires.addAll(w);
    }

    public Collection getEntries() {
        return items;
    }

    public DocEntry getEntry(int i) {
        return (DocEntry) items.get(i);
    }

    public Collection getLinks() {
        return arrows;
    }

    public void addChip(ChipEntry c) {
        if (!chips.contains(c)) chips.add(c);
    }

    public void removeChip(ChipEntry c) {
        chips.remove(c);
    }

    public void insertChip(ChipEntry c) {
        chips.remove(c);
        chips.add(0, c);
    }

    public List getChipList() {
        return chips;
    }

    /**
     * Number of doc items.
     */
    public int getCount() {
        return items.size();
    }

    /**
     * Number of elements drawn: items, phantom views and arrows.
     */
    public int getSize() {
        return getViews().size() + arrows.size();
    }

    public int getDocumentCount() {
        return items.size();
    }

    /**
     * The items that carry an equation, sorted by name.
     */
    public List getCodeChips() {
        List list = new ArrayList();
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof UtilItem && ((UtilItem) o).isEquation() && ((UtilItem) o).getName() != null) list.add(o);
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return ((DocItem) a).getName().compareToIgnoreCase(((DocItem) b).getName());
            }
        });
        return list;
    }

    /**
     * Extent of the drawing: [0] the top-left and [1] the bottom-right corner of all views and
     * arrows; both (0,0) when the model is empty.
     */
    public Point[] getPoints() {
        Rectangle r = null;
        for (Iterator i = getViews().iterator(); i.hasNext(); ) {
            ViewNode v = (ViewNode) i.next();
            Rectangle b = v.getBounds();
            r = r == null ? new Rectangle(b) : r.union(b);
            if (v instanceof FlowView) {
                FlowView f = (FlowView) v;
                if (f.getSourceCloud() != null) r = r.union(FlowView.cloudBounds(f.getSourceCloud()));
                if (f.getTargetCloud() != null) r = r.union(FlowView.cloudBounds(f.getTargetCloud()));
            }
        }
        for (Iterator i = arrows.iterator(); i.hasNext(); ) {
            Rectangle b = ((ArrowEdge) i.next()).getBounds();
            r = r == null ? new Rectangle(b) : r.union(b);
        }
        if (r == null) return new Point[]{ new Point(0, 0), new Point(0, 0) };
        return new Point[]{ new Point(r.x, r.y), new Point(r.x + r.width, r.y + r.height) };
    }

    /**
     * Clears the recorded rows of the tables and the samples of the graphs, and redraws.
     */
    public void reset() {
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof Table) ((Table) o).clear();
            if (o instanceof GraphDoc) ((GraphDoc) o).reset(Simulator.ResetType.HARD);
        }
        update();
    }

    /**
     * Redraws every view of the model.
     */
    public void update() {
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            DocItem d = (DocItem) i.next();
            if (d.getView() != null) d.getView().update();
        }
        NVFrame frame = model.getFrame();
        if (frame != null && frame.getCanvas() != null) frame.getCanvas().repaint();
        if (frame != null && frame.getNavCanvas() != null) frame.getNavCanvas().repaint();
    }

    /**
     * Name, kind and expression of each equation item.
     */
    public String[][] getTable() {
        List eqs = getCodeChips();
        String[][] t = new String[eqs.size()][];
        for (int i = 0; i < t.length; i++) {
            UtilItem u = (UtilItem) eqs.get(i);
            t[i] = new String[]{ u.getName(), u.getTag(), u.getExpressionText() };
        }
        return t;
    }

    /**
     * Name and current value text of each equation item.
     */
    public String[][] getTableValues() {
        List eqs = getCodeChips();
        String[][] t = new String[eqs.size()][];
        for (int i = 0; i < t.length; i++) {
            UtilItem u = (UtilItem) eqs.get(i);
            t[i] = new String[]{ u.getName(), u.getValueText() };
        }
        return t;
    }

    public Collection getTables() {
        return viewsOf(Table.class);
    }

    public Collection getGraphs() {
        return viewsOf(Graph.class);
    }

    Collection viewsOf(Class type) {
        Vector v = new Vector();
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            DocItem d = (DocItem) i.next();
            if (type.isInstance(d) && d.getView() != null) v.add(d.getView());
        }
        return v;
    }

    public void clear() {
        items.clear();
        arrows.clear();
        chips.clear();
        wires = new WireSet();
    }

    /**
     * Removes the doc items; arrows and wires stay until flushEntries.
     */
    public void clearEntries() {
        items.clear();
        chips.clear();
    }

    /**
     * Drops the arrows and wires whose ends are no longer items of this model.
     */
    public void flushEntries() {
        for (Iterator i = arrows.iterator(); i.hasNext(); ) {
            ArrowEdge a = (ArrowEdge) i.next();
            if (!items.contains(a.getSourceItem()) || !items.contains(a.getTargetItem())) {
                a.setModel((Model) null);
                i.remove();
            }
        }
        wires = WireSet.subset(items, wires);
    }

    /**
     * Takes in a set of loaded or pasted items, in id order. Without append the content is replaced. The
     * ArrowEdges found in selection become the arrows, and wires (if given) the wire set. With
     * attach each item and arrow is told its model.
     */
    public void reindex(Vector docs, HashSet selection, WireSet wires, boolean append, boolean attach) {
        if (!append) {
            items.clear();
            chips.clear();
            arrows.clear();
        }
        docs = new Vector(docs);
        Collections.sort(docs, new Comparator() {
            public int compare(Object a, Object b) {
                Integer x = ((DocItem) a).getId(), y = ((DocItem) b).getId();
                return x == null || y == null ? 0 : x.compareTo(y);
            }
        });
        for (Iterator i = docs.iterator(); i.hasNext(); ) {
            DocItem d = (DocItem) i.next();
            if (attach) addDocument(d);
            else if (!items.contains(d)) {
                items.add(d);
                if (d instanceof ChipEntry && !chips.contains(d)) chips.add(d);
            }
        }
        if (selection != null) {
            for (Iterator i = selection.iterator(); i.hasNext(); ) {
                Object o = i.next();
                if (!(o instanceof ArrowEdge)) continue;
                if (attach) model.attachArrow((ArrowEdge) o);
                else addArrow((ArrowEdge) o);
            }
        }
        if (wires != null) {
            if (append) addWires(wires);
            else this.wires = wires;
        }
    }

    /**
     * A model can be compiled when each of its chips has its sub-model.
     */
    public boolean isCapturable() {
        for (Iterator i = chips.iterator(); i.hasNext(); ) {
            Object c = i.next();
            if (c instanceof Chip && ((Chip) c).getSubModel() == null) return false;
        }
        return true;
    }

    public String getDescription() {
        return model.getInfo();
    }

    static int rank(DocItem d) {
        if (d instanceof Table || d instanceof Graph) return 3;
        if (d instanceof Label) return 2;
        if (d instanceof Flow) return 1;
        return 0;
    }

    /**
     * The elements in the order a reader needs them: nodes, then flows and labels, arrows, wires,
     * and last the tables and graphs whose columns name other items by id.
     */
    public void writeXml(StringBuffer buf, int indent) {
        for (int r = 0; r <= 2; r++) {
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                DocItem d = (DocItem) i.next();
                if (rank(d) == r) d.writeXml(buf, indent);
            }
        }
        for (Iterator i = arrows.iterator(); i.hasNext(); ) ((ArrowEdge) i.next()).writeXml(buf, indent);
        wires.describe(buf, indent);
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            DocItem d = (DocItem) i.next();
            if (rank(d) == 3) d.writeXml(buf, indent);
        }
    }
}
