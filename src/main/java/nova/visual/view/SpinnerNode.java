/*
 * Draws a DocFlowItem as a white value box with one column of up/down buttons at the right, or two
 * columns when its exponent is nonzero. The value text is clipped to the area left of the buttons.
 * A press on a button calls the item's increment, decrement or stepExponent, marks the model
 * modified and repaints. Presses outside the button area return false.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.DocFlowItem;

/**
 * A spinner: a value box with up and down buttons that step the value by one unit of its last
 * decimal, kept between lo and hi.
 */
public class SpinnerNode extends ViewNode {

    public static final int WIDTH = 100, HEIGHT = 28;
    public static final int BUTTON = 14;

    public SpinnerNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w > 0 ? w : WIDTH, h > 0 ? h : HEIGHT, frame);
        attach(new DocFlowItem(id, base, seqNo, settings, frame));
    }

    public SpinnerNode(DocFlowItem spinner, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(spinner);
    }

    public DocFlowItem getSpinnerItem() {
        return (DocFlowItem) item;
    }

    // Whether the value has an exponent part, which gets a second pair of buttons.
    private boolean scaled() {
        return getSpinnerItem().getExponent() != 0;
    }

    /**
     * Each column is BUTTON wide and the full height, split at half height. The up triangle sits
     * in the upper half and points up, and the down triangle mirrors it below.
     */
    private void paintButtons(Graphics2D g, int bx) {
        g.setColor(new Color(225, 225, 235));
        g.fillRect(bx, y, BUTTON, height);
        g.setColor(LINE_COLOR);
        g.drawRect(bx, y, BUTTON, height);
        g.drawLine(bx, y + height / 2, bx + BUTTON, y + height / 2);
        Polygon up = new Polygon(), down = new Polygon();
        int mx = bx + BUTTON / 2;
        up.addPoint(mx - 4, y + height / 2 - 3);
        up.addPoint(mx + 4, y + height / 2 - 3);
        up.addPoint(mx, y + 3);
        down.addPoint(mx - 4, y + height / 2 + 3);
        down.addPoint(mx + 4, y + height / 2 + 3);
        down.addPoint(mx, y + height - 3);
        g.fillPolygon(up);
        g.fillPolygon(down);
    }

    protected void paintShape(Graphics2D g) {
        DocFlowItem s = getSpinnerItem();
        g.setColor(Color.white);
        g.fillRect(x, y, width, height);
        g.setColor(LINE_COLOR);
        g.drawRect(x, y, width, height);
        int buttons = scaled() ? 2 : 1;
        // Columns are laid out from the right. With two, i = 0 is at x + width - 28 and i = 1 at x
        // + width - 14.
        for (int i = 0; i < buttons; i++) paintButtons(g, x + width - BUTTON * (buttons - i));
        g.setFont(LABEL_FONT);
        g.setColor(LINE_COLOR);
        java.awt.Shape clip = g.getClip();
        g.clipRect(x, y, width - BUTTON * buttons, height);
        // A baseline at half height plus 4 roughly centres a LABEL_FONT line in the box.
        g.drawString(s.getValueText(), x + 4, y + height / 2 + 4);
        g.setClip(clip);
    }

    // The up/down buttons step the mantissa; with an exponent the outer pair steps the exponent.
    public boolean mousePressed(Point p) {
        int buttons = scaled() ? 2 : 1;
        int bx = x + width - BUTTON * buttons;
        // The right and bottom edges are inclusive.
        if (p.x < bx || p.x > x + width || p.y < y || p.y > y + height) return false;
        DocFlowItem s = getSpinnerItem();
        // A press exactly at half height counts as down.
        boolean up = p.y < y + height / 2;
        // With width 100 the buttons start at x + 72: x + 72..85 steps the value and x + 86 onward
        // steps the exponent.
        if (buttons == 2 && p.x >= bx + BUTTON) s.stepExponent(up ? 1 : -1);
        else if (up) s.increment();
        else s.decrement();
        if (s.getModel() != null) s.getModel().markModified();
        refresh();
        return true;
    }

}
