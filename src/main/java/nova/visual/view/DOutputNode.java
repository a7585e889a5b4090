/*
 * Shows a data output pin as a fixed-size node around a DataOutput item, which is either built
 * here from an id, base name and sequence number or passed in, and paints it as a five-point
 * polygon filled with FILL.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.DataOutput;

/**
 * An output pin of the model: a box with a pointed right side.
 */
public class DOutputNode extends DataPinNode {

    public static final Color FILL = new Color(250, 215, 190);

    public DOutputNode(int id, String base, int seqNo, int x, int y, SettingsStore settings, NVFrame frame) {
        super(new DataOutput(id, base, seqNo, settings, frame), x, y, frame);
    }

    public DOutputNode(DataOutput output, int x, int y, NVFrame frame) {
        super(output, x, y, frame);
    }

    public DataOutput getOutputItem() {
        return (DataOutput) item;
    }

    protected void paintShape(Graphics2D g) {
        Polygon p = new Polygon();
        p.addPoint(x, y);
        // The pointed side starts two thirds across: for a 26-pixel box, width * 2 / 3 is 17 by
        // integer division, and the tip lands at x + 26, y + 13.
        p.addPoint(x + width * 2 / 3, y);
        p.addPoint(x + width, y + height / 2);
        p.addPoint(x + width * 2 / 3, y + height);
        p.addPoint(x, y + height);
        paintPolygon(g, p, FILL);
    }

}
