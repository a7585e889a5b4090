/*
 * Builds canvas views in two ways. create maps a palette SaveMode to a new view around a new item
 * named after the matching DocType label, then shifts it so its centre lands on the given point.
 * createCodeChip does the same for a code model passed in through a SettingsStore. wrap builds a
 * view for a copied item by testing its class in a fixed order, with position taken from the view
 * being copied plus an offset and size taken from it. Flows, labels and plug-in components get
 * extra steps. create and wrap return null for kinds they do not handle.
 */
package nova.visual.view;

import java.awt.Point;

import nova.visual.DocType;
import nova.visual.NVFrame;
import nova.visual.SaveMode;
import nova.visual.SettingsStore;
import nova.visual.doc.AgentVector;
import nova.visual.doc.CellMatrix;
import nova.visual.doc.Chip;
import nova.visual.doc.CodeChip;
import nova.visual.doc.Command;
import nova.visual.doc.DataInput;
import nova.visual.doc.DataOutput;
import nova.visual.doc.DocFlowItem;
import nova.visual.doc.DocItem;
import nova.visual.doc.DocumentView;
import nova.visual.doc.Flow;
import nova.visual.doc.Graph;
import nova.visual.doc.Label;
import nova.visual.doc.NetWorld;
import nova.visual.doc.SimWorld;
import nova.visual.doc.Slider;
import nova.visual.doc.Stock;
import nova.visual.doc.Table;
import nova.visual.doc.Term;

/**
 * Makes views for the canvas: a fresh element (view and item) for a palette entry, and a new view
 * around a copied item (paste, convert).
 */
public class ViewFactory {

    // The base name of a fresh element: the label of the palette entry's DocType.
    public static String baseName(SaveMode mode) {
        // The SaveMode constant name must also exist in DocType, or valueOf throws
        // IllegalArgumentException; STOCK looks up DocType.STOCK.
        return DocType.valueOf(mode.name()).getLabel();
    }

    // A fresh element for a component palette entry, centred on (x, y); null for entries that are
    // not elements (ARROW, FLOW are drawn by dragging, CODECHIP and PLUGIN need more than the mode).
    public static ViewNode create(SaveMode mode, int x, int y, SettingsStore s, NVFrame frame) {
        String base = baseName(mode);
        ViewNode v;
        // Every element gets id 0, sequence number 0 and size 0. StockNode, TermNode, SliderNode,
        // SpinnerNode and TableNode replace a size of 0 with their own defaults.
        switch (mode) {
        case STOCK:
            v = new StockNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case TERM:
            v = new TermNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case COMMAND:
            v = new CommandNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case DINPUT:
            v = new DInputNode(0, base, 0, x, y, s, frame);
            break;
        case DOUTPUT:
            v = new DOutputNode(0, base, 0, x, y, s, frame);
            break;
        case CELLMATRIX:
            v = new CellMatrixNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case NODENETWORK:
            v = new CellNetworkNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case AGENTVECTOR:
            v = new AgentVectorNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case SIMWORLD:
            v = new SimWorldNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case NETWORLD:
            v = new NetWorldNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case TABLE:
            v = new TableNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case GRAPH:
            v = new GraphNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case SLIDER:
            v = new SliderNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case SPINNER:
            v = new SpinnerNode(0, base, 0, x, y, 0, 0, s, frame);
            break;
        case LABEL:
            // A label gets no default size, so complete fits it to its empty text before centring.
            // That gives width 20 and height max(MIN_SIZE, line height + 4).
            v = new LabelView(0, x, y, 0, 0, s, frame);
            ((LabelView) v).complete();
            break;
        default:
            return null;
        }
        // Centring uses integer division: a 50 by 35 stock at (100, 100) moves by (-25, -17) to
        // (75, 83).
        v.moveBy(-v.getWidth() / 2, -v.getHeight() / 2);
        return v;
    }

