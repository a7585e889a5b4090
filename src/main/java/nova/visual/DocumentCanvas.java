/*
 * Paints the frame's active model on a Swing component and turns mouse and key input into edits of
 * that model. A press is routed first by the canvas tool (select, insert, arrow, help), and in
 * select mode by what lies under the pointer, roughly in this order: a pin, a view that handles
 * the press itself, a double click, a resize handle, an arrow's bend handle, a view, an arrow, a
 * wire, and then empty space for a rubber band. Drags and the release carry on whichever gesture
 * the press started, through the drag-state fields. Structural changes are bundled in a Parts
 * object and applied by removeAll, restoreAll, addLinks and removeLinks, and each change is posted
 * to the frame's undo listener as an edit that replays those helpers the other way round. The
 * selection is kept as two ordered sets plus one wire, and changed refreshes menus, status, canvas
 * size and the navigator after each operation.
 */
package nova.visual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import nova.exception.ProjectException;
import nova.help.HelpViewer;
import nova.util.Connection;
import nova.util.WireSet;
import nova.visual.doc.ChipDoc;
import nova.visual.doc.CodeModel;
import nova.visual.doc.ConnectableItem;
import nova.visual.doc.DocComponent;
import nova.visual.doc.DocElement;
import nova.visual.doc.DocItem;
import nova.visual.doc.util.UtilItem;
import nova.visual.util.ElementView;
import nova.visual.view.ArrowEdge;
import nova.visual.view.ChipNode;
import nova.visual.view.DInputNode;
import nova.visual.view.DOutputNode;
import nova.visual.view.ElementDialogs;
import nova.visual.view.FlowView;
import nova.visual.view.LabelView;
import nova.visual.view.PhantomNode;
import nova.visual.view.StockNode;
import nova.visual.view.TableView;
import nova.visual.view.TermNode;
import nova.visual.view.ViewFactory;
import nova.visual.view.ViewNode;

/**
 * The editing canvas: paints the active model's views, arrows and wires, and does the editing
 * jobs (insert from the palette, select, move, resize, connect, cut/copy/paste/delete, convert,
 * phantoms, help clicks). Every structural change is posted as an undoable edit.
 */
public class DocumentCanvas extends JComponent implements ElementContainer, MouseListener, MouseMotionListener {

    /**
     * Grid spacing in pixels: snapping rounds coordinates to multiples of it, arrow keys step by
     * it while snapping is on, and grid dots are painted at this spacing.
     */
    public static final int GRID = 10;
    /**
     * Pixels added to the offset for each repeated paste, so successive pastes step diagonally
     * instead of stacking.
     */
    public static final int PASTE_OFFSET = 20;
    public static final Color GRID_COLOR = new Color(225, 225, 225);
    /**
     * An alpha of 40 out of 255 leaves the rubber band fill mostly transparent, so the views under
     * it stay visible.
     */
    public static final Color RUBBER_COLOR = new Color(0, 90, 220, 40);

    /**
     * The canvas's own tool, separate from the frame's mode. mousePressed dispatches on it, and
     * resetTool returns it to SELECT.
     */
    private enum Tool { SELECT, INSERT, ARROW, HELP }

    private final NVFrame frame;
    private JScrollPane scrollPane;
    private NavCanvas navCanvas;
    /**
     * The model that model() saw last. When the frame's active model differs, the selection is
     * cleared, so the selection never holds views of another model.
     */
    private Model shownModel;

    /**
     * Ordered sets keep the order in which items were selected, and that order is the one copy,
     * delete and MoveEdit iterate in. An item cannot appear twice.
     */
    private final LinkedHashSet selection = new LinkedHashSet();
    private final LinkedHashSet arrowSelection = new LinkedHashSet();
    /**
     * At most one wire is selected at a time, and selectWire keeps its graphic's selected flag in
     * step with this field.
     */
    private Connection selectedWire;

    private boolean gridSnap = false;
    private boolean arrowSnap = false;
    private Tool tool = Tool.SELECT;

    // drag state
    private Point pressPoint, lastPoint;
    /**
     * Set when a view handled the press itself (a control or display page); the following drags
     * and the release then go to that view alone.
     */
    private ViewNode interactView;
    private ViewNode dragView;
    /**
     * Location of the dragged view at press time. Each drag step recomputes the target from this
     * point and the total mouse offset, so rounding by snap does not add up over many steps.
     */
    private Point dragStart;
    /**
     * Total movement applied during the current drag, recorded as a single MoveEdit on release.
     */
    private int movedX, movedY;
    /**
     * Arrow bends as they were when the drag started, filled on the first drag step that really
     * moves; null means nothing has moved yet.
     */
    private Map bendStart;
    private ViewNode resizeView;
    /**
     * Size before a resize drag, compared on release to decide whether an edit is posted.
     */
    private Point resizeOld;
    private ArrowEdge bendArrow;
    /**
     * Bend point before a bend drag, compared on release in the same way.
     */
    private Point bendOld;
    private Rectangle rubberBand;
    // connection drag: arrow, wire or flow
    private boolean connecting;
    private boolean flowing;
    private ViewNode connectSource;
    /**
     * Pin index under the press, or -1 when the drag started on the view's body rather than on a
     * pin.
     */
    private int connectPin = -1;
    private Point connectEnd;
    // clipboard contents last pasted here, and how often
    private Vector pasted;
    private int pasteCount;

    public DocumentCanvas(NVFrame frame) {
        this.frame = frame;
        setOpaque(true);
        setBackground(Color.white);
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        // An empty tooltip text registers the canvas with the tooltip manager, so
        // getToolTipText(MouseEvent) is asked on each hover.
        setToolTipText("");
        // These bindings apply only while the canvas has focus, which mousePressed requests on
        // every press.
        bindKey(KeyEvent.VK_DELETE, "delete");
        bindKey(KeyEvent.VK_BACK_SPACE, "delete");
        bindKey(KeyEvent.VK_ESCAPE, "escape");
        bindKey(KeyEvent.VK_LEFT, "left");
        bindKey(KeyEvent.VK_RIGHT, "right");
        bindKey(KeyEvent.VK_UP, "up");
        bindKey(KeyEvent.VK_DOWN, "down");
    }

