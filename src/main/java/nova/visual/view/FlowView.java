/*
 * Draws a stock-and-flow pipe whose valve is this node's box and whose two ends are stocks or
 * cloud points kept on the Flow item. Each end is worked out again on every call: a connected
 * stock gives the point on its boundary that faces the valve centre, and a missing stock gives the
 * stored cloud point or a default point CLOUD_OFFSET pixels to the side of the valve. Painting,
 * hit testing and the repaint bounds all use these same end points, and moving the valve carries
 * the clouds along.
 */
package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Flow;
import nova.visual.doc.Stock;

/**
 * A flow: a pipe from a source stock (or a cloud) through the valve to a target stock (or a
 * cloud). The view's box is the valve.
 */
public class FlowView extends ViewNode {

    public static final int VALVE = 20;
    public static final int CLOUD_OFFSET = 70;
    public static final Color PIPE = new Color(70, 70, 90);


    public FlowView(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        // A width or height of 0 or less falls back to the 20-pixel valve size.
        super(x, y, w > 0 ? w : VALVE, h > 0 ? h : VALVE, frame);
        attach(new Flow(id, base, seqNo, settings, frame));
    }

    public FlowView(Flow flow, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(flow);
    }

    public Flow getFlowItem() {
        return (Flow) item;
    }

    // Attaches the source end to a stock (null leaves a cloud). The ends are kept on the Flow item.
    public void setSource(StockNode s) {
        getFlowItem().setSource(s == null ? null : s.getStockItem());
    }

    public void setTarget(StockNode t) {
        getFlowItem().setTarget(t == null ? null : t.getStockItem());
    }

    public StockNode getSource() {
        Stock s = getFlowItem().getSourceStock();
        // A stock whose view is not a StockNode counts as no stock, which turns that end into a
        // cloud.
        return s == null || !(s.getView() instanceof StockNode) ? null : (StockNode) s.getView();
    }

    public StockNode getTarget() {
        Stock t = getFlowItem().getTargetStock();
        return t == null || !(t.getView() instanceof StockNode) ? null : (StockNode) t.getView();
    }

    public void setSourceCloud(int cx, int cy) {
        getFlowItem().setSourceCloud(cx, cy);
    }

    public void setTargetCloud(int cx, int cy) {
        getFlowItem().setTargetCloud(cx, cy);
    }

    // Centre of the source cloud, or null when the source is a stock.
    public Point getSourceCloud() {
        if (getSource() != null) return null;
        Point c = getFlowItem().getSourceCloud();
        // With no stored point the cloud sits 70 pixels left of the valve centre: a centre at
        // (100, 50) gives (30, 50).
        return c != null ? c : new Point(getCenter().x - CLOUD_OFFSET, getCenter().y);
    }

    public Point getTargetCloud() {
        if (getTarget() != null) return null;
        Point c = getFlowItem().getTargetCloud();
        return c != null ? c : new Point(getCenter().x + CLOUD_OFFSET, getCenter().y);
    }

    public boolean isResizable() {
        return false;
    }

    public void moveBy(int dx, int dy) {
        // The clouds are read before the move and stored as old point plus offset, so each keeps
        // its place relative to the valve; a default cloud becomes a stored point here.
        Point sc = getSourceCloud(), tc = getTargetCloud();
        super.moveBy(dx, dy);
        if (sc != null) setSourceCloud(sc.x + dx, sc.y + dy);
        if (tc != null) setTargetCloud(tc.x + dx, tc.y + dy);
    }

    // Where the pipe starts: the source stock's side facing the valve, or the source cloud.
    public Point2D getStart() {
        Point c = getCenter();
        StockNode source = getSource();
        return source != null ? source.boundaryPoint(c) : getSourceCloud();
    }

    public Point2D getEnd() {
        Point c = getCenter();
        StockNode target = getTarget();
        return target != null ? target.boundaryPoint(c) : getTargetCloud();
    }