    // A fresh code chip of the given code model, centred on (x, y).
    public static CodeChipNode createCodeChip(nova.visual.doc.CodeModel model, int x, int y, NVFrame frame) {
        // The fresh store carries only the code model under "codeModel", and the chip's base name
        // is the model's name.
        SettingsStore s = new SettingsStore();
        s.put("codeModel", model);
        CodeChipNode v = new CodeChipNode(0, model.getName(), 0, x, y, 0, 0, s, frame);
        v.moveBy(-v.getWidth() / 2, -v.getHeight() / 2);
        return v;
    }

    // A new view of the same kind as {@code like} around the item d (a copy), at like's place
    // moved by (dx, dy). Flow ends are left as clouds; the caller reattaches them.
    public static ViewNode wrap(DocItem d, ViewNode like, int dx, int dy, NVFrame frame) {
        int x = like.getX() + dx, y = like.getY() + dy, w = like.getWidth(), h = like.getHeight();
        ViewNode v;
        // The tests run in order and the first match wins, so an item that is an instance of
        // several listed types gets the view of the earliest one.
        if (d instanceof Stock) v = new StockNode((Stock) d, x, y, w, h, frame);
        else if (d instanceof Term) v = new TermNode((Term) d, x, y, w, h, frame);
        else if (d instanceof Command) v = new CommandNode((Command) d, x, y, w, h, frame);
        else if (d instanceof DataInput) v = new DInputNode((DataInput) d, x, y, frame);
        else if (d instanceof DataOutput) v = new DOutputNode((DataOutput) d, x, y, frame);
        else if (d instanceof Chip) v = new ChipNode((Chip) d, x, y, w, h, frame);
        else if (d instanceof CodeChip) v = new CodeChipNode((CodeChip) d, x, y, w, h, frame);
        else if (d instanceof CellMatrix) v = new CellMatrixNode((CellMatrix) d, x, y, w, h, frame);
        else if (d instanceof AgentVector) v = new AgentVectorNode((AgentVector) d, x, y, w, h, frame);
        else if (d instanceof SimWorld) v = new SimWorldNode((SimWorld) d, x, y, w, h, frame);
        else if (d instanceof NetWorld) v = new NetWorldNode((NetWorld) d, x, y, w, h, frame);
        else if (d instanceof DocumentView) v = new CellNetworkNode((DocumentView) d, x, y, w, h, frame);
        else if (d instanceof Slider) v = new SliderNode((Slider) d, x, y, w, h, frame);
        else if (d instanceof DocFlowItem) v = new SpinnerNode((DocFlowItem) d, x, y, w, h, frame);
        else if (d instanceof Table) v = new TableNode((Table) d, x, y, w, h, frame);
        else if (d instanceof Graph) v = new GraphNode((Graph) d, x, y, w, h, frame);
        else if (d instanceof Flow) {
            FlowView f = new FlowView((Flow) d, x, y, w, h, frame);
            FlowView old = (FlowView) like;
            // Each end takes the attached item's centre, or the old cloud point when that end is
            // free. The point is moved by the same offset: a source centred at (40, 60) with dx =
            // dy = 20 gives a cloud at (60, 80).
            Point sc = old.getSource() != null ? old.getSource().getCenter() : old.getSourceCloud();
            Point tc = old.getTarget() != null ? old.getTarget().getCenter() : old.getTargetCloud();
            f.setSourceCloud(sc.x + dx, sc.y + dy);
            f.setTargetCloud(tc.x + dx, tc.y + dy);
            v = f;
        } else if (d instanceof Label) {
            // Font and colours are held by the view, not the Label item, so they are copied from
            // the old view.
            LabelView l = new LabelView((Label) d, x, y, w, h, frame);
            LabelView old = (LabelView) like;
            l.setLabelFont(old.getLabelFont());
            l.setBackgroundColor(old.getBackgroundColor());
            l.setForegroundColor(old.getForegroundColor());
            v = l;
        } else if (d instanceof nova.visual.doc.DocComponent) {
            // A plug-in component supplies its own view, which is moved and resized rather than
            // built here. A component without one gives null.
            v = ((nova.visual.doc.DocComponent) d).getViewNode();
            if (v == null) return null;
            v.setLocation(new Point(x, y));
            v.setSize(new Point(w, h));
        } else return null;
        return v;
    }

}
