/*
 * Holds both ends and the bend point of an influence arrow, and builds from them a quadratic curve
 * that is used to paint the arrow, to hit-test it and to bound it. Moving, straightening or
 * re-ending the arrow only changes these fields, and the curve is rebuilt on each call. writeXml
 * stores the ends by item id and the bend as x and y.
 */
package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;

import nova.visual.Model;
import nova.visual.doc.DocItem;
import nova.xml.DocumentWriter;

/**
 * An influence arrow from one view (node or phantom) to another, drawn as a curve through its bend
 * point (x, y). Arrows tell which items an expression may use.
 */
public class ArrowEdge {

    public static final Color COLOR = new Color(150, 40, 40);

    private ViewNode source, target;
    private int x, y;
    private Model model;
    private boolean selected = false;

    public ArrowEdge(ViewNode source, ViewNode target, int x, int y) {
        this.source = source;
        this.target = target;
        this.x = x;
        this.y = y;
        // A bend of exactly (0, 0) means no bend was given, so the arrow starts straight. Both
        // ends must already be set.
        if (x == 0 && y == 0) straighten();
    }

    public ViewNode getSource() {
        return source;
    }

    public ViewNode getTarget() {
        return target;
    }

    public DocItem getSourceItem() {
        return source.getDocItem();
    }

    public DocItem getTargetItem() {
        return target.getDocItem();
    }

    public void setSource(ViewNode v) {
        source = v;
    }

    public void setTarget(ViewNode v) {
        target = v;
    }

    public void setModel(Model m) {
        model = m;
    }

    public Model getModel() {
        return model;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setBend(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point getBend() {
        return new Point(x, y);
    }

    // Puts the bend point midway between the ends, making the arrow straight.
    public void straighten() {
        // Uses the centres of the ends. On a later move of a node, the bend stays where it is
        // until this is called again.
        Point a = source.getCenter(), b = target.getCenter();
        x = (a.x + b.x) / 2;
        y = (a.y + b.y) / 2;
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public boolean touches(ViewNode v) {
        return source == v || target == v;
    }

    // The curve from the source's edge through the bend point to the target's edge.
    public QuadCurve2D getCurve() {
        Point bend = new Point(x, y);
        Point2D a = source.boundaryPoint(bend), b = target.boundaryPoint(bend);
        // An arrow that loops back to its own node ignores the bend for its ends. It leaves from
        // the top middle of the node and comes back into the middle of its right side.
        if (source == target) {
            Point c = source.getCenter();
            a = new Point2D.Double(c.x, source.getY());
            b = new Point2D.Double(source.getX() + source.getWidth(), c.y);
        }
        // The control point is set so the curve passes through the bend at its midpoint. With ends
        // (0,0) and (100,0) and bend (50,20), the control point is (50,40), and the curve's
        // midpoint (a+2c+b)/4 is (50,20).
        double cx = 2 * x - (a.getX() + b.getX()) / 2, cy = 2 * y - (a.getY() + b.getY()) / 2;
        return new QuadCurve2D.Double(a.getX(), a.getY(), cx, cy, b.getX(), b.getY());
    }

    public Rectangle getBounds() {
        // Adds the bend point and an 8-pixel margin, so the selection square and the arrowhead
        // stay inside the bounds.
        Rectangle r = getCurve().getBounds();
        r.add(new Point(x, y));
        r.grow(8, 8);
        return r;
    }

    public boolean contains(Point p) {
        // Flattens the curve into line segments with a flatness of 1.0. A point counts as a hit if
        // it lies within 4 pixels of any segment. The first segment is a move, and it only sets
        // the start point.
        PathIterator it = getCurve().getPathIterator(null, 1.0);
        double[] c = new double[6];
        double lx = 0, ly = 0;
        while (!it.isDone()) {
            int t = it.currentSegment(c);
            if (t == PathIterator.SEG_LINETO && java.awt.geom.Line2D.ptSegDist(lx, ly, c[0], c[1], p.x, p.y) < 4) return true;
            lx = c[0];
            ly = c[1];
            it.next();
        }
        return false;
    }

    /**
     * A 9 by 9 pixel square centred on the bend point.
     */
    public boolean handleContains(Point p) {
        return Math.abs(p.x - x) <= 4 && Math.abs(p.y - y) <= 4;
    }

    public void paint(Graphics2D g, Color color) {
        QuadCurve2D q = getCurve();
        g.setColor(selected ? ViewNode.SELECT_COLOR : color);
        g.setStroke(new BasicStroke(selected ? 2f : 1.2f));
        g.draw(q);
        // The tangent at the end of a quadratic curve points from the control point to the end, so
        // the arrowhead's two back corners sit 9 pixels back at ±0.4 radians from it.
        double ang = Math.atan2(q.getY2() - q.getCtrlY(), q.getX2() - q.getCtrlX());
        Polygon p = new Polygon();
        p.addPoint((int) q.getX2(), (int) q.getY2());
        p.addPoint((int) (q.getX2() - 9 * Math.cos(ang - 0.4)), (int) (q.getY2() - 9 * Math.sin(ang - 0.4)));
        p.addPoint((int) (q.getX2() - 9 * Math.cos(ang + 0.4)), (int) (q.getY2() - 9 * Math.sin(ang + 0.4)));
        g.fillPolygon(p);
        // Puts the stroke back to width 1, so whatever is painted next is not drawn thick.
        g.setStroke(new BasicStroke(1f));
        if (selected) g.fillRect(x - 3, y - 3, 6, 6);
    }

    private static String ref(ViewNode v) {
        DocItem d = v.getDocItem();
        String id = d.getId() == null ? "-1" : d.getId().toString();
        // A phantom end is written as its item's id, a dot and the phantom id. An item with no id
        // is written as -1.
        if (v instanceof PhantomNode && ((PhantomNode) v).getPhantomId() != null) return id + "." + ((PhantomNode) v).getPhantomId();
        return id;
    }

    // Writes {@code <Arrow sourceId targetId x y/>}; a phantom end is written as "id.phantomId".
    public void writeXml(StringBuffer buf, int indent) {
        DocumentWriter.writeEmptyTag(buf, indent, "Arrow", new String[] {
            "sourceId", ref(source), "targetId", ref(target), "x", Integer.toString(x), "y", Integer.toString(y) });
    }

}
