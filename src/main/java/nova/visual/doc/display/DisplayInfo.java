package nova.visual.doc.display;

import java.util.ArrayList;
import java.util.List;

import nova.visual.view.display.GraphDisplay;
import nova.visual.view.display.IndexedDisplay;
import nova.xml.DocumentWriter;

/**
 * One page of a table: a title, a recording rate (every rate-th step), its columns and, after a
 * run, the recorded rows (time first, then one value per column).
 */
public class DisplayInfo {

    protected String title;
    protected int rate;
    protected Displays owner;
    protected boolean compDisplay;
    protected String webLabel;
    protected final List displays = new ArrayList();
    private final List rows = new ArrayList();
    private String[] columnNames;

    public DisplayInfo(String title, int rate, Displays owner, boolean compDisplay) {
        this.title = title;
        this.rate = rate < 1 ? 1 : rate;
        this.owner = owner;
        this.compDisplay = compDisplay;
    }

    public String getTitle() { return title; }
    public void setTitle(String t) { title = t; }
    public int getRate() { return rate; }
    public boolean isCompDisplay() { return compDisplay; }
    public String getWebLabel() { return webLabel; }
    public void setWebLabel(String s) { webLabel = s; }
    public Displays getOwner() { return owner; }

    public synchronized void addIndexedDisplay(IndexedDisplay d) {
        displays.add(d);
    }

    public synchronized void addGraphDisplay(GraphDisplay d) {
        displays.add(d);
    }

    public synchronized void removeDisplay(IndexedDisplay d) {
        displays.remove(d);
    }

    /** The columns (IndexedDisplays, or GraphDisplays for a graph page), in order. */
    public synchronized List getDisplays() {
        return new ArrayList(displays);
    }

    /** Column headings: as the running script names them, else the columns' labels. */
    public synchronized String[] getColumnNames() {
        if (columnNames != null) return (String[]) columnNames.clone();
        String[] n = new String[displays.size()];
        for (int i = 0; i < n.length; i++) n[i] = ((IndexedDisplay) displays.get(i)).getLabel();
        return n;
    }

    public synchronized void setColumnNames(String[] names) {
        columnNames = names == null ? null : (String[]) names.clone();
    }

    public synchronized void addRow(Object[] row) {
        rows.add(row);
    }

    public synchronized int getRowCount() {
        return rows.size();
    }

    /** Row i, or an empty row when a new run has cleared the rows meanwhile. */
    public synchronized Object[] getRow(int i) {
        return i >= 0 && i < rows.size() ? (Object[]) rows.get(i) : new Object[0];
    }

    public synchronized List getRows() {
        return new ArrayList(rows);
    }

    public synchronized void clearRows() {
        rows.clear();
    }

    protected String getTag() {
        return "displayInfo";
    }

    protected void addAttributes(List a) {
        if (title != null) { a.add("title"); a.add(title); }
        a.add("rate"); a.add(Integer.toString(rate));
        a.add("compDisplay"); a.add(Boolean.toString(compDisplay));
        if (webLabel != null) { a.add("webLabel"); a.add(webLabel); }
    }

    public void writeXml(StringBuffer buf, int indent) {
        List a = new ArrayList();
        addAttributes(a);
        DocumentWriter.openTag(buf, indent, getTag(), (String[]) a.toArray(new String[0]));
        DocumentWriter.closeOpenTag(buf);
        for (Object d : getDisplays()) ((IndexedDisplay) d).writeXml(buf, indent + 3);
        DocumentWriter.closeTag(buf, indent, getTag());
    }
}
