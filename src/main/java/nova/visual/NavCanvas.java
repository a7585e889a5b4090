/*
 * Draws the active model shrunk into this pane, with a blue frame marking the part of the canvas
 * that is in view; pressing or dragging the mouse recentres the canvas view on that spot. Painting
 * and click handling both derive their mapping from area() and scale(), so the drawing and the
 * clicks always agree. setCanvas must be called before anything but the background is drawn, and
 * it repaints this pane whenever the canvas scrolls.
 */
package nova.visual;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The overview: the whole active model scaled to fit this pane, with a frame around the part the
 * canvas shows. Clicking or dragging moves the canvas there.
 */
public class NavCanvas extends JComponent implements Scrollable {

    /**
     * Blank border in pixels on every side, added when painting and subtracted in scrollTo.
     */
    public static final int MARGIN = 8;
    public static final Color VIEW_COLOR = new Color(0, 90, 220);

    private final NVFrame frame;
    private DocumentCanvas canvas;

    public NavCanvas(NVFrame frame) {
        this.frame = frame;
        setOpaque(true);
        setBackground(new Color(250, 250, 250));
        // One adapter serves both listeners, so a drag keeps recentring the view as the pointer
        // moves.
        MouseAdapter m = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                scrollTo(e.getPoint());
            }

            public void mouseDragged(MouseEvent e) {
                scrollTo(e.getPoint());
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    public void setCanvas(DocumentCanvas canvas) {
        this.canvas = canvas;
        JScrollPane sp = canvas.getScrollPane();
        if (sp != null) {
            // Each scroll or resize of the canvas viewport repaints the overview so the frame
            // follows it; nothing is hooked if the canvas has no scroll pane yet.
            sp.getViewport().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    repaint();
                }
            });
        }
    }

    public DocumentCanvas getCanvas() {
        return canvas;
    }

    private Rectangle visibleRect() {
        JScrollPane sp = canvas == null ? null : canvas.getScrollPane();
        return sp == null ? null : sp.getViewport().getViewRect();
    }

    // The canvas area shown here: the model's extent and the visible part, from the origin.
    private Rectangle area() {
        Model m = canvas == null ? null : canvas.model();
        // The 200x150 floor keeps an empty or tiny model from being blown up to the 0.5 scale cap.
        Rectangle r = new Rectangle(0, 0, 200, 150);
        Rectangle e = DocumentCanvas.extent(m);
        if (e != null) r.add(e);
        Rectangle v = visibleRect();
        if (v != null) r.add(v);
        return r;
    }

    private double scale(Rectangle area) {
        // The right and bottom edges are fitted from the origin; max(1, ...) guards against
        // division by zero. For a 400-pixel pane and an edge at 2000: (400 - 16) / 2000 = 0.192,
        // which is kept between 0.01 and 0.5.
        double sx = (getWidth() - 2.0 * MARGIN) / Math.max(1, area.x + area.width);
        double sy = (getHeight() - 2.0 * MARGIN) / Math.max(1, area.y + area.height);
        return Math.max(0.01, Math.min(0.5, Math.min(sx, sy)));
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        if (canvas == null || frame.getDocManager() == null) {
            g2.dispose();
            return;
        }
        Rectangle area = area();
        double s = scale(area);
        // The transform is restored before drawing the view frame, so its line stays one pixel
        // wide at any scale.
        AffineTransform t = g2.getTransform();
        g2.translate(MARGIN, MARGIN);
        g2.scale(s, s);
        g2.setColor(Color.white);
        g2.fillRect(0, 0, area.x + area.width, area.y + area.height);
        canvas.paintModel(g2, canvas.model());
        g2.setTransform(t);
        Rectangle v = visibleRect();
        if (v != null) {
            g2.setColor(VIEW_COLOR);
            g2.drawRect(MARGIN + (int) (v.x * s), MARGIN + (int) (v.y * s), (int) (v.width * s), (int) (v.height * s));
        }
        g2.dispose();
    }

    // Centres the canvas view on the canvas point under p.
    private void scrollTo(Point p) {
        JScrollPane sp = canvas == null ? null : canvas.getScrollPane();
        if (sp == null) return;
        double s = scale(area());
        JViewport vp = sp.getViewport();
        Rectangle v = vp.getViewRect();
        // Reverses the paint mapping: with s = 0.1, a click at x = 58 gives (58 - 8) / 0.1 = 500.
        int cx = (int) ((p.x - MARGIN) / s), cy = (int) ((p.y - MARGIN) / s);
        Dimension size = canvas.getSize();
        // Keeps the view inside the canvas: with cx = 500, a view width of 300 and a canvas width
        // of 600, 500 - 150 = 350 is capped at 300. A canvas narrower than the view gives 0.
        int x = Math.max(0, Math.min(cx - v.width / 2, size.width - v.width));
        int y = Math.max(0, Math.min(cy - v.height / 2, size.height - v.height));
        vp.setViewPosition(new Point(x, y));
        repaint();
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 100;
    }

    /**
     * Tracking both viewport sizes sizes this pane to its viewport, so scale() fits the whole area
     * rather than letting it scroll.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return true;
    }

}
