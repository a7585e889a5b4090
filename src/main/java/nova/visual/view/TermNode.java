/*
 * Shows a Term item as an ellipse filled pale yellow inside its box, 30 by 30 for a fresh term
 * given no positive size. Hit testing and the point where arrows meet the border both use that
 * ellipse rather than the rectangle. A click in a box corner outside the circle therefore misses.
 * PhantomNode checks for this class to draw its copies round.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Term;

/**
 * A term (auxiliary value): a circle.
 */
public class TermNode extends ViewNode {

    public static final int SIZE = 30;
    public static final Color FILL = new Color(250, 245, 215);

    public TermNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w > 0 ? w : SIZE, h > 0 ? h : SIZE, frame);
        attach(new Term(id, base, seqNo, settings, frame));
    }

    public TermNode(Term term, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(term);
    }

    public Term getTermItem() {
        return (Term) item;
    }

    public boolean contains(Point p) {
        return new Ellipse2D.Double(x, y, width, height).contains(p);
    }

    public Point2D boundaryPoint(Point2D p) {
        return ellipsePoint(p);
    }

    protected void paintShape(Graphics2D g) {
        g.setColor(FILL);
        g.fillOval(x, y, width, height);
        g.setColor(LINE_COLOR);
        g.drawOval(x, y, width, height);
    }

}
