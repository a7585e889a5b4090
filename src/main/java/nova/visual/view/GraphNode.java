/*
 * Plots the samples of the graph's current display page inside the node's frame, as lines against
 * time or as dots against the first column. paintShape picks an x range, then a y range covering
 * fixed display scales and the data, draws the axes with end labels, and draws each column clipped
 * to the plot area with its label at the right. Samples, times and the sample count come from the
 * page's GraphInfo; a page that is not a GraphInfo gets empty axes.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Graph;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.Displays;
import nova.visual.doc.display.GraphInfo;
import nova.visual.view.display.GraphDisplay;
import nova.visual.view.display.IndexedDisplay;

/**
 * A graph: the page's displays plotted against time (time series) or against the first display
 * (scatter), from the rows recorded during a run.
 */
public class GraphNode extends TableView {

    public static final int WIDTH = 240, HEIGHT = 170;
    /**
     * Default column colours: a column without its own colour takes PALETTE[c % 7], and
     * ElementDialogs picks from it for new columns.
     */
    public static final Color[] PALETTE = { Color.blue, Color.red, new Color(0, 140, 0), Color.magenta,
        Color.orange.darker(), Color.cyan.darker(), Color.darkGray };

    public GraphNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w > 0 ? w : WIDTH, h > 0 ? h : HEIGHT, frame);
        attach(new Graph(id, base, seqNo, settings, frame));
    }

    public GraphNode(Graph graph, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(graph);
    }

    public Graph getGraphItem() {
        return (Graph) item;
    }

    public Displays getDisplays() {
        return getGraphItem().getDisplays();
    }

    private static boolean fixed(IndexedDisplay d) {
        if (!(d instanceof GraphDisplay)) return false;
        GraphDisplay gd = (GraphDisplay) d;
        String s = gd.getScale();
        // A display's scale is fixed when hi is above lo and its scale is not AUTO in any letter
        // case; such a display adds its bounds to the y range in place of its data.
        return gd.getHi() > gd.getLo() && (s == null || !s.equalsIgnoreCase("AUTO"));
    }

    protected void paintShape(Graphics2D g) {
        int top = paintFrame(g);
        DisplayInfo info = getCurrentDisplay();
        List cols = columns(info);
        GraphInfo gi = info instanceof GraphInfo ? (GraphInfo) info : null;
        boolean scatter = gi != null && gi.isScatter();
        double[] times = gi == null ? null : gi.getTimes();
        // Only samples covered by both the sample count and the time array are plotted.
        int n = gi == null || times == null ? 0 : Math.min(gi.getSampleCount(), times.length);
        double[][] data = new double[cols.size()][];
        for (int c = 0; c < cols.size(); c++) data[c] = gi == null ? null : gi.getSamples(c);
        // The plot area is inset 36 pixels on the left for y labels, 6 on the right and 16 below
        // for x labels; if it would be under 10 pixels in either direction, only the frame is
        // drawn.
        int px0 = x + 36, px1 = x + width - 6, py0 = top + 6, py1 = y + height - 16;
        if (px1 - px0 < 10 || py1 - py0 < 10) return;
        // x range
        double xlo, xhi;
        Graph graph = getGraphItem();
        // The x range comes first from the page's own time range, then from the run's start and
        // end, and last from the finite data; a scatter plot always takes the first column's data.
        if (!scatter && gi != null && gi.getXHi() > gi.getXLo()) {
            xlo = gi.getXLo();
            xhi = gi.getXHi();
        } else if (!scatter && graph.getRunEnd() > graph.getRunStart()) {
            xlo = graph.getRunStart();
            xhi = graph.getRunEnd();
        } else {
            xlo = Double.POSITIVE_INFINITY;
            xhi = Double.NEGATIVE_INFINITY;
            double[] xs = scatter ? (data.length > 0 ? data[0] : null) : times;
            for (int i = 0; xs != null && i < n && i < xs.length; i++) {
                if (Double.isNaN(xs[i]) || Double.isInfinite(xs[i])) continue;
                xlo = Math.min(xlo, xs[i]);
                xhi = Math.max(xhi, xs[i]);
            }
            // With no finite sample the range falls back to 0..1.
            if (xlo > xhi) { xlo = 0; xhi = 1; }
        }
        if (xhi <= xlo) xhi = xlo + 1;
        // y range: fixed display scales and the data
        double ylo = Double.POSITIVE_INFINITY, yhi = Double.NEGATIVE_INFINITY;
        for (int c = scatter ? 1 : 0; c < cols.size(); c++) {
            IndexedDisplay d = (IndexedDisplay) cols.get(c);
            if (fixed(d)) {
                ylo = Math.min(ylo, ((GraphDisplay) d).getLo());
                yhi = Math.max(yhi, ((GraphDisplay) d).getHi());
                continue;
            }
            double[] ys = data[c];
            for (int i = 0; ys != null && i < n && i < ys.length; i++) {
                if (!Double.isNaN(ys[i]) && !Double.isInfinite(ys[i])) {
                    ylo = Math.min(ylo, ys[i]);
                    yhi = Math.max(yhi, ys[i]);
                }
            }
        }
        if (ylo > yhi) { ylo = 0; yhi = 1; }
        // A flat y range is widened by 1 each way: all values 5 gives 4 to 6.
        if (yhi <= ylo) { yhi = ylo + 1; ylo -= 1; }
        // axes
        g.setFont(SMALL_FONT);
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.gray);
        g.drawLine(px0, py1, px1, py1);
        g.drawLine(px0, py0, px0, py1);
        String s = num(yhi);
        g.drawString(s, px0 - 3 - fm.stringWidth(s), py0 + fm.getAscent());
        s = num(ylo);
        g.drawString(s, px0 - 3 - fm.stringWidth(s), py1);
        g.drawString(num(xlo), px0, py1 + fm.getAscent() + 1);
        s = num(xhi);
        g.drawString(s, px1 - fm.stringWidth(s), py1 + fm.getAscent() + 1);
        // curves
        java.awt.Shape clip = g.getClip();
        // Drawing is clipped to the plot area, and the old clip is put back at the end.
        g.clipRect(px0, py0 - 1, px1 - px0 + 1, py1 - py0 + 2);
        int ly = py0 + fm.getAscent();
        for (int c = scatter ? 1 : 0; c < cols.size(); c++) {
            IndexedDisplay d = (IndexedDisplay) cols.get(c);
            Color col = d instanceof GraphDisplay && ((GraphDisplay) d).getColor() != null ? ((GraphDisplay) d).getColor() : PALETTE[c % PALETTE.length];
            g.setColor(col);
            int lx = -1, lyy = -1;
            double[] xs = scatter ? data[0] : times, ys = data[c];
            for (int i = 0; xs != null && ys != null && i < n && i < xs.length && i < ys.length; i++) {
                double xv = xs[i], yv = ys[i];
                // A NaN breaks the line, so the next valid point starts a new segment.
                if (Double.isNaN(yv) || Double.isNaN(xv)) { lx = -1; continue; }
                // Example: x range 0..100 on a plot 200 pixels wide maps x = 25 to px0 + 50.
                int sx = (int) (px0 + (xv - xlo) / (xhi - xlo) * (px1 - px0));
                int sy = (int) (py1 - (yv - ylo) / (yhi - ylo) * (py1 - py0));
                if (scatter) g.fillOval(sx - 1, sy - 1, 3, 3);
                else if (lx >= 0) g.drawLine(lx, lyy, sx, sy);
                lx = sx;
                lyy = sy;
            }
            String label = columnLabel(d);
            g.drawString(label, px1 - 4 - fm.stringWidth(label), ly);
            ly += fm.getHeight();
        }
        g.setClip(clip);
    }

    private static String num(double v) {
        // Whole numbers under 1e7 print without decimals, magnitudes of at least 1e4 or below 0.01
        // get two significant digits, and other values get two decimals, so 3 prints "3" and 2.5
        // prints "2.50".
        if (v == Math.rint(v) && Math.abs(v) < 1e7) return Long.toString((long) v);
        if (Math.abs(v) >= 1e4 || Math.abs(v) < 1e-2) return String.format("%.2g", v);
        return String.format("%.2f", v);
    }

}
