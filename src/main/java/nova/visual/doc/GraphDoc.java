/*
 * Keeps the pages of a graph in a Displays collection and records samples into them as the host
 * strobes time. The constructor reads the page size and, for a new item with no settings, creates
 * one time-series page titled with the base name. setSeriesCount and getSeries turn any missing or
 * non-graph page into a GraphInfo, so page indexes up to the requested one can be used. update
 * records the clock's start and end. reset restarts the tick counter and clears data unless the
 * reset is soft. Each updateTime call takes the next tick and samples the curves of every page
 * whose rate divides it.
 */
package nova.visual.doc;

import java.util.List;

import nova.common.Plottable;
import nova.script.host.Clock;
import nova.script.host.Simulator;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.Displays;
import nova.visual.doc.display.GraphInfo;
import nova.visual.doc.display.SeriesItem;
import nova.visual.doc.util.UtilItem;
import nova.visual.view.display.GraphDisplay;
import nova.visual.view.display.IndexedDisplay;

/**
 * The GUI proxy of a host Graph: one page (series) per GraphInfo. The host wires each curve's
 * source; every strobe (updateTime) samples the sources of every page at its rate.
 */
public abstract class GraphDoc extends DisplayItem {

    /**
     * Pages per view, read from the "pagesize" setting (default 1) and written back by
     * writeSettings and addAttributes.
     */
    protected int pageSize;
    protected final Displays displays = new Displays();
    /**
     * Volatile because update writes these from the clock while the getters may be called from
     * another thread; both stay NaN until update receives a non-null clock.
     */
    private volatile double runStart = Double.NaN;
    private volatile double runEnd = Double.NaN;
    /**
     * Strobe counter guarded by this object's lock; reset sets it to 0 and each updateTime
     * advances it once.
     */
    private long ticks;

    protected GraphDoc(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
        pageSize = intSetting(settings, "pagesize", 1);
        // Only a new item (settings null) gets a default page here; with settings, no page is
        // created in the constructor.
        if (settings == null) displays.setDisplay(0, newPage(base));
    }

    /**
     * Builds a time-series page bound to this item's displays; the title may be null when
     * setSeriesCount has no earlier page to take it from.
     */
    private GraphInfo newPage(String title) {
        return new GraphInfo(title, SeriesType.TIMESERIES.name(), 0.0, 0.0, null, null, null, null, "true",
                displays, 1, 1, false);
    }

    public Displays getDisplays() {
        return displays;
    }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int n) { pageSize = n; markModified(); }

    /** Start and end time of the current run (NaN before one). */
    public double getRunStart() { return runStart; }
    public double getRunEnd() { return runEnd; }

    /**
     * Pads the page list so indexes 0..n-1 hold GraphInfo pages. A non-graph page is replaced but
     * keeps its title, existing graph pages are left as they are, pages at n and above are never
     * removed, and n <= 0 does nothing.
     */
    public synchronized void setSeriesCount(int n) {
        for (int i = 0; i < n; i++) {
            DisplayInfo p = displays.getDisplay(i);
            if (!(p instanceof GraphInfo)) displays.setDisplay(i, newPage(p == null ? null : p.getTitle()));
        }
    }

    public SeriesItem getSeries(int i) {
        // Ensures page i exists as a graph page before the cast; for example, getSeries(2) on a
        // one-page graph adds pages 1 and 2.
        setSeriesCount(i + 1);
        return (SeriesItem) displays.getDisplay(i);
    }

    public void update(Clock clock, Simulator.ResetType type) {
        // A null clock leaves the run bounds unchanged and skips the refresh.
        if (clock == null) return;
        // The clock times are cast to Number, so a non-numeric start or end time throws
        // ClassCastException.
        runStart = ((Number) clock.startTime).doubleValue();
        runEnd = ((Number) clock.endTime).doubleValue();
        refresh();
    }

    public synchronized void reset(Simulator.ResetType type) {
        ticks = 0;
        // A soft reset keeps the recorded samples and any other type drops them; in both cases the
        // tick restarts at 0, so the next strobe samples every page.
        if (type != Simulator.ResetType.SOFT) displays.clearData();
        refresh();
    }

    /** Samples every page whose rate falls on this strobe. */
    public void updateTime(Double time) {
        if (time == null) return;
        double t = time.doubleValue();
        long tick;
        synchronized (this) {
            // The tick is taken and advanced under the lock so concurrent strobes get distinct
            // ticks; the sampling below runs outside the lock.
            tick = ticks++;
        }
        for (Object o : displays.getPages()) {
            if (!(o instanceof GraphInfo)) continue;
            GraphInfo page = (GraphInfo) o;
            // A page records only on ticks that are multiples of its rate; for example, with rate
            // 3 it samples on ticks 0, 3 and 6 and skips the rest.
            if (tick % page.getRate() != 0) continue;
            List curves = page.getDisplays();
            double[] v = new double[curves.size()];
            // One value per curve, in the page's curve order, so v[i] belongs to curve i.
            for (int i = 0; i < v.length; i++) v[i] = sample((IndexedDisplay) curves.get(i), t);
            page.addSample(t, v);
        }
        refresh();
    }

    /**
     * A graph display with a wired source is asked for its value at t, and any other display gives
     * its item's current value. A RuntimeException from either read, a missing item, or a value
     * that is neither a Number nor a Boolean yields NaN. True maps to 1 and false to 0.
     */
    private static double sample(IndexedDisplay d, double t) {
        Object v = null;
        try {
            if (d instanceof GraphDisplay && ((GraphDisplay) d).getSource() != null) {
                Plottable src = ((GraphDisplay) d).getSource();
                v = src.getValue(t);
            } else {
                UtilItem item = d.getItem();
                v = item == null ? null : item.getCurrentValue();
            }
        } catch (RuntimeException e) {
            return Double.NaN;
        }
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
        return Double.NaN;
    }

    protected void writeSettings(SettingsStore s) {
        super.writeSettings(s);
        s.put("pagesize", pageSize);
    }

    public void copyFrom(DocItem other) {
        super.copyFrom(other);
        // Pages are copied only when the other item is a GraphDoc; otherwise only the base copy
        // runs.
        if (other instanceof GraphDoc) copyPages(((GraphDoc) other).displays, displays, true);
    }

    protected void addAttributes(List a) {
        put(a, "pagesize", pageSize);
        super.addAttributes(a);
    }

    /**
     * Always true, because the pages are always written as child elements after the base class's
     * children.
     */
    protected boolean hasChildren() {
        return true;
    }

    protected void writeChildren(StringBuffer buf, int indent) {
        super.writeChildren(buf, indent);
        displays.writeXml(buf, indent);
    }
}
