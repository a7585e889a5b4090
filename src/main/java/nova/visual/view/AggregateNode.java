package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

import nova.visual.NVFrame;
import nova.visual.doc.DocumentView;

/**
 * Base of the aggregate views (cell matrix, node network, agent vector, worlds): a frame holding a
 * grid or ring of cells coloured by the selected pin's value during a run. The pins of the cell
 * model are the aggregate's pins.
 */
public abstract class AggregateNode extends ViewNode {

    public static final int SIZE = 90;
    public static final Color EMPTY = new Color(245, 245, 240);

    protected AggregateNode(int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w > 0 ? w : SIZE, h > 0 ? h : SIZE, frame);
    }

    public boolean hasPins() {
        return true;
    }

    // Per-cell values of the shown pin at the last step shown, or null before a run.
    protected double[] getValues() {
        return ((DocumentView) item).getShownValues();
    }

    // Before the repaint, the item takes the values of the run's last step from its host.
    public void update() {
        ((DocumentView) item).follow();
        super.update();
    }

    protected void paintShape(Graphics2D g) {
        g.setColor(Color.white);
        g.fillRect(x, y, width, height);
        paintCells(g, getValues());
        g.setColor(LINE_COLOR);
        g.drawRect(x, y, width, height);
    }

    protected abstract void paintCells(Graphics2D g, double[] values);

    // Colour of v on a blue (low) to red (high) scale.
    protected static Color shade(double v, double lo, double hi) {
        if (Double.isNaN(v)) return EMPTY;
        double t = hi > lo ? (v - lo) / (hi - lo) : 0.5;
        t = Math.max(0, Math.min(1, t));
        return new Color((int) (60 + 195 * t), (int) (90 + 80 * (1 - Math.abs(2 * t - 1))), (int) (255 - 195 * t));
    }

    protected static double[] range(double[] values) {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        if (values != null) for (double v : values) {
            if (Double.isNaN(v)) continue;
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        if (lo > hi) { lo = 0; hi = 1; }
        return new double[] { lo, hi };
    }

    // Cell (i, j) of a rows x cols grid inside the frame. Hexagonal cells are laid out as the run
    // counts their neighbours: row i is shifted by i half cells and rows overlap by a quarter, so
    // (i-1,j), (i-1,j+1), (i,j-1), (i,j+1), (i+1,j-1) and (i+1,j) each share a side with (i,j).
    protected Rectangle cell(int rows, int cols, boolean hex, int i, int j) {
        double cw = (width - 4) / (cols + (hex ? (rows - 1) / 2.0 : 0.0));
        double ch = (height - 4) / (hex ? 0.75 * rows + 0.25 : rows);
        int cx = (int) (x + 2 + (j + (hex ? i / 2.0 : 0.0)) * cw), cy = (int) (y + 2 + i * (hex ? 0.75 * ch : ch));
        return new Rectangle(cx, cy, Math.max(1, (int) Math.ceil(cw)), Math.max(1, (int) Math.ceil(ch)));
    }

    protected void paintGrid(Graphics2D g, int rows, int cols, boolean hex, double[] values) {
        if (rows <= 0 || cols <= 0) return;
        double[] r = range(values);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int k = i * cols + j;
                double v = values != null && k < values.length ? values[k] : Double.NaN;
                Rectangle c = cell(rows, cols, hex, i, j);
                int cx = c.x, cy = c.y, w = c.width, h = c.height;
                g.setColor(shade(v, r[0], r[1]));
                if (hex) g.fillPolygon(hexagon(cx, cy, w, h));
                else g.fillRect(cx, cy, w, h);
                if (w >= 5 && h >= 5) {
                    g.setColor(Color.lightGray);
                    if (hex) g.drawPolygon(hexagon(cx, cy, w, h));
                    else g.drawRect(cx, cy, w, h);
                }
            }
        }
    }

    // The agents of a world over its grid, each a dot in its cell (places are row * cols + col).
    protected void paintAgents(Graphics2D g, int rows, int cols, boolean hex, int[] places) {
        if (places == null || cols <= 0) return;
        for (int p : places) {
            Rectangle c = cell(rows, cols, hex, p / cols, p % cols);
            dot(g, c.x + c.width / 2, c.y + c.height / 2, Math.max(3, Math.min(c.width, c.height) / 2));
        }
    }

    private static void dot(Graphics2D g, int cx, int cy, int d) {
        g.setColor(Color.black);
        g.fillOval(cx - d / 2, cy - d / 2, d, d);
    }

    private static Polygon hexagon(int cx, int cy, int w, int h) {
        Polygon p = new Polygon();
        p.addPoint(cx + w / 2, cy);
        p.addPoint(cx + w, cy + h / 4);
        p.addPoint(cx + w, cy + 3 * h / 4);
        p.addPoint(cx + w / 2, cy + h);
        p.addPoint(cx, cy + 3 * h / 4);
        p.addPoint(cx, cy + h / 4);
        return p;
    }

    // count nodes on a ring inside the frame, joined by the network's links (source, target).
    protected void paintRing(Graphics2D g, int count, double[] values, int[][] links) {
        if (count <= 0) return;
        double[] r = range(values);
        double cx = x + width / 2.0, cy = y + height / 2.0;
        double rad = Math.min(width, height) / 2.0 - 8;
        int d = (int) Math.max(3, Math.min(12, 2 * Math.PI * rad / count - 2));
        g.setColor(Color.lightGray);
        if (links != null) for (int[] l : links) {
            double a0 = 2 * Math.PI * l[0] / count, a1 = 2 * Math.PI * l[1] / count;
            g.drawLine((int) (cx + rad * Math.cos(a0)), (int) (cy + rad * Math.sin(a0)),
                    (int) (cx + rad * Math.cos(a1)), (int) (cy + rad * Math.sin(a1)));
        }
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * i / count;
            double v = values != null && i < values.length ? values[i] : Double.NaN;
            int px = (int) (cx + rad * Math.cos(a)) - d / 2, py = (int) (cy + rad * Math.sin(a)) - d / 2;
            g.setColor(shade(v, r[0], r[1]));
            g.fillOval(px, py, d, d);
            g.setColor(Color.gray);
            g.drawOval(px, py, d, d);
        }
    }

    // The agents of a world over its ring: those at a node in a row of dots inside it.
    protected void paintAgents(Graphics2D g, int count, int[] places) {
        if (places == null || count <= 0) return;
        int[] seen = new int[count];
        for (int p : places) {
            if (p < 0 || p >= count) continue;
            double a = 2 * Math.PI * p / count, rad = Math.min(width, height) / 2.0 - 18 - 6 * seen[p]++;
            dot(g, (int) (x + width / 2.0 + rad * Math.cos(a)), (int) (y + height / 2.0 + rad * Math.sin(a)), 5);
        }
    }

}