    public Rectangle getPaintBounds() {
        Rectangle r = super.getPaintBounds();
        Point2D a = getStart(), b = getEnd();
        // Each end gets a 32 by 24 margin, which holds the 27 by 22 cloud area from cloudBounds
        // and the arrow head drawn there.
        r.add(new Rectangle((int) a.getX() - 16, (int) a.getY() - 12, 32, 24));
        r.add(new Rectangle((int) b.getX() - 16, (int) b.getY() - 12, 32, 24));
        return r;
    }

    public boolean contains(Point p) {
        if (super.contains(p)) return true;
        Point c = getCenter();
        // Besides the valve box, any point within 4 pixels of either pipe segment hits the flow.
        return java.awt.geom.Line2D.ptSegDist(getStart().getX(), getStart().getY(), c.x, c.y, p.x, p.y) < 4
            || java.awt.geom.Line2D.ptSegDist(c.x, c.y, getEnd().getX(), getEnd().getY(), p.x, p.y) < 4;
    }

    // True when the flow can run both ways.
    protected boolean isBiflow() {
        return getFlowItem().isBiflow();
    }

    protected void paintShape(Graphics2D g) {
        Point c = getCenter();
        Point2D a = getStart(), b = getEnd();
        if (getSource() == null) paintCloud(g, getSourceCloud());
        if (getTarget() == null) paintCloud(g, getTargetCloud());
        g.setColor(PIPE);
        // A 6-pixel dark stroke overdrawn by a 2-pixel white one along the same segments gives the
        // pipe its hollow double line.
        g.setStroke(new BasicStroke(6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.drawLine((int) a.getX(), (int) a.getY(), c.x, c.y);
        g.drawLine(c.x, c.y, (int) b.getX(), (int) b.getY());
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.drawLine((int) a.getX(), (int) a.getY(), c.x, c.y);
        g.drawLine(c.x, c.y, (int) b.getX(), (int) b.getY());
        g.setStroke(new BasicStroke(1f));
        // The head at the target end points away from the valve; a biflow also gets a head at the
        // source end.
        paintHead(g, c, b);
        if (isBiflow()) paintHead(g, c, a);
        // valve: a bow tie in a box
        g.setColor(new Color(230, 230, 230));
        g.fillRect(x, y, width, height);
        g.setColor(LINE_COLOR);
        g.drawRect(x, y, width, height);
        Polygon bow = new Polygon();
        bow.addPoint(x + 2, y + 2);
        bow.addPoint(x + width - 2, y + height - 2);
        bow.addPoint(x + width - 2, y + 2);
        bow.addPoint(x + 2, y + height - 2);
        g.drawPolygon(bow);
    }

    private void paintHead(Graphics2D g, Point from, Point2D to) {
        // The head is a triangle with its tip on the end point and two corners 11 pixels back,
        // 0.45 radians to each side of the line.
        double ang = Math.atan2(to.getY() - from.y, to.getX() - from.x);
        Polygon p = new Polygon();
        p.addPoint((int) to.getX(), (int) to.getY());
        p.addPoint((int) (to.getX() - 11 * Math.cos(ang - 0.45)), (int) (to.getY() - 11 * Math.sin(ang - 0.45)));
        p.addPoint((int) (to.getX() - 11 * Math.cos(ang + 0.45)), (int) (to.getY() - 11 * Math.sin(ang + 0.45)));
        g.setColor(PIPE);
        g.fillPolygon(p);
    }

    // The area paintCloud draws on.
    public static Rectangle cloudBounds(Point c) {
        // Covers all three ovals: x from c.x - 14 to c.x + 13, y from c.y - 11 to c.y + 11.
        return new Rectangle(c.x - 14, c.y - 11, 27, 22);
    }

    static void paintCloud(Graphics2D g, Point c) {
        g.setColor(new Color(250, 250, 255));
        g.fillOval(c.x - 14, c.y - 8, 16, 14);
        g.fillOval(c.x - 4, c.y - 11, 16, 16);
        g.fillOval(c.x - 8, c.y - 2, 20, 12);
        g.setColor(Color.gray);
        g.drawOval(c.x - 14, c.y - 8, 16, 14);
        g.drawOval(c.x - 4, c.y - 11, 16, 16);
        g.drawOval(c.x - 8, c.y - 2, 20, 12);
    }

}
