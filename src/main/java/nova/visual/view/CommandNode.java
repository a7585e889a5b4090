/*
 * Draws a command as a diamond with a "!" in the middle. The same diamond polygon is used for
 * painting and for hit testing, so clicks on the corners of the bounding box miss the node.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Command;

/**
 * A command (code run each step): a diamond with a "!" mark.
 */
public class CommandNode extends ViewNode {

    public static final int SIZE = 32;
    public static final Color FILL = new Color(235, 220, 245);

    public CommandNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        // A width or height of zero or less falls back to the 32-pixel default.
        super(x, y, w > 0 ? w : SIZE, h > 0 ? h : SIZE, frame);
        attach(new Command(id, base, seqNo, settings, frame));
    }

    public CommandNode(Command command, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(command);
    }

    public Command getCommandItem() {
        return (Command) item;
    }

    /**
     * Puts the vertices at the midpoints of the four sides of the bounds. It is rebuilt on each
     * call, so it follows any move or resize.
     */
    protected Polygon shape() {
        Polygon p = new Polygon();
        p.addPoint(x + width / 2, y);
        p.addPoint(x + width, y + height / 2);
        p.addPoint(x + width / 2, y + height);
        p.addPoint(x, y + height / 2);
        return p;
    }

    /**
     * Takes the place of the rectangle test, so only points inside the diamond count as a hit.
     */
    public boolean contains(java.awt.Point p) {
        return shape().contains(p);
    }

    protected void paintShape(Graphics2D g) {
        Polygon p = shape();
        paintPolygon(g, p, FILL);
        g.setFont(LABEL_FONT);
        // The baseline sits 4 pixels below the centre, so the mark appears roughly centred.
        drawCentred(g, "!", y + height / 2 + 4);
    }

}
