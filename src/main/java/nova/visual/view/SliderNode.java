/*
 * Draws a Slider item as a box with lo and hi printed at the top corners, the current value
 * centred, and a horizontal track with a knob. The track runs from 8 pixels inside the left edge
 * to 8 inside the right, at two thirds of the height. A press near the track starts a drag. Each
 * press and drag maps the mouse x to a value, rounds it to the item's decimals, stores it, marks
 * the model modified and repaints. Release ends the drag.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Slider;

/**
 * A slider: a track between lo and hi with a knob at the value. Dragging on the track sets the
 * value, also while the model runs.
 */
public class SliderNode extends ViewNode {

    public static final int WIDTH = 140, HEIGHT = 40;
    public static final Color FILL = new Color(240, 240, 250);

    /**
     * This is true only between a press that hit the track and the next release, so a drag that
     * starts elsewhere does not move the knob.
     */
    private boolean dragging = false;

    public SliderNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w > 0 ? w : WIDTH, h > 0 ? h : HEIGHT, frame);
        attach(new Slider(id, base, seqNo, settings, frame));
    }

    public SliderNode(Slider slider, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(slider);
    }

    public Slider getSliderItem() {
        return (Slider) item;
    }

    private int trackLeft() {
        return x + 8;
    }

    private int trackRight() {
        return x + width - 8;
    }

    private int trackY() {
        return y + height * 2 / 3;
    }

    static String format(double v, int dec) {
        // The decimal count is clamped to 0..10, so format(3.14159, 2) gives "3.14" and a negative
        // count gives no decimals.
        return String.format("%." + Math.max(0, Math.min(dec, 10)) + "f", v);
    }

    protected void paintShape(Graphics2D g) {
        Slider s = getSliderItem();
        double lo = s.getLo(), hi = s.getHi();
        Number n = s.getValue();
        // A null value is painted as lo.
        double v = n == null ? lo : n.doubleValue();
        g.setColor(FILL);
        g.fillRect(x, y, width, height);
        g.setColor(LINE_COLOR);
        g.drawRect(x, y, width, height);
        g.setFont(SMALL_FONT);
        g.drawString(format(lo, s.getDec()), x + 2, y + 10);
        String h = format(hi, s.getDec());
        g.drawString(h, x + width - 2 - g.getFontMetrics().stringWidth(h), y + 10);
        g.setFont(LABEL_FONT);
        drawCentred(g, format(v, s.getDec()), y + 12);
        int ty = trackY();
        g.setColor(Color.gray);
        g.drawLine(trackLeft(), ty, trackRight(), ty);
        // Example: lo 0, hi 10, v 2.5 and width 140 give a 124-pixel track, t 0.25 and knob x = x
        // + 8 + 31. When hi <= lo the knob sits at the left end.
        double t = hi > lo ? (v - lo) / (hi - lo) : 0;
        t = Math.max(0, Math.min(1, t));
        int kx = (int) (trackLeft() + t * (trackRight() - trackLeft()));
        g.setColor(new Color(80, 110, 200));
        g.fillRect(kx - 3, ty - 6, 7, 12);
        g.setColor(LINE_COLOR);
        g.drawRect(kx - 3, ty - 6, 7, 12);
    }

    private void setFrom(Point p) {
        Slider s = getSliderItem();
        double lo = s.getLo(), hi = s.getHi();
        // Math.max(1, ...) keeps a very narrow slider from dividing by zero or by a negative span.
        double t = (p.x - trackLeft()) / (double) Math.max(1, trackRight() - trackLeft());
        t = Math.max(0, Math.min(1, t));
        double v = lo + t * (hi - lo);
        double scale = Math.pow(10, s.getDec());
        // The value is rounded to the item's decimals. With dec 1, 3.27 becomes 32.7, rounds to 33
        // and is stored as 3.3.
        v = Math.round(v * scale) / scale;
        s.setValue(v);
        if (s.getModel() != null) s.getModel().markModified();
        refresh();
    }

    public boolean mousePressed(Point p) {
        // A hit is within 7 pixels of the track vertically and up to 4 pixels beyond either end.
        // Anything else returns false so the press is left to other handling.
        if (Math.abs(p.y - trackY()) > 7 || p.x < trackLeft() - 4 || p.x > trackRight() + 4) return false;
        dragging = true;
        setFrom(p);
        return true;
    }

    public boolean mouseDragged(Point p) {
        if (!dragging) return false;
        setFrom(p);
        return true;
    }

    public void mouseReleased(Point p) {
        dragging = false;
    }

}