    private void bindKey(int key, final String name) {
        // Each key without modifiers maps to an action of the same name that forwards to
        // keyAction, so one method handles all bindings.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), name);
        getActionMap().put(name, new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                keyAction(name);
            }
        });
    }

    private void keyAction(String name) {
        // Escape works even on a locked model; every other key is ignored while locked.
        if (name.equals("escape")) {
            frame.setMode(Mode.NORMAL);
            resetTool();
            return;
        }
        if (isLocked()) return;
        if (name.equals("delete")) {
            // A running simulation is stopped before any element leaves the model.
            frame.stopSimulation();
            deleteSelection();
            return;
        }
        // Arrow keys nudge by 1 pixel, or by one grid step when snapping is on; for example Left
        // with snapping gives dx = -10 and dy = 0.
        int step = gridSnap ? GRID : 1;
        int dx = name.equals("left") ? -step : name.equals("right") ? step : 0;
        int dy = name.equals("up") ? -step : name.equals("down") ? step : 0;
        if (selection.isEmpty()) return;
        List views = new ArrayList(selection);
        // Bends are captured before the move so that MoveEdit can put them back exactly on undo.
        Map bends = arrowBends(views);
        moveViews(views, bends, dx, dy);
        // Each key press posts its own MoveEdit, so holding a key gives one undo step per nudge.
        post(new MoveEdit(model(), views, bends, dx, dy));
        changed();
    }

    public void setScrollPane(JScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public void setNavCanvas(NavCanvas navCanvas) {
        this.navCanvas = navCanvas;
    }

    public NavCanvas getNavCanvas() {
        return navCanvas;
    }

    public NVFrame getFrame() {
        return frame;
    }

    // The model shown: the frame's active model (null before a project is open).
    public Model model() {
        // With no project manager there is no active document. model() then returns null, and
        // every caller treats null as nothing to show or edit.
        if (frame.getDocManager() == null) return null;
        Model m = frame.getActiveDocument();
        if (m != shownModel) {
            clearSelection();
            shownModel = m;
        }
        return m;
    }

    private boolean isLocked() {
        Model m = model();
        // Locked when no model is shown, when the frame is in locked mode, or when the model
        // itself is locked. Editing paths check this before they change anything.
        return m == null || frame.getMode() == Mode.LOCKED || m.isLocked();
    }

    private WireSet wires(Model m) {
        return m.getContent().getWires();
    }

    // Every view of the model in painting order: labels, flows, nodes, phantoms.
    public static List views(Model m) {
        // Views are grouped by kind so later groups paint over earlier ones. Hit tests scan from
        // the end, so they find phantoms first, then nodes, flows and labels. For a null model the
        // empty list is returned.
        List labels = new ArrayList(), flows = new ArrayList(), nodes = new ArrayList(), phantoms = new ArrayList();
        if (m == null) return nodes;
        // Iterates over a copy of the documents list, so the loop does not depend on that list
        // staying unchanged.
        for (Iterator i = new ArrayList(m.getContent().getDocuments()).iterator(); i.hasNext();) {
            DocItem d = (DocItem) i.next();
            ViewNode v = d.getView();
            if (v != null) {
                if (v instanceof LabelView) labels.add(v);
                else if (v instanceof FlowView) flows.add(v);
                else nodes.add(v);
            }
            // Phantoms are collected for every connectable item, whether or not the item itself
            // has a view.
            if (d instanceof ConnectableItem) phantoms.addAll(((ConnectableItem) d).getPhantoms());
        }
        List all = new ArrayList(labels);
        all.addAll(flows);
        all.addAll(nodes);
        all.addAll(phantoms);
        return all;
    }

    // All wires of the model.
    private List connections(Model m) {
        // Wires are gathered per item through its outgoing connections, that is, each wire under
        // its source item.
        List out = new ArrayList();
        WireSet ws = wires(m);
        for (Iterator i = m.getContent().getDocuments().iterator(); i.hasNext();) out.addAll(ws.getOutgoingConnections((DocItem) i.next()));
        return out;
    }

    // The topmost view at p.
    public ViewNode viewAt(Point p) {
        List all = views(model());
        // Scans from the last painted view back to the first, so where views overlap the one drawn
        // on top wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            ViewNode v = (ViewNode) all.get(i);
            if (v.isVisible() && v.contains(p)) return v;
        }
        return null;
    }

    // The topmost view with a pin at p (pins stick out of their view's box).
    private ViewNode pinViewAt(Point p) {
        // Pins lie outside a view's box, so this separate scan asks each view that has pins for
        // pinAt instead of using contains.
        List all = views(model());
        for (int i = all.size() - 1; i >= 0; i--) {
            ViewNode v = (ViewNode) all.get(i);
            if (v.isVisible() && v.hasPins() && v.pinAt(p) >= 0) return v;
        }
        return null;
    }

    private ArrowEdge arrowAt(Point p) {
        Model m = model();
        // Hidden arrows cannot be hit, and the bend handle counts only for arrows that are already
        // selected.
        if (m == null || frame.getArrowMode() == ArrowMode.OFF) return null;
        for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            if (arrowShown(a) && (a.contains(p) || (a.isSelected() && a.handleContains(p)))) return a;
        }
        return null;
    }

    private Connection wireAt(Point p) {
        Model m = model();
        if (m == null) return null;
        for (Iterator i = connections(m).iterator(); i.hasNext();) {
            Connection c = (Connection) i.next();
            // Wires whose ends have no view are not drawn, so they cannot be hit either.
            if (c.source.getView() == null || c.target.getView() == null) continue;
            Point a = c.source.getView().getPinLocation(c.sourceIndex), b = c.target.getView().getPinLocation(c.targetIndex);
            // A wire is tested as three segments, each with a 4 pixel tolerance: horizontal to the
            // middle x, vertical there, then horizontal to the target. For example, pins at (0,0)
            // and (100,50) give mx = 50 and the segments (0,0)-(50,0), (50,0)-(50,50) and
            // (50,50)-(100,50).
            int mx = (a.x + b.x) / 2;
            if (java.awt.geom.Line2D.ptSegDist(a.x, a.y, mx, a.y, p.x, p.y) < 4
                || java.awt.geom.Line2D.ptSegDist(mx, a.y, mx, b.y, p.x, p.y) < 4
                || java.awt.geom.Line2D.ptSegDist(mx, b.y, b.x, b.y, p.x, p.y) < 4) return c;
        }
        return null;
    }

    private boolean arrowShown(ArrowEdge a) {
        ArrowMode mode = frame.getArrowMode();
        if (mode == ArrowMode.OFF) return false;
        // In highlight mode an arrow shows only when it is selected or one of its end views is
        // selected.
        if (mode == ArrowMode.HILITE) return a.isSelected() || selection.contains(a.getSource()) || selection.contains(a.getTarget());
        return true;
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle clip = g.getClipBounds();
        // Without a clip the whole component is repainted.
        if (clip == null) clip = new Rectangle(0, 0, getWidth(), getHeight());
        g2.setColor(getBackground());
        g2.fill(clip);
        if (gridSnap) {
            g2.setColor(GRID_COLOR);
            // The dots start at the last multiple of GRID at or before the clip origin, so they
            // line up across partial repaints; for example clip.x = 37 gives x0 = 30.
            int x0 = clip.x - clip.x % GRID, y0 = clip.y - clip.y % GRID;
            for (int x = x0; x < clip.x + clip.width; x += GRID)
                for (int y = y0; y < clip.y + clip.height; y += GRID) g2.drawLine(x, y, x, y);
        }
        paintModel(g2, model());
        // Tool feedback is painted after the model so the rubber band and the connection line stay
        // on top.
        paintTool(g2);
    }

    // With a graphics that has no clip (an image, as for Print), the whole model is painted without
    // selection marks; otherwise the usual Swing painting runs.
    public void paint(Graphics g) {
        // Normal Swing painting passes a clipped graphics and takes the usual path. An unclipped
        // one, such as an image's graphics, gets the model painted directly.
        if (g.getClip() != null) {
            super.paint(g);
            return;
        }
        Model m = model();
        List sel = new ArrayList(selection);
        List asel = new ArrayList(arrowSelection);
        // The selection is cleared so no selection marks are painted, then restored item by item,
        // which also sets the views' and arrows' flags again.
        clearSelection();
        paintModel((Graphics2D) g, m);
        for (Iterator i = sel.iterator(); i.hasNext();) select((ViewNode) i.next(), true);
        for (Iterator i = asel.iterator(); i.hasNext();) selectArrow((ArrowEdge) i.next(), true);
    }

    // Paints the model's views, wires and arrows.
    public void paintModel(Graphics2D g, Model m) {
        // Painting order: graphic layer under, the under part of the wires, views, the over part
        // of the wires, arrows, graphic layer over.
        if (m == null) return;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        List all = views(m);
        Document project = m.getDocumentOwner();
        if (project != null) project.getGraphicLayer().paintUnder(g, ViewNode.SELECT_COLOR);
        List wireList = connections(m);
        for (Iterator i = wireList.iterator(); i.hasNext();) ((Connection) i.next()).graphic.paintUnder(g, ViewNode.SELECT_COLOR);
        for (Iterator i = all.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            // A painted view that has another owner, or none, is given this canvas as owner.
            if (v.getOwner() != this) v.setOwner(this);
            v.paint(g);
        }
        for (Iterator i = wireList.iterator(); i.hasNext();) ((Connection) i.next()).graphic.paintOver(g, ViewNode.SELECT_COLOR);
        // Arrows are skipped entirely in OFF mode; arrowShown filters them further in HILITE mode.
        if (frame.getArrowMode() != ArrowMode.OFF) {
            for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
                ArrowEdge a = (ArrowEdge) i.next();
                if (arrowShown(a)) a.paint(g, ArrowEdge.COLOR);
            }
        }
        if (project != null) project.getGraphicLayer().paintOver(g, ViewNode.SELECT_COLOR);
    }

    private void paintTool(Graphics2D g) {
        if (rubberBand != null) {
            g.setColor(RUBBER_COLOR);
            g.fill(rubberBand);
            g.setColor(ViewNode.SELECT_COLOR);
            g.draw(rubberBand);
        }
        if ((connecting || flowing) && connectEnd != null) {
            // The dashed line starts at the source pin, at the source view's centre, or for a flow
            // begun in empty space at the press point.
            Point a = connectSource != null
                ? (connectPin >= 0 ? connectSource.getPinLocation(connectPin) : connectSource.getCenter())
                : pressPoint;
            g.setColor(flowing ? FlowView.PIPE : ArrowEdge.COLOR);
            // Flows draw a thick 4 pixel dashed pipe, arrows and wires a thin 1.5 pixel dashed
            // line; the stroke is reset afterwards so later drawing is solid.
            g.setStroke(new BasicStroke(flowing ? 4f : 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, new float[] { 6f, 4f }, 0f));
            g.drawLine(a.x, a.y, connectEnd.x, connectEnd.y);
            g.setStroke(new BasicStroke(1f));
        }
    }

    public Collection getSelection() {
        // Returns a copy, so callers may iterate it while the selection changes.
        return new ArrayList(selection);
    }

    public void selectionChanged(ElementView view) {
        // Called by views whose selected state changed, to keep the selection set in step with
        // them; views that are not ViewNodes are ignored.
        if (!(view instanceof ViewNode)) return;
        if (view.isSelected()) selection.add(view);
        else selection.remove(view);
    }

    private void select(ViewNode v, boolean on) {
        v.setSelected(on, this);
        if (on) selection.add(v);
        else selection.remove(v);
    }

    private void selectArrow(ArrowEdge a, boolean on) {
        a.setSelected(on);
        if (on) arrowSelection.add(a);
        else arrowSelection.remove(a);
    }

    private void selectWire(Connection c) {
        // Clearing the previous wire's graphic first keeps at most one wire graphic marked.
        if (selectedWire != null) selectedWire.graphic.setSelected(false);
        selectedWire = c;
        if (c != null) c.graphic.setSelected(true);
    }

    public void clearSelection() {
        // Iterates over a copy of the set, so the loop stays valid even if deselecting a view
        // changes the selection.
        for (Iterator i = new ArrayList(selection).iterator(); i.hasNext();) ((ViewNode) i.next()).setSelected(false, this);
        for (Iterator i = arrowSelection.iterator(); i.hasNext();) ((ArrowEdge) i.next()).setSelected(false);
        selection.clear();
        arrowSelection.clear();
        selectWire(null);
    }

    public void selectAll() {
        Model m = model();
        if (m == null) return;
        clearSelection();
        // views returns labels and phantoms as well, so Select All takes those too, along with
        // every arrow.
        for (Iterator i = views(m).iterator(); i.hasNext();) select((ViewNode) i.next(), true);
        for (Iterator i = m.getArrows().iterator(); i.hasNext();) selectArrow((ArrowEdge) i.next(), true);
        changed();
    }

    // Updates the menu states and the status line after the selection or the model changed.
    private void changed() {
        // Edit actions are enabled when anything is selected, Convert when any selected view is
        // convertible, and Phantomify only for exactly one phantomable view.
        boolean any = !selection.isEmpty() || !arrowSelection.isEmpty() || selectedWire != null;
        boolean convertible = false;
        for (Iterator i = selection.iterator(); i.hasNext();) if (convertible((ViewNode) i.next())) convertible = true;
        boolean phantom = selection.size() == 1 && phantomable((ViewNode) selection.iterator().next());
        frame.setEditEnabled(any);
        frame.setConvertEnabled(convertible);
        frame.setPhantomEnabled(phantom);
        // One selected view shows its tag and name in the status line, several show a count, and
        // nothing selected shows a single space.
        if (selection.size() == 1) {
            ViewNode v = (ViewNode) selection.iterator().next();
            DocItem d = v.getDocItem();
            frame.setStatus(d == null ? "" : d.getTag() + (d.getName() == null ? "" : " " + d.getName()));
        } else if (any) {
            // The count covers views only, even when arrows or a wire are selected as well; with
            // only arrows selected it reads "0 selected".
            frame.setStatus(selection.size() + " selected");
        } else {
            frame.setStatus(" ");
        }
        // Growing happens here, so every operation that ends in changed also enlarges the canvas
        // when needed.
        growToFit();
        repaint();
        if (navCanvas != null) navCanvas.repaint();
    }

    // Enlarges the canvas when the model reaches past its edge.
    private void growToFit() {
        Model m = model();
        if (m == null) return;
        Rectangle r = extent(m);
        if (r == null) return;
        Dimension d = getPreferredSize();
        // The canvas grows once the model comes within 200 pixels of the right or bottom edge, and
        // then leaves 400 pixels of room. For example, with width 1000 and the rightmost view
        // ending at 850, the width becomes 1250. The canvas never shrinks here.
        if (r.x + r.width + 200 > d.width || r.y + r.height + 200 > d.height) {
            setPreferredSize(new Dimension(Math.max(d.width, r.x + r.width + 400), Math.max(d.height, r.y + r.height + 400)));
            // revalidate lets the enclosing scroll pane pick up the new preferred size.
            revalidate();
        }
    }

    // The rectangle holding all views and arrows of the model, or null when it is empty.
    public static Rectangle extent(Model m) {
        // Starts from the first bounds found and unions the rest into it; the result is null for a
        // null model or one with no views and no arrows.
        Rectangle r = null;
        for (Iterator i = views(m).iterator(); i.hasNext();) {
            Rectangle b = ((ViewNode) i.next()).getPaintBounds();
            if (r == null) r = b;
            else r.add(b);
        }
        if (m != null) for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
            Rectangle b = ((ArrowEdge) i.next()).getBounds();
            if (r == null) r = b;
            else r.add(b);
        }
        return r;
    }

    public void resetTool() {
        // Drops any drag or connection in progress along with the tool, so an Escape in the middle
        // of a drag leaves no half-made gesture.
        tool = Tool.SELECT;
        connecting = false;
        flowing = false;
        connectSource = null;
        connectEnd = null;
        rubberBand = null;
        dragView = null;
        resizeView = null;
        bendArrow = null;
        // A null cursor makes the canvas use its parent's cursor.
        setCursor(null);
        repaint();
    }

    public void beginInsert() {
        // What gets inserted is read from the frame's palette when the press comes, not now.
        tool = Tool.INSERT;
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public void beginArrow() {
        tool = Tool.ARROW;
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public void setHelpCursor(Cursor cursor) {
        // The help tool shows the cursor given by the caller; the next press shows help and
        // returns the frame to normal mode.
        tool = Tool.HELP;
        setCursor(cursor);
    }

    public void toggleGridSnap() {
        gridSnap = !gridSnap;
        repaint();
    }

    public boolean isGridSnap() {
        return gridSnap;
    }

    // Straight arrows: when on, every arrow is made straight and kept straight.
    public void toggleArrowSnap() {
        // Straightening happens only when the option is switched on; switching it off leaves the
        // arrows straight until they are bent again.
        arrowSnap = !arrowSnap;
        if (arrowSnap) straightenArrows();
        repaint();
    }

    public boolean isArrowSnap() {
        return arrowSnap;
    }

    private void straightenArrows() {
        Model m = model();
        if (m == null) return;
        boolean any = false;
        for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            Point b = a.getBend();
            a.straighten();
            if (!b.equals(a.getBend())) any = true;
        }
        // The model is marked modified only if at least one bend point actually moved.
        if (any) m.markModified();
    }

    private int snap(int v) {
        // Rounds to the nearest multiple of GRID: 14 becomes 10, 15 becomes 20, and -14 becomes
        // -10.
        return gridSnap ? Math.round(v / (float) GRID) * GRID : v;
    }

    private Point snap(Point p) {
        return new Point(snap(p.x), snap(p.y));
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // Takes keyboard focus so the canvas's key bindings work after a click.
        requestFocusInWindow();
        Model m = model();
        if (m == null) return;
        Point p = e.getPoint();
        // The right button or the platform's popup trigger opens the context menu, but only with
        // the select tool; other tools ignore it.
        if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
            if (tool == Tool.SELECT) showPopup(p);
            return;
        }
        // pressPoint anchors rubber bands, flows begun in empty space, and drag offsets.
        pressPoint = p;
        lastPoint = p;
        switch (tool) {
        case HELP:
            showHelp(p);
            return;
        case INSERT:
            if (isLocked()) return;
            // With the flow palette item, the press starts a flow drag. A press on a stock makes
            // that stock the source; anywhere else the flow will start at a cloud.
            if (frame.getPaletteSelection() == SaveMode.FLOW) {
                ViewNode v = viewAt(p);
                connectSource = v instanceof StockNode ? v : null;
                flowing = true;
                connectEnd = p;
            } else {
                // Every other palette item is placed at once at the press point.
                insertAt(p);
            }
            return;
        case ARROW:
            if (isLocked()) return;
            startConnect(p);
            return;
        default:
            break;
        }
        // interaction with controls and display pages works even when locked
        ViewNode pv = isLocked() || e.isShiftDown() ? null : pinViewAt(p);
        if (pv != null && e.getClickCount() == 1) {
            connectSource = pv;
            connectPin = pv.pinAt(p);
            connecting = true;
            connectEnd = p;
            return;
        }
        ViewNode v = viewAt(p);
        // A single click that the view handles itself (controls, display pages) goes to it and
        // nothing is selected. This path runs on locked models too.
        if (v != null && !e.isShiftDown() && e.getClickCount() == 1 && v.mousePressed(p)) {
            interactView = v;
            return;
        }
        if (isLocked()) return;
        // A double click opens the properties of the view under it, or straightens the arrow under
        // it when there is no view.
        if (e.getClickCount() == 2 && !e.isShiftDown()) {
            if (v != null) openProperties(v);
            else {
                ArrowEdge a = arrowAt(p);
                if (a != null) bendTo(a, null);
            }
            return;
        }
        // resize handle of a selected view
        for (Iterator i = selection.iterator(); i.hasNext();) {
            ViewNode s = (ViewNode) i.next();
            if (s.handleContains(p)) {
                resizeView = s;
                resizeOld = s.getSize();
                return;
            }
        }
        // bend point of a selected arrow
        for (Iterator i = arrowSelection.iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            if (a.handleContains(p)) {
                bendArrow = a;
                bendOld = a.getBend();
                return;
            }
        }
        if (v != null) {
            selectWire(null);
            // Shift toggles the view. A plain click on an unselected view makes it the only
            // selection, while a plain click on a selected view keeps the whole selection so it
            // can be dragged together.
            if (e.isShiftDown()) {
                select(v, !v.isSelected());
            } else if (!v.isSelected()) {
                clearSelection();
                select(v, true);
            }
            // A drag starts only from a selected view, so after shift toggles a view off nothing
            // moves.
            if (v.isSelected()) {
                dragView = v;
                dragStart = v.getLocation();
                movedX = 0;
                movedY = 0;
                // A null bendStart defers collecting arrow bends to the first drag step that
                // really moves.
                bendStart = null;
            }
            changed();
            return;
        }
        ArrowEdge a = arrowAt(p);
        if (a != null) {
            if (!e.isShiftDown()) clearSelection();
            // Without shift the arrow becomes the only selection and is always selected; with
            // shift its state is toggled.
            selectArrow(a, !a.isSelected() || !e.isShiftDown());
            // Pressing a selected arrow also starts a bend drag, so dragging an arrow moves its
            // bend point.
            if (a.isSelected()) {
                bendArrow = a;
                bendOld = a.getBend();
            }
            changed();
            return;
        }
        Connection c = wireAt(p);
        if (c != null) {
            clearSelection();
            selectWire(c);
            changed();
            return;
        }
        // Empty space starts a rubber band; with shift the current selection is kept and added to.
        if (!e.isShiftDown()) clearSelection();
        rubberBand = new Rectangle(p.x, p.y, 0, 0);
        changed();
    }

    // A pin's full name, or the element's kind, name and expression or live value.
    public String getToolTipText(MouseEvent e) {
        // A pin under the pointer takes priority over the view's own tooltip.
        if (model() == null) return null;
        Point p = e.getPoint();
        ViewNode pv = pinViewAt(p);
        if (pv != null) {
            int pin = pv.pinAt(p);
            String[] ins = pv.getInputNames(), outs = pv.getOutputNames();
            // Pin indices count the inputs first and the outputs after them, so in a view with 2
            // inputs pin 3 maps to outs[1].
            return pin < ins.length ? "in: " + ins[pin] : "out: " + outs[pin - ins.length];
        }
        ViewNode v = viewAt(p);
        // Labels and views without an item get no tooltip.
        if (v == null || v.getDocItem() == null || v instanceof LabelView) return null;
        DocItem d = v.getDocItem();
        String text = d.getTag() + (d.getName() == null ? "" : " " + d.getName());
        if (d instanceof UtilItem) {
            String value = ((UtilItem) d).getValueText();
            // A long value is cut to 60 characters and ended with "...".
            if (value != null && value.length() > 0) text += " = " + (value.length() > 60 ? value.substring(0, 60) + "..." : value);
        }
        return text;
    }

    // The menu of a right click: what can be done with the element under the mouse.
    private void showPopup(Point p) {
        // A view takes priority; arrows are looked for only when no view is under the pointer.
        final ViewNode v = viewAt(p);
        final ArrowEdge a = v == null ? arrowAt(p) : null;
        JPopupMenu menu = new JPopupMenu();
        boolean locked = isLocked();
        if (v != null) {
            // A right click on an unselected view makes it the only selection, so Delete acts on
            // what was clicked; right clicking a selected view keeps the whole selection.
            if (!v.isSelected()) {
                clearSelection();
                select(v, true);
            }
            menu.add(new AbstractAction("Properties...") {
                public void actionPerformed(ActionEvent e) {
                    openProperties(v);
                }
            }).setEnabled(!locked);
            // The Rename entry appears only for named items shown by a real view, not by a
            // phantom.
            final DocItem d = v instanceof PhantomNode ? null : v.getDocItem();
            if (d != null && d.getName() != null) {
                menu.add(new AbstractAction("Rename...") {
                    public void actionPerformed(ActionEvent e) {
                        ElementDialogs.rename(DocumentCanvas.this, d);
                        changed();
                    }
                }).setEnabled(!locked);
            }
            if (v instanceof ChipNode) {
                menu.add(new AbstractAction("Open Model") {
                    public void actionPerformed(ActionEvent e) {
                        ElementDialogs.edit(DocumentCanvas.this, v);
                    }
                });
            }
            menu.add(new AbstractAction("Phantomify") {
                public void actionPerformed(ActionEvent e) {
                    phantomify();
                }
            }).setEnabled(!locked && selection.size() == 1 && phantomable(v));
            menu.add(new AbstractAction("Convert to In/Out") {
                public void actionPerformed(ActionEvent e) {
                    convertToInOut();
                }
            }).setEnabled(!locked && convertible(v));
        } else if (a != null) {
            clearSelection();
            selectArrow(a, true);
            menu.add(new AbstractAction("Straighten") {
                public void actionPerformed(ActionEvent e) {
                    bendTo(a, null);
                }
            }).setEnabled(!locked);
        } else {
            Connection c = wireAt(p);
            // On empty space no menu appears; the selection is left as it was and only the menu
            // states are refreshed.
            if (c == null) {
                changed();
                return;
            }
            clearSelection();
            selectWire(c);
        }
        menu.addSeparator();
        // Delete acts on the selection as it is now, which the branches above made include the
        // clicked element.
        menu.add(new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                frame.stopSimulation();
                deleteSelection();
            }
        }).setEnabled(!locked);
        // changed runs before the menu is shown, so the frame's edit menus reflect the new
        // selection.
        changed();
        menu.show(this, p.x, p.y);
    }

    public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        // A press sets at most one of these gestures, so the first branch that matches owns the
        // drag.
        if (interactView != null) {
            interactView.mouseDragged(p);
            repaint();
            return;
        }
        if (connecting || flowing) {
            connectEnd = p;
            repaint();
            return;
        }
        if (resizeView != null) {
            Point loc = resizeView.getLocation();
            // The new size runs from the view's location to the snapped pointer, held as width and
            // height in a Point.
            resizeView.setSize(new Point(snap(p.x) - loc.x, snap(p.y) - loc.y));
            repaint();
            return;
        }
        if (bendArrow != null) {
            // Bend points follow the pointer without snapping.
            bendArrow.setBend(p.x, p.y);
            repaint();
            return;
        }
        if (dragView != null) {
            // Target = start location + mouse offset since the press, then snapped. For example,
            // start (100,100), press (110,105) and pointer (137,109) give (127,104), which snaps
            // to (130,100).
            Point target = snap(new Point(dragStart.x + p.x - pressPoint.x, dragStart.y + p.y - pressPoint.y));
            Point cur = dragView.getLocation();
            // Only the difference from the current location is applied, so every selected view
            // moves by the same step as the dragged one.
            int dx = target.x - cur.x, dy = target.y - cur.y;
            // With snapping, small movements can leave the target unchanged; those steps return
            // before any arrows are scanned.
            if (dx == 0 && dy == 0) return;
            if (bendStart == null) bendStart = arrowBends(new ArrayList(selection));
            movedX += dx;
            movedY += dy;
            moveViews(new ArrayList(selection), null, dx, dy);
            // Bends are placed from their recorded start by the running total, not moved step by
            // step, so halving for one-ended arrows does not lose a pixel to integer division on
            // each step.
            placeBends(bendStart, movedX, movedY);
            repaint();
            return;
        }
        if (rubberBand != null) {
            // Normalises to a positive width and height whichever way the pointer moves from the
            // press point.
            rubberBand = new Rectangle(Math.min(pressPoint.x, p.x), Math.min(pressPoint.y, p.y),
                    Math.abs(p.x - pressPoint.x), Math.abs(p.y - pressPoint.y));
            repaint();
        }
        // Scrolls so the pointer stays visible when dragging past the edge. Only the rubber band,
        // or a drag with no gesture, reaches this line; the other branches return earlier.
        if (scrollPane != null) scrollRectToVisible(new Rectangle(p.x - 5, p.y - 5, 10, 10));
    }

    public void mouseReleased(MouseEvent e) {
        Point p = e.getPoint();
        Model m = model();
        // The finally block runs changed after every release, early returns included.
        try {
            // An interacting view gets its release even when no model is shown.
            if (interactView != null) {
                interactView.mouseReleased(p);
                interactView = null;
                repaint();
                return;
            }
            if (m == null) return;
            if (flowing) {
                finishFlow(p);
                return;
            }
            if (connecting) {
                finishConnect(p);
                return;
            }
            if (resizeView != null) {
                Point now = resizeView.getSize();
                // Only a real change of size becomes an undoable edit and marks the model
                // modified.
                if (!now.equals(resizeOld)) {
                    post(new ResizeEdit(m, resizeView, resizeOld, now));
                    m.markModified();
                }
                resizeView = null;
                return;
            }
            if (bendArrow != null) {
                Point now = bendArrow.getBend();
                if (!now.equals(bendOld)) {
                    post(new BendEdit(m, bendArrow, bendOld, now));
                    m.markModified();
                }
                bendArrow = null;
                return;
            }
            if (dragView != null) {
                if (movedX != 0 || movedY != 0) {
                    // With straight arrows on, the moved arrows are straightened again before the
                    // move is recorded, while bendStart still holds their old bends for undo.
                    if (arrowSnap) straightenArrows();
                    // The edit takes a copy of the selection and the totals, so undo moves all
                    // those views back by the full offset in one step.
                    post(new MoveEdit(m, new ArrayList(selection), bendStart, movedX, movedY));
                    m.markModified();
                }
                dragView = null;
                return;
            }
            if (rubberBand != null) {
                for (Iterator i = views(m).iterator(); i.hasNext();) {
                    ViewNode v = (ViewNode) i.next();
                    // Only views lying wholly inside the band are selected; touching the band is
                    // not enough.
                    if (rubberBand.contains(v.getBounds())) select(v, true);
                }
                for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
                    ArrowEdge a = (ArrowEdge) i.next();
                    // An arrow joins the selection when both of its ends are selected, whether by
                    // this band or before it.
                    if (selection.contains(a.getSource()) && selection.contains(a.getTarget())) selectArrow(a, true);
                }
                rubberBand = null;
            }
        } finally {
            changed();
        }
    }

    // Arrows whose bend moves with the views: bend at the start, and whether both ends move.
    private Map arrowBends(List views) {
        Map m = new HashMap();
        Model model = model();
        if (model == null) return m;
        for (Iterator i = model.getArrows().iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            boolean s = views.contains(a.getSource()), t = views.contains(a.getTarget());
            // Each entry maps an arrow to {bend at start, both ends moving}; arrows with neither
            // end among the views are left out.
            if (s || t) m.put(a, new Object[] { a.getBend(), Boolean.valueOf(s && t) });
        }
        return m;
    }

    // Bends follow fully when both ends move, halfway when one end moves.
    private static void placeBends(Map bends, int dx, int dy) {
        // A null map places nothing.
        if (bends == null) return;
        for (Iterator i = bends.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object[] o = (Object[]) e.getValue();
            // A one-ended bend moves half the offset, with integer division toward zero: dx = 15
            // moves it 7 and dx = -15 moves it -7.
            Point b = (Point) o[0];
            boolean both = ((Boolean) o[1]).booleanValue();
            ((ArrowEdge) e.getKey()).setBend(b.x + (both ? dx : dx / 2), b.y + (both ? dy : dy / 2));
        }
    }

    private static void moveViews(List views, Map bends, int dx, int dy) {
        // Moves each view by the offset, then places bends relative to their recorded start, so
        // the map must hold start positions, not current ones.
        for (Iterator i = views.iterator(); i.hasNext();) ((ViewNode) i.next()).moveBy(dx, dy);
        if (bends != null) placeBends(bends, dx, dy);
    }

    private void bendTo(ArrowEdge a, Point p) {
        Point old = a.getBend();
        // A null point straightens the arrow. An edit is posted only when the bend actually
        // changed, but the menus are refreshed either way.
        if (p == null) a.straighten();
        else a.setBend(p.x, p.y);
        if (!old.equals(a.getBend())) {
            post(new BendEdit(model(), a, old, a.getBend()));
            model().markModified();
        }
        changed();
    }

    private void insertAt(Point p) {
        Point q = snap(p);
        SaveMode mode = frame.getPaletteSelection();
        Class cls = frame.getPaletteClass();
        ViewNode v = null;
        try {
            // A palette class that is a chip document counts as a code chip whatever the mode
            // says; the chip is built from the code model picked in the Code Chips palette.
            if (mode == SaveMode.CODECHIP || (cls != null && ChipDoc.class.isAssignableFrom(cls))) {
                CodeModel cm = frame.getSelectedChip();
                if (cm == null) {
                    // Without a picked code model nothing is inserted, and the finally block still
                    // returns the frame to normal mode.
                    frame.setStatus("Pick a code chip in the Code Chips palette first");
                    return;
                }
                v = ViewFactory.createCodeChip(cm, q.x, q.y, frame);
            } else if (mode == SaveMode.PLUGIN || (cls != null && DocComponent.class.isAssignableFrom(cls))) {
                v = createPlugin(cls, q);
            } else if (mode == SaveMode.LABEL) {
                String text = ElementDialogs.askText(this, "Label text:", "");
                // A label needs its text first; cancelling or entering only blanks inserts
                // nothing.
                if (text == null || text.trim().length() == 0) return;
                v = ViewFactory.create(mode, q.x, q.y, null, frame);
                ((LabelView) v).setText(text);
                // After the text is set, the label is moved so its top-left corner sits at the
                // snapped point.
                v.moveBy(q.x - v.getX(), q.y - v.getY());
            } else if (mode != null) {
                v = ViewFactory.create(mode, q.x, q.y, null, frame);
            }
            if (v == null) return;
            // Views may place themselves relative to the point they were given, so the final
            // location is snapped again.
            v.setLocation(snap(v.getLocation()));
            Parts parts = new Parts();
            parts.views.add(v);
            // The view is added before the edit is posted, so the edit's redo goes through
            // restoreAll, which keeps the ids given here.
            addNew(model(), parts);
            clearSelection();
            select(v, true);
            post(new StructureEdit("Insert", model(), parts, true));
        } catch (Exception ex) {
            error("Insert", ex);
        } finally {
            // Insertion happens once: the frame leaves insert mode whether the insert succeeded,
            // was cancelled or failed.
            frame.setMode(Mode.NORMAL);
            changed();
        }
    }

    private ViewNode createPlugin(Class cls, Point q) throws Exception {
        if (cls == null) return null;
        SettingsStore s = new SettingsStore();
        s.put("x", Integer.valueOf(q.x));
        s.put("y", Integer.valueOf(q.y));
        // Builds the component by class name with its position in a settings store, then centres
        // its view on the point by moving it left and up by half its size; a 60 by 40 view at
        // (200,100) ends with its corner at (170,80).
        DocComponent c = DocComponent.create(cls.getName(), 0, cls.getSimpleName(), 0, s, frame);
        ViewNode v = c.getViewNode();
        if (v != null) v.moveBy(-v.getWidth() / 2, -v.getHeight() / 2);
        return v;
    }

    // Inserts at p a code chip of the named code model (a drop from the Code Chips palette), or a
    // chip of the named model (a drop from the model navigator).
    public boolean insertNamed(String name, Point p) {
        Model m = model();
        if (m == null || isLocked() || name == null) return false;
        name = name.trim();
        Document project = frame.getActiveProject();
        // Code chips are looked up first, so a code model name hides a model of the same name.
        CodeModel cm = project.getComponentRegistry().getComponent(name);
        Model sub = cm == null ? project.getModel(name) : null;
        // Unknown names are refused, and so is placing the shown model inside itself.
        if (cm == null && (sub == null || sub == m)) return false;
        try {
            ViewNode v;
            if (cm != null) v = ViewFactory.createCodeChip(cm, snap(p.x), snap(p.y), frame);
            else {
                // A chip of a model is built directly and centred on the drop point, like a
                // plugin.
                v = new ChipNode(0, DocType.CHIP.getLabel(), 0, snap(p.x), snap(p.y), 0, 0, null, frame);
                ((ChipNode) v).setModel(sub);
                v.moveBy(-v.getWidth() / 2, -v.getHeight() / 2);
            }
            Parts parts = new Parts();
            parts.views.add(v);
            addNew(m, parts);
            clearSelection();
            select(v, true);
            post(new StructureEdit("Insert", m, parts, true));
            changed();
            return true;
        } catch (Exception ex) {
            error("Insert", ex);
            return false;
        }
    }

    // Adds freshly made views (new ids and unique names), their wires and arrows to the model.
    private void addNew(Model m, Parts parts) throws ProjectException {
        for (Iterator i = parts.views.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            DocItem d = v.getDocItem();
            // The item joins the model before anything else, because numberPin below counts the
            // model's other pins.
            m.addDocument(d);
            d.setModel(m);
            if (d instanceof DocElement) numberPin(m, (DocElement) d);
            v.setOwner(this);
            try {
                d.initialize();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        addLinks(m, parts);
    }

    // Gives a new model pin the next number of its kind: inputs count from 0, outputs follow the
    // inputs. Chips list the pins of their sub-model in this order.
    private static void numberPin(Model m, DocElement pin) {
        // Outputs start at -1 so that, with no outputs yet, the input count decides. For example,
        // with inputs 0 and 1 and no outputs, a new input gets 2 and a new output gets 2; with an
        // output 3 already present, a new output gets 4.
        int next = pin.isInput() ? 0 : -1, inputs = 0;
        for (Iterator i = m.getContent().getDocuments().iterator(); i.hasNext();) {
            Object o = i.next();
            if (!(o instanceof DocElement) || o == pin) continue;
            DocElement e = (DocElement) o;
            if (e.isInput()) inputs++;
            if (e.isInput() == pin.isInput()) next = Math.max(next, e.getPinNo() + 1);
        }
        if (!pin.isInput()) next = Math.max(next, inputs);
        pin.setPinNo(next);
    }

    private void startConnect(Point p) {
        ViewNode v = pinViewAt(p);
        // Pins are looked up before bodies because they stick out of the box; a press on neither,
        // or on a label, starts nothing.
        if (v == null) v = viewAt(p);
        if (v == null || v instanceof LabelView) return;
        connectSource = v;
        // pinAt gives -1 when the press was not on a pin.
        connectPin = v.pinAt(p);
        connecting = true;
        connectEnd = p;
    }

    private void finishConnect(Point p) {
        Model m = model();
        ViewNode src = connectSource;
        int sPin = connectPin;
        // The drag state is cleared before any work, so an exception or early return leaves no
        // dashed line behind.
        connecting = false;
        connectSource = null;
        connectPin = -1;
        connectEnd = null;
        boolean arrowTool = tool == Tool.ARROW;
        try {
            ViewNode tgt = pinViewAt(p);
            if (tgt == null) tgt = viewAt(p);
            if (src == null || tgt == null || tgt instanceof LabelView) return;
            int tPin = tgt.pinAt(p);
            // Whenever a pin is involved the drag becomes a wire, in either tool; arrows need two
            // views without pins.
            if (src.hasPins() || tgt.hasPins() || sPin >= 0 || tPin >= 0) {
                connectWire(m, src, sPin, tgt, tPin);
                return;
            }
            // Arrows come only from the arrow tool. They are never drawn from a view to itself or
            // to or from a table, and never twice in the same direction between the same pair.
            if (!arrowTool || tgt == src || src instanceof TableView || tgt instanceof TableView) return;
            for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
                ArrowEdge a = (ArrowEdge) i.next();
                if (a.getSource() == src && a.getTarget() == tgt) return;
            }
            // A new arrow starts with bend values (0,0); addLinks straightens it when straight
            // arrows are on.
            ArrowEdge a = new ArrowEdge(src, tgt, 0, 0);
            Parts parts = new Parts();
            parts.arrows.add(a);
            addLinks(m, parts);
            m.markModified();
            clearSelection();
            selectArrow(a, true);
            post(new StructureEdit("Connect", m, parts, true));
        } finally {
            // The arrow tool is used once; a pin drag made with the select tool leaves the mode
            // alone.
            if (arrowTool) frame.setMode(Mode.NORMAL);
            changed();
        }
    }

    // A wire from an output pin to an input pin. Views without pins act as one pin (0). A drag from
    // an input pin to an output pin is turned around.
    private void connectWire(Model m, ViewNode src, int sPin, ViewNode tgt, int tPin) {
        // Dragging from an input pin to an output pin, or to a view without pins, swaps the ends,
        // so the wire still runs from output to input.
        if (src.hasPins() && sPin >= 0 && src.isInputPin(sPin) && (!tgt.hasPins() || (tPin >= 0 && !tgt.isInputPin(tPin)))) {
            ViewNode v = src;
            src = tgt;
            tgt = v;
            int k = sPin;
            sPin = tPin;
            tPin = k;
        }
        // A view without pins counts as pin 0 at either end.
        if (!src.hasPins()) sPin = 0;
        if (!tgt.hasPins()) tPin = 0;
        // The rule is checked after any swap: two different views, real pins, a source pin that is
        // not an input, and a target pin that is an input.
        if (src == tgt || sPin < 0 || tPin < 0 || (src.hasPins() && src.isInputPin(sPin)) || (tgt.hasPins() && !tgt.isInputPin(tPin))) {
            frame.setStatus("A wire goes from an output pin to an input pin");
            return;
        }
        DocItem s = src.getDocItem(), t = tgt.getDocItem();
        // Wires to or from phantoms are not made, and nothing is reported.
        if (src instanceof PhantomNode || tgt instanceof PhantomNode) return;
        Parts parts = new Parts();
        parts.wires.add(new Object[] { s, Integer.valueOf(sPin), t, Integer.valueOf(tPin) });
        // an input takes one wire: the wires it replaces are part of the edit
        Parts replaced = new Parts();
        WireSet ws = wires(m);
        // Wires already on the same target pin are removed and recorded first, so one ReplaceEdit
        // undoes the new wire and brings back the old ones together.
        for (Iterator i = ws.getIncomingConnections(t).iterator(); i.hasNext();) {
            Connection c = (Connection) i.next();
            if (c.targetIndex == tPin) replaced.wires.add(new Object[] { c.source, Integer.valueOf(c.sourceIndex), c.target, Integer.valueOf(c.targetIndex) });
        }
        removeLinks(m, replaced);
        addLinks(m, parts);
        m.markModified();
        post(new ReplaceEdit("Connect", m, replaced, parts));
    }

    private void finishFlow(Point p) {
        Model m = model();
        ViewNode srcView = connectSource;
        Point start = pressPoint;
        flowing = false;
        connectSource = null;
        connectEnd = null;
        try {
            ViewNode tv = viewAt(p);
            // srcView holds either a stock or null, because mousePressed set it that way when the
            // flow drag began.
            StockNode src = (StockNode) srcView, tgt = tv instanceof StockNode ? (StockNode) tv : null;
            // A flow from a stock to itself is refused.
            if (tgt != null && tgt == src) return;
            // An end not on a stock becomes a cloud at the snapped press or release point.
            Point a = src != null ? src.getCenter() : snap(start);
            Point b = tgt != null ? tgt.getCenter() : snap(p);
            // Ends closer than 30 pixels are replaced by a target 140 pixels right of the source;
            // for example, a click without a drag at (200,100) gives a flow from (200,100) to
            // (340,100).
            if (a.distance(b) < 30) b = new Point(a.x + 140, a.y);
            // The valve sits at the snapped midpoint, with the view's corner half a valve up and
            // left of it.
            Point c = snap(new Point((a.x + b.x) / 2, (a.y + b.y) / 2));
            FlowView f = new FlowView(0, ViewFactory.baseName(SaveMode.FLOW), 0, c.x - FlowView.VALVE / 2, c.y - FlowView.VALVE / 2, 0, 0, null, frame);
            if (src != null) f.setSource(src);
            else f.setSourceCloud(a.x, a.y);
            if (tgt != null) f.setTarget(tgt);
            else f.setTargetCloud(b.x, b.y);
            Parts parts = new Parts();
            parts.views.add(f);
            addNew(m, parts);
            clearSelection();
            select(f, true);
            post(new StructureEdit("Insert Flow", m, parts, true));
        } catch (Exception ex) {
            error("Insert Flow", ex);
        } finally {
            frame.setMode(Mode.NORMAL);
            changed();
        }
    }

    // Collects what goes with the selected views: their arrows, wires and flow ends.
    private Parts collectSelection(Model m) {
        Parts parts = new Parts();
        LinkedHashSet gone = new LinkedHashSet();
        for (Iterator i = selection.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            // A selected phantom is removed on its own only when its item's main view is not
            // selected as well; otherwise removing the item takes its phantoms with it.
            if (v instanceof PhantomNode) {
                if (!selection.contains(v.getDocItem().getView())) parts.phantoms.add(v);
                gone.add(v);
            } else {
                parts.views.add(v);
                gone.add(v);
                DocItem d = v.getDocItem();
                // Every phantom of a removed item counts as gone, selected or not, so the arrows
                // at those phantoms are collected too.
                if (d instanceof ConnectableItem) gone.addAll(((ConnectableItem) d).getPhantoms());
            }
        }
        LinkedHashSet arrows = new LinkedHashSet(arrowSelection);
        for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            // Arrows touching any view or phantom that goes are collected, as well as the arrows
            // selected directly.
            if (gone.contains(a.getSource()) || gone.contains(a.getTarget())) arrows.add(a);
        }
        parts.arrows.addAll(arrows);
        LinkedHashSet items = new LinkedHashSet();
        for (Iterator i = parts.views.iterator(); i.hasNext();) items.add(((ViewNode) i.next()).getDocItem());
        LinkedHashSet wires = new LinkedHashSet();
        if (selectedWire != null) wires.add(selectedWire);
        for (Iterator i = connections(m).iterator(); i.hasNext();) {
            Connection c = (Connection) i.next();
            // The set keeps a wire from being listed twice when both of its ends are removed.
            // Wires are then stored as value arrays, so they can be disconnected now and
            // reconnected on undo.
            if (items.contains(c.source) || items.contains(c.target)) wires.add(c);
        }
        for (Iterator i = wires.iterator(); i.hasNext();) {
            Connection c = (Connection) i.next();
            parts.wires.add(new Object[] { c.source, Integer.valueOf(c.sourceIndex), c.target, Integer.valueOf(c.targetIndex) });
        }
        for (Iterator i = views(m).iterator(); i.hasNext();) {
            Object o = i.next();
            // Flows that stay but end at a removed stock are recorded as flow ends; removal turns
            // that end into a cloud, and undo attaches it again.
            if (!(o instanceof FlowView) || gone.contains(o)) continue;
            FlowView f = (FlowView) o;
            if (f.getSource() != null && gone.contains(f.getSource())) parts.flowEnds.add(new Object[] { f, Boolean.TRUE, f.getSource() });
            if (f.getTarget() != null && gone.contains(f.getTarget())) parts.flowEnds.add(new Object[] { f, Boolean.FALSE, f.getTarget() });
        }
        return parts;
    }

    public void deleteSelection() {
        Model m = model();
        if (m == null || isLocked()) return;
        // With nothing selected no edit is posted.
        if (selection.isEmpty() && arrowSelection.isEmpty() && selectedWire == null) return;
        Parts parts = collectSelection(m);
        try {
            // The parts are removed first, and the edit is posted only after removeAll returns
            // without throwing.
            removeAll(m, parts);
            post(new StructureEdit("Delete", m, parts, false));
        } catch (Exception ex) {
            error("Delete", ex);
        }
        clearSelection();
        changed();
    }

    // Puts copies of the selected elements (with the arrows, wires and flow ends among them) on the
    // clipboard of the session; false when nothing is selected.
    public boolean copySelection(SaveMode mode) {
        Model m = model();
        if (m == null) return false;
        List sel = new ArrayList();
        for (Iterator i = selection.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            // Phantoms are not copied themselves; arrows at a phantom are copied as arrows at its
            // main view (see mainView).
            if (!(v instanceof PhantomNode)) sel.add(v);
        }
        if (sel.isEmpty()) return false;
        Map copies = new HashMap();
        Vector views = new Vector();
        for (Iterator i = sel.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            ViewNode c;
            try {
                // Each item is copied and wrapped in a view like the original at zero offset; one
                // that throws is printed and skipped.
                c = ViewFactory.wrap(v.getDocItem().copy(true), v, 0, 0, frame);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                continue;
            }
            if (c == null) continue;
            copies.put(v, c);
            views.add(c);
        }
        reattachFlows(copies);
        Vector arrows = new Vector();
        for (Iterator i = m.getArrows().iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            ViewNode s = mainView(a.getSource()), t = mainView(a.getTarget());
            // An arrow is copied only when both ends, taken as their main views, were copied, and
            // its position values are kept.
            if (copies.containsKey(s) && copies.containsKey(t))
                arrows.add(new ArrowEdge((ViewNode) copies.get(s), (ViewNode) copies.get(t), a.getX(), a.getY()));
        }
        Map items = itemMap(copies);
        WireSet clipWires = new WireSet();
        for (Iterator i = connections(m).iterator(); i.hasNext();) {
            Connection c = (Connection) i.next();
            // Likewise only wires whose two items were both copied go to the clipboard,
            // reconnected between the copies.
            if (items.containsKey(c.source) && items.containsKey(c.target))
                clipWires.connect((DocItem) items.get(c.source), c.sourceIndex, (DocItem) items.get(c.target), c.targetIndex);
        }
        Session session = frame.getActiveProject().getSession();
        // The source model is stored with the contents, so paste can tell a paste into the same
        // model from a paste into another.
        session.setContents(views, arrows, clipWires, m);
        // Makes this project's session the clipboard that paste reads from.
        NVFrame.setActiveSession(session);
        frame.setEditEnabled(true);
        return true;
    }

    private static ViewNode mainView(ViewNode v) {
        // Maps a phantom to its item's main view; any other view maps to itself.
        return v instanceof PhantomNode ? v.getDocItem().getView() : v;
    }

    private static Map itemMap(Map viewMap) {
        // Turns a map from old view to new view into a map from old item to new item, which is
        // what rewiring needs.
        Map items = new HashMap();
        for (Iterator i = viewMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            items.put(((ViewNode) e.getKey()).getDocItem(), ((ViewNode) e.getValue()).getDocItem());
        }
        return items;
    }

    // Flow copies end at the copies of their stocks when those were copied too.
    private static void reattachFlows(Map copies) {
        // Only ends at copied stocks are reattached; any other end of a flow copy stays as the
        // copy made it.
        for (Iterator i = copies.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (!(e.getKey() instanceof FlowView)) continue;
            FlowView old = (FlowView) e.getKey(), copy = (FlowView) e.getValue();
            if (old.getSource() != null && copies.get(old.getSource()) instanceof StockNode) copy.setSource((StockNode) copies.get(old.getSource()));
            if (old.getTarget() != null && copies.get(old.getTarget()) instanceof StockNode) copy.setTarget((StockNode) copies.get(old.getTarget()));
        }
    }

    // Adds fresh copies of the clipboard to the active model, moved a little, and selects them.
    public void paste() {
        Model m = model();
        Session session = NVFrame.getActiveSession();
        if (m == null || isLocked() || session == null || session.isEmpty()) return;
        // The clipboard list is compared by identity; a new copy replaces it and restarts the
        // count.
        if (session.getItems() != pasted) {
            pasted = session.getItems();
            pasteCount = 0;
        }
        pasteCount++;
        try {
            Map copies = new HashMap();
            Parts parts = new Parts();
            // In the source model even the first paste is offset, while in another model the first
            // paste lands where the originals were. For example, the third paste is offset by 60
            // in the source model and by 40 elsewhere.
            int off = session.getSource() == m ? PASTE_OFFSET * pasteCount : PASTE_OFFSET * (pasteCount - 1);
            for (Iterator i = session.getItems().iterator(); i.hasNext();) {
                ViewNode v = (ViewNode) i.next();
                ViewNode c;
                try {
                    // Each paste makes fresh copies of the clipboard views, so the same clipboard
                    // can be pasted again.
                    c = ViewFactory.wrap(v.getDocItem().copy(false), v, off, off, frame);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    continue;
                }
                if (c == null) continue;
                copies.put(v, c);
                parts.views.add(c);
            }
            reattachFlows(copies);
            for (Iterator i = session.getArrows().iterator(); i.hasNext();) {
                ArrowEdge a = (ArrowEdge) i.next();
                ViewNode s = (ViewNode) copies.get(a.getSource()), t = (ViewNode) copies.get(a.getTarget());
                if (s != null && t != null) parts.arrows.add(new ArrowEdge(s, t, a.getX() + off, a.getY() + off));
            }
            Map items = itemMap(copies);
            WireSet cw = session.getWires();
            // Wires are rebuilt by walking each copied item's outgoing clipboard wires and keeping
            // those whose two ends were both pasted.
            for (Iterator i = items.keySet().iterator(); i.hasNext();) {
                for (Iterator j = cw.getOutgoingConnections((DocItem) i.next()).iterator(); j.hasNext();) {
                    Connection c = (Connection) j.next();
                    DocItem s = (DocItem) items.get(c.source), t = (DocItem) items.get(c.target);
                    if (s != null && t != null) parts.wires.add(new Object[] { s, Integer.valueOf(c.sourceIndex), t, Integer.valueOf(c.targetIndex) });
                }
            }
            // addNew adds the views first and then the wires and arrows between them.
            addNew(m, parts);
            clearSelection();
            for (Iterator i = parts.views.iterator(); i.hasNext();) select((ViewNode) i.next(), true);
            for (Iterator i = parts.arrows.iterator(); i.hasNext();) selectArrow((ArrowEdge) i.next(), true);
            post(new StructureEdit("Paste", m, parts, true));
        } catch (Exception ex) {
            error("Paste", ex);
        }
        changed();
    }

    private static boolean convertible(ViewNode v) {
        // Only terms and stocks whose item is a UtilItem qualify.
        return (v instanceof TermNode || v instanceof StockNode) && v.getDocItem() instanceof UtilItem;
    }

    private static boolean phantomable(ViewNode v) {
        // Flows and phantoms cannot get phantoms; any other view of a connectable item can.
        return !(v instanceof PhantomNode) && v.getDocItem() instanceof ConnectableItem && !(v instanceof FlowView);
    }

    // Replaces each selected term or stock by a model input (when no arrow leads into it) or a
    // model output, with the same name, place, expression, arrows and wires.
    public void convertToInOut() {
        Model m = model();
        if (m == null || isLocked()) return;
        List targets = new ArrayList();
        for (Iterator i = selection.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            if (convertible(v)) targets.add(v);
        }
        if (targets.isEmpty()) return;
        // The selection is narrowed to the convertible views, so collectSelection gathers exactly
        // their arrows, wires and flow ends.
        clearSelection();
        for (Iterator i = targets.iterator(); i.hasNext();) select((ViewNode) i.next(), true);
        Parts removed = collectSelection(m);
        Parts added = new Parts();
        Map replace = new HashMap();
        try {
            for (Iterator i = targets.iterator(); i.hasNext();) {
                ViewNode v = (ViewNode) i.next();
                UtilItem u = (UtilItem) v.getDocItem();
                boolean incoming = false;
                for (Iterator j = m.getArrows().iterator(); j.hasNext();) {
                    ArrowEdge a = (ArrowEdge) j.next();
                    // Any arrow into the item makes it an output; an item with only outgoing
                    // arrows, or none at all, becomes an input.
                    if (a.getTargetItem() == u) incoming = true;
                }
                SettingsStore s = new SettingsStore();
                s.put("exp", u.getExpressionText());
                // The new node keeps the base name, sequence number, place and expression text,
                // and its comment is copied just after.
                ViewNode n = incoming
                    ? new DOutputNode(0, u.getBaseName(), u.getSeqNo(), v.getX(), v.getY(), s, frame)
                    : new DInputNode(0, u.getBaseName(), u.getSeqNo(), v.getX(), v.getY(), s, frame);
                n.getDocItem().setComment(u.getComment());
                replace.put(v, n);
                added.views.add(n);
            }
            // Arrows of the removed views are redrawn between the replacements. Those that would
            // become loops, or that end at a phantom of a replaced item, are dropped, since those
            // phantoms are removed too.
            for (Iterator i = removed.arrows.iterator(); i.hasNext();) {
                ArrowEdge a = (ArrowEdge) i.next();
                ViewNode s = (ViewNode) replace.get(mainView(a.getSource())), t = (ViewNode) replace.get(mainView(a.getTarget()));
                ViewNode ns = s != null ? s : a.getSource(), nt = t != null ? t : a.getTarget();
                if (ns != nt && !(ns instanceof PhantomNode && replace.containsKey(mainView(ns))) && !(nt instanceof PhantomNode && replace.containsKey(mainView(nt))))
                    added.arrows.add(new ArrowEdge(ns, nt, a.getX(), a.getY()));
            }
            Map items = itemMap(replace);
            for (Iterator i = removed.wires.iterator(); i.hasNext();) {
                Object[] w = (Object[]) i.next();
                // Wires keep their pin numbers, with each replaced item swapped for its new one.
                DocItem s = items.containsKey(w[0]) ? (DocItem) items.get(w[0]) : (DocItem) w[0];
                DocItem t = items.containsKey(w[2]) ? (DocItem) items.get(w[2]) : (DocItem) w[2];
                added.wires.add(new Object[] { s, w[1], t, w[3] });
            }
            // The old parts come out before the new ones go in, the same order ReplaceEdit's redo
            // uses.
            removeAll(m, removed);
            addNew(m, added);
            clearSelection();
            for (Iterator i = added.views.iterator(); i.hasNext();) select((ViewNode) i.next(), true);
            post(new ReplaceEdit("Convert to In/Out", m, removed, added));
        } catch (Exception ex) {
            error("Convert to In/Out", ex);
        }
        changed();
    }

    // Adds a phantom (a second picture) of the selected item beside it.
    public void phantomify() {
        Model m = model();
        if (m == null || isLocked() || selection.size() != 1) return;
        ViewNode v = (ViewNode) selection.iterator().next();
        if (!phantomable(v)) return;
        // The phantom is placed 60 pixels right of and 40 below the view, snapped.
        ViewNode p = ((ConnectableItem) v.getDocItem()).addPhantom(snap(v.getX() + 60), snap(v.getY() + 40), null);
        p.setOwner(this);
        Parts parts = new Parts();
        parts.phantoms.add(p);
        // The item added the phantom itself, so only the model flag and the edit are left to do
        // here.
        m.markModified();
        clearSelection();
        select(p, true);
        post(new StructureEdit("Phantomify", m, parts, true));
        changed();
    }

    private void openProperties(ViewNode v) {
        // A phantom's properties are its item's, edited through the main view.
        if (v instanceof PhantomNode) v = v.getDocItem().getView();
        if (v == null) return;
        // The simulation is stopped before the dialog can change the element.
        frame.stopSimulation();
        ElementDialogs.edit(this, v);
        changed();
    }

    private void showHelp(Point p) {
        ViewNode v = viewAt(p);
        String topic = null;
        // The topic is the element's tag, the arrow topic for an arrow, or null when nothing is
        // under the pointer.
        if (v != null && v.getDocItem() != null) topic = v.getDocItem().getTag();
        else if (arrowAt(p) != null) topic = DocType.ARROW.getLabel();
        HelpViewer.showTopic(topic, this);
        frame.setMode(Mode.NORMAL);
    }

    private void error(String what, Exception ex) {
        ex.printStackTrace();
        // Shows the message, or the exception's own text when it has none, in a dialog titled with
        // the operation.
        JOptionPane.showMessageDialog(this, ex.getMessage() == null ? ex.toString() : ex.getMessage(), what, JOptionPane.ERROR_MESSAGE);
    }

    // A set of views, phantoms, arrows, wires ({source, pin, target, pin}) and flow ends ({flow, isSource, stock}).
    private static class Parts {
        /**
         * Each list holds parts of one model at one moment; removeAll and restoreAll work through
         * the lists in a fixed order.
         */
        final List views = new ArrayList();
        final List phantoms = new ArrayList();
        final List arrows = new ArrayList();
        final List wires = new ArrayList();
        final List flowEnds = new ArrayList();
    }

    private void post(UndoableEdit edit) {
        // Without an undo listener the change still takes place but cannot be undone.
        if (frame.getUndoListener() != null) frame.getUndoListener().undoableEditHappened(new UndoableEditEvent(this, edit));
    }

    // Takes the parts out of the model.
    private void removeAll(Model m, Parts parts) throws ProjectException {
        // Links are removed first, while both of their ends are still in the model.
        removeLinks(m, parts);
        for (Iterator i = parts.flowEnds.iterator(); i.hasNext();) {
            Object[] o = (Object[]) i.next();
            FlowView f = (FlowView) o[0];
            Point c = ((ViewNode) o[2]).getCenter();
            // A flow end at a removed stock becomes a cloud at the stock's centre.
            if (((Boolean) o[1]).booleanValue()) f.setSourceCloud(c.x, c.y);
            else f.setTargetCloud(c.x, c.y);
        }
        for (Iterator i = parts.phantoms.iterator(); i.hasNext();) {
            ViewNode p = (ViewNode) i.next();
            ((ConnectableItem) p.getDocItem()).removePhantom(p);
            p.remove();
        }
        for (Iterator i = parts.views.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            DocItem d = v.getDocItem();
            m.removeDocument(d);
            v.remove();
        }
        // The model is marked modified even when the parts are empty.
        m.markModified();
    }

    // Puts removed parts back, keeping their ids.
    private void restoreAll(Model m, Parts parts) throws ProjectException {
        // Views go back first, so the wires and arrows added last find both of their ends present.
        for (Iterator i = parts.views.iterator(); i.hasNext();) {
            ViewNode v = (ViewNode) i.next();
            DocItem d = v.getDocItem();
            m.registerDocument(d);
            d.setModel(m);
            v.setOwner(this);
        }
        for (int k = 0; k < parts.phantoms.size(); k++) {
            PhantomNode p = (PhantomNode) parts.phantoms.get(k);
            // A phantom is rebuilt with its old id and place. The new view replaces the old one in
            // the list and in every arrow, both in the model and in the parts, so a later redo or
            // undo works on the current view.
            ViewNode n = p.getOwnerItem().addPhantom(p.getX(), p.getY(), p.getPhantomId());
            n.setOwner(this);
            parts.phantoms.set(k, n);
            for (Iterator i = m.getArrows().iterator(); i.hasNext();) repoint((ArrowEdge) i.next(), p, n);
            for (Iterator i = parts.arrows.iterator(); i.hasNext();) repoint((ArrowEdge) i.next(), p, n);
        }
        for (Iterator i = parts.flowEnds.iterator(); i.hasNext();) {
            Object[] o = (Object[]) i.next();
            FlowView f = (FlowView) o[0];
            // Flow ends are attached to their stocks again, undoing the clouds that removeAll set.
            if (((Boolean) o[1]).booleanValue()) f.setSource((StockNode) o[2]);
            else f.setTarget((StockNode) o[2]);
        }
        addLinks(m, parts);
        m.markModified();
    }

    private static void repoint(ArrowEdge a, ViewNode from, ViewNode to) {
        if (a.getSource() == from) a.setSource(to);
        if (a.getTarget() == from) a.setTarget(to);
    }

    private void addLinks(Model m, Parts parts) {
        WireSet ws = wires(m);
        for (Iterator i = parts.wires.iterator(); i.hasNext();) {
            Object[] w = (Object[]) i.next();
            ws.connect((DocItem) w[0], ((Integer) w[1]).intValue(), (DocItem) w[2], ((Integer) w[3]).intValue());
        }
        for (Iterator i = parts.arrows.iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            // New arrows are straightened while straight arrows are on, and this also happens on
            // undo and redo.
            if (arrowSnap) a.straighten();
            m.attachArrow(a);
        }
    }

    private void removeLinks(Model m, Parts parts) {
        for (Iterator i = parts.arrows.iterator(); i.hasNext();) {
            ArrowEdge a = (ArrowEdge) i.next();
            // Arrows are deselected as they leave, so no selected flag stays on a detached arrow.
            a.setSelected(false);
            m.detachArrow(a);
        }
        WireSet ws = wires(m);
        for (Iterator i = parts.wires.iterator(); i.hasNext();) {
            Object[] w = (Object[]) i.next();
            ws.disconnect((DocItem) w[0], ((Integer) w[1]).intValue(), (DocItem) w[2], ((Integer) w[3]).intValue());
        }
        // The selected wire may have been one of those just removed.
        selectWire(null);
    }

    /**
     * Base of the canvas's undoable edits: it keeps the model the edit applies to and the name
     * shown in the undo menus.
     */
    private abstract class CanvasEdit extends AbstractUndoableEdit {
        protected final Model model;
        private final String name;

        CanvasEdit(String name, Model model) {
            this.name = name;
            this.model = model;
        }

        public String getPresentationName() {
            return name;
        }

        protected void done() {
            // After every undo or redo the selection is dropped and the menus refreshed, since
            // selected items may no longer be in the model.
            clearSelection();
            changed();
        }
    }

    // Parts added (insert, paste, connect) or removed (delete).
    private class StructureEdit extends CanvasEdit {
        /**
         * added is true for inserts, pastes, connections and phantoms, and false for deletions.
         */
        private final Parts parts;
        private final boolean added;

        StructureEdit(String name, Model model, Parts parts, boolean added) {
            super(name, model);
            this.parts = parts;
            this.added = added;
        }

        public void undo() {
            super.undo();
            // Undo goes the opposite way to the original change: an insert is undone by removal, a
            // delete by restoring.
            apply(!added);
        }

        public void redo() {
            super.redo();
            apply(added);
        }

        private void apply(boolean add) {
            try {
                // Adding back goes through restoreAll, which keeps ids, so redoing an insert
                // reuses the ids from the first insert.
                if (add) restoreAll(model, parts);
                else removeAll(model, parts);
            } catch (ProjectException ex) {
                error(getPresentationName(), ex);
            }
            done();
        }
    }

    // Some parts replaced by others (convert, rewire).
    private class ReplaceEdit extends CanvasEdit {
        /**
         * removed and added may each be empty on one side, as for a wire that replaced nothing.
         */
        private final Parts removed, added;

        ReplaceEdit(String name, Model model, Parts removed, Parts added) {
            super(name, model);
            this.removed = removed;
            this.added = added;
        }

        public void undo() {
            super.undo();
            try {
                // Undo takes out the added parts before restoring the removed ones, the reverse of
                // the original change.
                removeAll(model, added);
                restoreAll(model, removed);
            } catch (ProjectException ex) {
                error(getPresentationName(), ex);
            }
            done();
        }

        public void redo() {
            super.redo();
            try {
                removeAll(model, removed);
                restoreAll(model, added);
            } catch (ProjectException ex) {
                error(getPresentationName(), ex);
            }
            done();
        }
    }

    /**
     * Records a move of several views by one total offset, together with the start bends of the
     * arrows attached to them.
     */
    private class MoveEdit extends CanvasEdit {
        private final List views;
        private final Map bends;
        private final int dx, dy;

        MoveEdit(Model model, List views, Map bends, int dx, int dy) {
            super("Move", model);
            this.views = views;
            this.bends = bends;
            this.dx = dx;
            this.dy = dy;
        }

        public void undo() {
            super.undo();
            // Views move back by the full offset, and bends return to their recorded start since
            // placeBends adds nothing to them.
            moveViews(views, null, -dx, -dy);
            placeBends(bends, 0, 0);
            model.markModified();
            done();
        }

        public void redo() {
            super.redo();
            moveViews(views, null, dx, dy);
            // Redo places bends from their start with the full offset, giving the same result as
            // the drag did.
            placeBends(bends, dx, dy);
            model.markModified();
            done();
        }
    }

    /**
     * Sizes are held as width and height in a Point, as ViewNode.getSize returns them.
     */
    private class ResizeEdit extends CanvasEdit {
        private final ViewNode view;
        private final Point before, after;

        ResizeEdit(Model model, ViewNode view, Point before, Point after) {
            super("Resize", model);
            this.view = view;
            this.before = before;
            this.after = after;
        }

        public void undo() {
            super.undo();
            view.setSize(before);
            model.markModified();
            done();
        }

        public void redo() {
            super.redo();
            view.setSize(after);
            model.markModified();
            done();
        }
    }

    /**
     * Stores the bend point before and after, and sets one or the other directly on undo and redo.
     */
    private class BendEdit extends CanvasEdit {
        private final ArrowEdge arrow;
        private final Point before, after;

        BendEdit(Model model, ArrowEdge arrow, Point before, Point after) {
            super("Bend Arrow", model);
            this.arrow = arrow;
            this.before = before;
            this.after = after;
        }

        public void undo() {
            super.undo();
            arrow.setBend(before.x, before.y);
            model.markModified();
            done();
        }

        public void redo() {
            super.redo();
            arrow.setBend(after.x, after.y);
            model.markModified();
            done();
        }
    }

    // Posts an edit made by a dialog of this canvas (e.g. a label's text).
    public void postEdit(UndoableEdit edit) {
        // Dialogs post through here, so their edits reach the same undo listener as the canvas's
        // own edits.
        post(edit);
    }

}
