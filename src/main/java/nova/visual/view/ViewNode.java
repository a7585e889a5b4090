/*
 * Holds the box geometry, selection and visibility of one item's view, and paints it in a fixed
 * order: the subclass shape, an error outline, pins, the name and live value, an optional attached
 * drawable, and last the dashed selection frame. Hit tests for the box, the resize handle and pins
 * use the same geometry as painting, so getPinLocation feeds both paintPins and pinAt. Pin names
 * come from the item, with inputs numbered first and outputs after them. Selection changes and
 * removal go back to the owning container; without an owner, refresh repaints the frame's canvas.
 */
package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;

import nova.visual.Drawable;
import nova.visual.ElementContainer;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.util.UtilItem;
import nova.visual.util.ElementHandle;
import nova.visual.util.ElementView;

/**
 * A lightweight view of one document item, painted by the DocumentCanvas. Geometry is the shape's
 * box (x, y, width, height); the name is painted under the box.
 */
public abstract class ViewNode implements ElementView {

    public static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 11);
    public static final Font SMALL_FONT = new Font("SansSerif", Font.PLAIN, 9);
    public static final Color SELECT_COLOR = new Color(0, 90, 220);
    public static final Color LINE_COLOR = new Color(40, 40, 40);
    public static final int HANDLE_SIZE = 6;
    public static final int PIN_SIZE = 6;
    public static final int MIN_SIZE = 10;

    /**
     * Shape box in canvas coordinates; setSize clamps both sizes to at least MIN_SIZE, but the
     * constructor stores them as given.
     */
    protected int x, y, width, height;
    protected boolean selected = false;
    protected boolean visible = true;
    protected DocItem item;
    protected NVFrame frame;
    /**
     * The container told about selection changes and asked to repaint; remove clears it.
     */
    protected ElementContainer owner;
    /**
     * Optional extra painter, called after the name, so it draws over the shape and label but
     * under the selection frame.
     */
    protected Drawable drawable;

    protected ViewNode(int x, int y, int width, int height, NVFrame frame) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.frame = frame;
    }

    // Links the view and its item both ways.
    protected void attach(DocItem d) {
        item = d;
        // A null item leaves the view unlinked: getName then returns null and both pin name lists
        // are empty.
        if (d != null) d.setView(this);
    }

    public DocItem getDocItem() {
        return item;
    }

    public DocItem getDocument() {
        return item;
    }

    public DocItem getItem() {
        return item;
    }

    public String getName() {
        return item == null ? null : item.getName();
    }

    public NVFrame getFrame() {
        return frame;
    }

    // The view that arrows and flows attach to; a phantom answers its owner's item.
    public DocItem getTargetItem() {
        return item;
    }

    public void setSelected(boolean sel, ElementContainer w) {
        // Computed before storing so the owner hears only real changes; a null w keeps the
        // previous owner.
        boolean changed = selected != sel;
        selected = sel;
        if (w != null) owner = w;
        if (changed && owner != null) owner.selectionChanged(this);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLocation(Point p) {
        x = p.x;
        y = p.y;
    }

    public void setSize(Point p) {
        // A drag to a tiny or negative size still leaves a usable box: (3, -5) gives 10 by 10.
        width = Math.max(MIN_SIZE, p.x);
        height = Math.max(MIN_SIZE, p.y);
    }

    public Point getSize() {
        return new Point(width, height);
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setBounds(int width, int height) {
        setSize(new Point(width, height));
    }

    public void setOwner(ElementContainer w) {
        owner = w;
    }

    public ElementContainer getOwner() {
        return owner;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Point getLocation() {
        return new Point(x, y);
    }

    public Point getCenter() {
        // Integer division rounds down, so a width of 15 puts the centre at x + 7.
        return new Point(x + width / 2, y + height / 2);
    }

    public ElementHandle getHandle() {
        return new ElementHandle(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return 0;
    }

    public int getRotation() {
        return 0;
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void remove() {
        // Selection and owner are cleared first, then the former owner repaints once; no
        // selectionChanged is sent.
        selected = false;
        ElementContainer o = owner;
        owner = null;
        if (o != null) o.repaint();
    }

    public void refresh() {
        if (owner != null) owner.repaint();
        else if (frame != null && frame.getCanvas() != null) frame.getCanvas().repaint();
    }

    // Called after the item's properties change.
    public void update() {
        refresh();
    }

    public void setDrawable(Drawable d) {
        drawable = d;
    }

    public Rectangle getBounds() {
        return new Rectangle(x, y, width, height);
    }

    // Bounds including the name label and pins.
    public Rectangle getPaintBounds() {
        Rectangle r = getBounds();
        // Widens by a pin plus 2 pixels on each side and adds 16 pixels below for the name. A name
        // estimated at 7 pixels per character is centred on the box when wider: with x 100, width
        // 40 and a 10-letter name, r is 56 wide, w is 70, and the result runs from 85 to 155.
        r.grow(PIN_SIZE + 2, 2);
        r.height += 16;
        String name = getName();
        if (name != null) {
            int w = name.length() * 7;
            if (w > r.width) {
                r.x = x + width / 2 - w / 2;
                r.width = w;
            }
        }
        return r;
    }

    public boolean contains(Point p) {
        return getBounds().contains(p);
    }

    public boolean isResizable() {
        return true;
    }

    public Rectangle getHandleBounds() {
        // A HANDLE_SIZE square centred on the bottom-right corner: a box at (100, 50) sized 40 by
        // 20 gives a handle at (97, 67), 6 by 6.
        return new Rectangle(x + width - HANDLE_SIZE / 2, y + height - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    public boolean handleContains(Point p) {
        return isResizable() && getHandleBounds().contains(p);
    }

    // The point where a line from the centre toward p leaves the shape (a box by default).
    public Point2D boundaryPoint(Point2D p) {
        // Scales the direction from the centre by the smaller factor that reaches a side edge or a
        // top/bottom edge. For a 40 by 20 box centred at (120, 60) and p at (220, 80), sx is
        // 20/100 = 0.2 and sy is 10/20 = 0.5, so s is 0.2 and the point is (140, 64) on the right
        // edge.
        double cx = x + width / 2.0, cy = y + height / 2.0;
        double dx = p.getX() - cx, dy = p.getY() - cy;
        // A p at the centre has no direction, so the centre is returned rather than dividing by
        // zero.
        if (dx == 0 && dy == 0) return new Point2D.Double(cx, cy);
        // MAX_VALUE marks an axis the line never crosses, so min picks the other factor.
        double sx = dx == 0 ? Double.MAX_VALUE : (width / 2.0) / Math.abs(dx);
        double sy = dy == 0 ? Double.MAX_VALUE : (height / 2.0) / Math.abs(dy);
        double s = Math.min(sx, sy);
        return new Point2D.Double(cx + dx * s, cy + dy * s);
    }

    // Boundary point of an elliptic shape.
    protected Point2D ellipsePoint(Point2D p) {
        double cx = x + width / 2.0, cy = y + height / 2.0;
        // The angle toward p is used as the ellipse's parametric angle with semi-axes width/2 and
        // height/2, so the result always lies on the outline; for a circle it is exactly where the
        // line to p crosses.
        double a = Math.atan2(p.getY() - cy, p.getX() - cx);
        return new Point2D.Double(cx + Math.cos(a) * width / 2.0, cy + Math.sin(a) * height / 2.0);
    }

    // True when wires attach to numbered pins; otherwise the whole node is pin 0.
    public boolean hasPins() {
        return false;
    }

    public String[] getInputNames() {
        String[] s = item == null ? null : item.getInputLabels();
        // Never null, so callers can read length directly.
        return s == null ? new String[0] : s;
    }

    public String[] getOutputNames() {
        String[] s = item == null ? null : item.getOutputLabels();
        return s == null ? new String[0] : s;
    }

    public boolean isInputPin(int index) {
        // Inputs take the lowest indices, so any index below the input count is an input pin.
        return index < getInputNames().length;
    }

    public Point getPinLocation(int index) {
        if (!hasPins()) return getCenter();
        int ins = getInputNames().length, outs = getOutputNames().length;
        // Inputs sit on the left edge, evenly spaced: with height 60 and 2 inputs, pin 0 is at y +
        // 20 and pin 1 at y + 40.
        if (index < ins) return new Point(x - PIN_SIZE / 2, y + (index + 1) * height / (ins + 1));
        int k = index - ins;
        // Outputs sit on the right edge and count from 0 after the inputs; max(outs, 1) keeps the
        // divisor at least 2.
        return new Point(x + width + PIN_SIZE / 2, y + (k + 1) * height / (Math.max(outs, 1) + 1));
    }

    // Index of the pin under p, or -1.
    public int pinAt(Point p) {
        if (!hasPins()) return -1;
        int n = getInputNames().length + getOutputNames().length;
        for (int i = 0; i < n; i++) {
            Point c = getPinLocation(i);
            // The hit area reaches PIN_SIZE from the pin centre on each side, twice the painted
            // square; when pins overlap the lowest index wins.
            if (Math.abs(c.x - p.x) <= PIN_SIZE && Math.abs(c.y - p.y) <= PIN_SIZE) return i;
        }
        return -1;
    }

    public void paint(Graphics2D g) {
        if (!visible) return;
        // The stroke is restored after the shape and again at the end, because a subclass shape
        // and the dashed selection frame may change it.
        Stroke old = g.getStroke();
        paintShape(g);
        g.setStroke(old);
        // An item reporting errors gets a red outline just outside the box.
        if (item instanceof UtilItem && ((UtilItem) item).hasErrors()) {
            g.setColor(Color.red);
            g.drawRect(x - 1, y - 1, width + 2, height + 2);
        }
        if (hasPins()) paintPins(g);
        paintName(g);
        if (drawable != null) drawable.draw(g, this);
        if (selected) paintSelection(g);
        g.setStroke(old);
    }

    protected abstract void paintShape(Graphics2D g);

    // Text painted under the name: the live value while a run shows the model; null for none.
    protected String getValueText() {
        // Only UtilItem items carry a current value; other items show no value line.
        if (!(item instanceof UtilItem)) return null;
        UtilItem u = (UtilItem) item;
        Double d = u.getCurrentValue();
        return d == null ? null : u.format(d.doubleValue());
    }

    protected void paintName(Graphics2D g) {
        String name = getName();
        g.setFont(LABEL_FONT);
        FontMetrics fm = g.getFontMetrics();
        // The first baseline sits one font ascent plus a pixel under the box; the value line moves
        // down one line height only when a name was drawn.
        int ty = y + height + fm.getAscent() + 1;
        g.setColor(Color.black);
        if (name != null) {
            g.drawString(name, x + width / 2 - fm.stringWidth(name) / 2, ty);
            ty += fm.getHeight();
        }
        String v = getValueText();
        if (v != null) {
            g.setFont(SMALL_FONT);
            fm = g.getFontMetrics();
            g.setColor(Color.darkGray);
            g.drawString(v, x + width / 2 - fm.stringWidth(v) / 2, ty - 2);
        }
    }

    protected void paintPins(Graphics2D g) {
        String[] ins = getInputNames(), outs = getOutputNames();
        g.setFont(SMALL_FONT);
        FontMetrics fm = g.getFontMetrics();
        // Pins are walked in getPinLocation's numbering, so label i is drawn beside the square for
        // pin i.
        for (int i = 0; i < ins.length + outs.length; i++) {
            Point c = getPinLocation(i);
            boolean in = i < ins.length;
            g.setColor(in ? new Color(90, 160, 90) : new Color(200, 110, 40));
            g.fillRect(c.x - PIN_SIZE / 2, c.y - PIN_SIZE / 2, PIN_SIZE, PIN_SIZE);
            String label = in ? ins[i] : outs[i - ins.length];
            if (label == null) continue;
            // Each label gets at most half the box width less 5 pixels, which keeps an input label
            // and an output label at the same height apart.
            label = fit(fm, label, width / 2 - 5);
            int w = fm.stringWidth(label);
            int lx = in ? x + 3 : x + width - 3 - w;
            // A translucent white patch behind the label keeps it readable over the shape.
            g.setColor(new Color(255, 255, 255, 190));
            g.fillRect(lx - 1, c.y - fm.getAscent() / 2 - 1, w + 2, fm.getAscent() + 2);
            g.setColor(Color.darkGray);
            g.drawString(label, lx, c.y + fm.getAscent() / 2);
        }
    }

    // The text cut to the width, ending in ".." when cut.
    protected static String fit(FontMetrics fm, String s, int width) {
        // Tries ever shorter prefixes, longest first, so the result is the longest prefix that
        // fits with ".." added; when even one character plus ".." is too wide, the empty string is
        // returned.
        if (fm.stringWidth(s) <= width) return s;
        for (int n = s.length() - 1; n > 0; n--) {
            String t = s.substring(0, n) + "..";
            if (fm.stringWidth(t) <= width) return t;
        }
        return "";
    }

    protected void paintSelection(Graphics2D g) {
        g.setColor(SELECT_COLOR);
        // A one-pixel stroke, 3 pixels on and 3 off; paint restores the previous stroke
        // afterwards.
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3f, 3f }, 0f));
        g.drawRect(x - 2, y - 2, width + 4, height + 4);
        if (isResizable()) {
            Rectangle h = getHandleBounds();
            g.fill(h);
        }
    }

    // Fills the outline with the colour and draws its edge.
    protected static void paintPolygon(Graphics2D g, Polygon p, Color fill) {
        g.setColor(fill);
        g.fillPolygon(p);
        g.setColor(LINE_COLOR);
        g.drawPolygon(p);
    }

    // Draws text centred in the box, clipped to its width.
    protected void drawCentred(Graphics2D g, String s, int cy) {
        if (s == null) return;
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s);
        // max(2, ...) starts text wider than the box 2 pixels inside its left edge instead of left
        // of it.
        g.drawString(s, x + Math.max(2, width / 2 - w / 2), cy);
    }

    // Handles a press inside the view; true when it was used (then no move starts).
    public boolean mousePressed(Point p) {
        // The base view uses no presses, so the caller goes on to its own handling.
        return false;
    }

    public boolean mouseDragged(Point p) {
        return false;
    }

    public void mouseReleased(Point p) {
    }

    public String toString() {
        String n = getName();
        // The simple class name, followed by the item name in brackets when there is one.
        return getClass().getSimpleName() + (n == null ? "" : "[" + n + "]");
    }

}
