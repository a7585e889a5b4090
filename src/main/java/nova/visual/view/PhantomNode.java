/*
 * Draws a second, dashed and light copy of an existing connectable item's shape at another place.
 * The constructor sets item directly rather than calling attach. It copies size and frame from the
 * item's current view when there is one; otherwise it keeps 30 by 30 and a null frame. Shape, hit
 * test and arrow boundary point follow that view: an ellipse when the view is a TermNode, the base
 * rectangle otherwise.
 */
package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import nova.visual.doc.ConnectableItem;
import nova.visual.doc.DocItem;

/**
 * A second picture of an existing item at another place, used as an arrow end to avoid long
 * arrows. It does not become the item's view.
 */
public class PhantomNode extends ViewNode {

    private ConnectableItem owner;
    private final Integer phantomId;

    public PhantomNode(ConnectableItem owner, int x, int y, Integer phantomId) {
        super(x, y, 30, 30, null);
        this.owner = owner;
        this.phantomId = phantomId;
        // owner must also be a DocItem, or this cast throws ClassCastException.
        item = (DocItem) owner;
        ViewNode v = item.getView();
        if (v != null) {
            width = v.getWidth();
            height = v.getHeight();
            frame = v.getFrame();
        }
    }

    public ConnectableItem getOwnerItem() {
        return owner;
    }

    public Integer getPhantomId() {
        return phantomId;
    }

    public boolean isResizable() {
        return false;
    }

    private boolean round() {
        // This is checked on every call, so the phantom's shape follows whatever view the item has
        // at that moment.
        return item.getView() instanceof TermNode;
    }

    public boolean contains(Point p) {
        return round() ? new Ellipse2D.Double(x, y, width, height).contains(p) : super.contains(p);
    }

    public Point2D boundaryPoint(Point2D p) {
        return round() ? ellipsePoint(p) : super.boundaryPoint(p);
    }

    protected void paintShape(Graphics2D g) {
        g.setColor(new Color(248, 248, 248));
        if (round()) g.fillOval(x, y, width, height);
        else g.fillRect(x, y, width, height);
        g.setColor(Color.gray);
        // The dash pattern is 4 pixels drawn and 3 skipped.
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 3f }, 0f));
        if (round()) g.drawOval(x, y, width, height);
        else g.drawRect(x, y, width, height);
    }

}
