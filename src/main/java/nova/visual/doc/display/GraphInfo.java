/*
 * Holds one graph page's axis and drawing settings and the samples recorded during a run. It
 * extends DisplayInfo, which keeps the title, rate, curve list and XML writing, while getTag and
 * addAttributes here rename the element and add the graph settings. Each sample is an array with
 * the time at index 0 followed by one value per curve. getTimes, getSamples and snapshot read
 * those arrays column by column under the object lock, and clearRows empties the inherited rows
 * and the samples together.
 */
package nova.visual.doc.display;

import java.util.ArrayList;
import java.util.List;

import nova.visual.doc.SeriesType;
import nova.visual.view.display.GraphDisplay;

/**
 * One page of a graph: axis settings and curves (GraphDisplays). During a run it keeps the
 * samples: each sample is the time and one value per curve.
 */
public class GraphInfo extends DisplayInfo implements SeriesItem {

    /**
     * Kept as plain text; getSeriesType maps it to a SeriesType, and any name that matches no
     * constant plots as TIMESERIES.
     */
    private String type;
    private double xlo;
    private double xhi;
    private String xRange;
    private String xunit;
    private String yunit;
    private String manualColors;
    private String connect;
    private int dotsize;
    private boolean dots;
    /**
     * Each entry is a double[] of length curves + 1: [time, value of curve 0, value of curve 1,
     * ...].
     */
    private final List samples = new ArrayList();

    public GraphInfo(String title, String type, double xlo, double xhi, String xRange, String xunit,
            String yunit, String manualColors, String connect, Displays owner, int rate, int dotsize,
            boolean comp) {
        super(title, rate, owner, comp);
        this.type = type;
        this.xlo = xlo;
        this.xhi = xhi;
        this.xRange = xRange;
        this.xunit = xunit;
        this.yunit = yunit;
        this.manualColors = manualColors;
        this.connect = connect;
        // A dot size of 0 or below is stored as 1, so getDotSize and the saved dotsize attribute
        // are never below 1.
        this.dotsize = dotsize < 1 ? 1 : dotsize;
    }

    // ---- SeriesItem

    public void setLabel(String label) {
        // Writes the inherited title, so getTitle and the title attribute in the saved XML follow
        // the label.
        title = label;
    }

    public void setType(SeriesType t) {
        // Stores the enum's name; null clears the type, and getSeriesType then falls back to
        // TIMESERIES.
        type = t == null ? null : t.name();
    }

    public void setScatter(boolean scatter) {
        dots = scatter;
    }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    public synchronized Object getDisplay(int index) {
        return index >= 0 && index < displays.size() ? displays.get(index) : null;
    }

    public synchronized void addDisplay(GraphDisplay d) {
        displays.add(d);
    }

    // ---- settings

    public SeriesType getSeriesType() {
        if (type != null) {
            try {
                // Upper-casing makes the stored name case-insensitive, e.g. "scatter" becomes
                // SERIES type SCATTER, which is also what isScatter tests.
                return SeriesType.valueOf(type.toUpperCase());
            } catch (IllegalArgumentException e) {
                // other names plot against time
            }
        }
        return SeriesType.TIMESERIES;
    }

    public String getType() { return type; }
    public boolean isScatter() { return getSeriesType() == SeriesType.SCATTER; }
    public double getXLo() { return xlo; }
    public double getXHi() { return xhi; }
    public String getXRangeMode() { return xRange; }
    public String getXUnit() { return xunit; }
    public String getYUnit() { return yunit; }
    public String getManualColors() { return manualColors; }
    /**
     * A missing setting counts as connected; otherwise Boolean.parseBoolean decides, so "TRUE" is
     * true but "yes" is false.
     */
    public boolean isConnected() { return connect == null || Boolean.parseBoolean(connect); }
    public int getDotSize() { return dotsize; }

    // ---- samples

    public synchronized void addSample(double time, double[] values) {
        // The values are copied behind the time, e.g. time 2.0 with values {5, 7} is stored as
        // {2.0, 5, 7}, so later changes to the caller's array do not reach the stored sample.
        double[] s = new double[values.length + 1];
        s[0] = time;
        System.arraycopy(values, 0, s, 1, values.length);
        samples.add(s);
    }

    public synchronized int getSampleCount() {
        return samples.size();
    }

    public synchronized double[] getTimes() {
        double[] t = new double[samples.size()];
        for (int i = 0; i < t.length; i++) t[i] = ((double[]) samples.get(i))[0];
        return t;
    }

    /** The samples of one curve, parallel to getTimes() (NaN where the curve had no value). */
    public synchronized double[] getSamples(int display) {
        double[] v = new double[samples.size()];
        for (int i = 0; i < v.length; i++) {
            double[] s = (double[]) samples.get(i);
            // A sample recorded before a curve existed is too short and yields NaN, e.g. sample
            // {2.0, 5} read for display 1 checks index 2 < 2, which fails.
            v[i] = display + 1 < s.length ? s[display + 1] : Double.NaN;
        }
        return v;
    }

    /**
     * All samples taken at once (consistent while a run adds more): [0] the times, [i + 1] the
     * values of curve i.
     */
    public synchronized double[][] snapshot() {
        // The curve count comes from the current displays, and the lock is held across getTimes
        // and every getSamples call, so no addSample can slip in between and make the columns
        // differ in length.
        int curves = displays.size();
        double[][] r = new double[curves + 1][];
        r[0] = getTimes();
        for (int i = 0; i < curves; i++) r[i + 1] = getSamples(i);
        return r;
    }

    public synchronized void clearRows() {
        // Samples are cleared with the rows, so a new run starts with an empty graph.
        super.clearRows();
        samples.clear();
    }

    protected String getTag() {
        return "graphInfo";
    }

    /**
     * xlo, xhi and dotsize are always written; the text settings only when they are non-null.
     */
    protected void addAttributes(List a) {
        super.addAttributes(a);
        if (type != null) { a.add("type"); a.add(type); }
        a.add("xlo"); a.add(Double.toString(xlo));
        a.add("xhi"); a.add(Double.toString(xhi));
        if (xRange != null) { a.add("xRange"); a.add(xRange); }
        if (connect != null) { a.add("connect"); a.add(connect); }
        if (xunit != null) { a.add("xunit"); a.add(xunit); }
        if (yunit != null) { a.add("yunit"); a.add(yunit); }
        if (manualColors != null) { a.add("manualColors"); a.add(manualColors); }
        a.add("dotsize"); a.add(Integer.toString(dotsize));
    }
}
