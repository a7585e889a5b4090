/*
 * Draws an input pin of the model as a green triangle. Its size is left to DataPinNode, since
 * neither constructor takes a width or height.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.DataInput;

/**
 * An input pin of the model: a triangle pointing into the model.
 */
public class DInputNode extends DataPinNode {

    public static final Color FILL = new Color(200, 235, 200);

    /**
     * Builds a new DataInput for this view, while the other constructor wraps one that already
     * exists.
     */
    public DInputNode(int id, String base, int seqNo, int x, int y, SettingsStore settings, NVFrame frame) {
        super(new DataInput(id, base, seqNo, settings, frame), x, y, frame);
    }

    public DInputNode(DataInput input, int x, int y, NVFrame frame) {
        super(input, x, y, frame);
    }

    public DataInput getInputItem() {
        return (DataInput) item;
    }

    /**
     * The flat side is the left edge of the bounds, and the apex is at the middle of the right
     * edge, so the triangle points right.
     */
    protected void paintShape(Graphics2D g) {
        Polygon p = new Polygon();
        p.addPoint(x, y);
        p.addPoint(x + width, y + height / 2);
        p.addPoint(x, y + height);
        paintPolygon(g, p, FILL);
    }

}
