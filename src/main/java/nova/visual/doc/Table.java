/*
 * Holds a table's pages in a Displays collection. The host writes them through setColumns, addRow
 * and clear, and painting reads them back by page index. The write path creates a missing page
 * through page(int), while the read methods return 0 or empty arrays for a missing page, so
 * reading never adds pages. Each stored row is the time followed by the host's values. A new table
 * (settings null) starts with one page titled with the base name.
 */
package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.Displays;

/**
 * A table: pages of columns; during a run the host Table adds one row (time, values) per
 * recorded step to each page.
 */
public class Table extends DisplayItem {

    /**
     * Pages per view, read from "pagesize" (default 1).
     */
    private int pageSize;
    /**
     * Stored heading of the time column; while it is null, getHead0 gives "Time" but null is what
     * gets saved.
     */
    private String head0;
    private final Displays displays = new Displays();

    public Table(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
        pageSize = intSetting(settings, "pagesize", 1);
        head0 = stringSetting(settings, "head0", null);
        if (settings == null) displays.setDisplay(0, new DisplayInfo(base, 1, displays, false));
    }

    public String getTag() {
        return "Table";
    }

    public Displays getDisplays() {
        return displays;
    }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int n) { pageSize = n; markModified(); }

    /** The heading of the time column. */
    public String getHead0() {
        return head0 == null ? "Time" : head0;
    }

    /**
     * Creates the page as an untitled DisplayInfo when it is missing, so host writes to a new page
     * index succeed.
     */
    private DisplayInfo page(int page) {
        DisplayInfo p = displays.getDisplay(page);
        if (p == null) {
            p = new DisplayInfo(null, 1, displays, false);
            displays.setDisplay(page, p);
        }
        return p;
    }

    // ---- host Table

    public void setColumns(int page, String title, String[] names) {
        DisplayInfo p = page(page);
        // A null title keeps the current title; the column names are always replaced.
        if (title != null) p.setTitle(title);
        p.setColumnNames(names);
        refresh();
    }

    public void clear() {
        displays.clearData();
        refresh();
    }

    public void addRow(int page, double time, Object[] values) {
        // The row is one longer than values: time 2.5 with values {a, b} gives {2.5, a, b}, and
        // null values give {2.5}.
        Object[] row = new Object[(values == null ? 0 : values.length) + 1];
        row[0] = Double.valueOf(time);
        if (values != null) System.arraycopy(values, 0, row, 1, values.length);
        page(page).addRow(row);
        refresh();
    }

    // ---- painting

    public int getRowCount(int page) {
        DisplayInfo p = displays.getDisplay(page);
        return p == null ? 0 : p.getRowCount();
    }

    public Object[] getRow(int page, int i) {
        DisplayInfo p = displays.getDisplay(page);
        return p == null ? new Object[0] : p.getRow(i);
    }

    public String[] getColumnNames(int page) {
        DisplayInfo p = displays.getDisplay(page);
        return p == null ? new String[0] : p.getColumnNames();
    }

    /** A cell as text: numbers with the column's precision. */
    public String format(Object v, int precision) {
        // Negative precision is clamped to 0, so 3.14159 gives "3.14" with precision 2 and "3"
        // with -1, formatted in the default locale. Non-numbers use toString, and null gives the
        // empty string.
        if (v instanceof Number) return String.format("%." + Math.max(0, precision) + "f", ((Number) v).doubleValue());
        return v == null ? "" : v.toString();
    }

    protected void writeSettings(SettingsStore s) {
        super.writeSettings(s);
        s.put("pagesize", pageSize);
        s.put("head0", head0);
    }

    public void copyFrom(DocItem other) {
        super.copyFrom(other);
        if (other instanceof Table) copyPages(((Table) other).displays, displays, false);
    }

    protected void addAttributes(List a) {
        put(a, "pagesize", pageSize);
        super.addAttributes(a);
        put(a, "head0", head0);
    }

    /**
     * Always true, because the pages are always written as children after the base class's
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
