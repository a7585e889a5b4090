package nova.visual.doc.display;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a table or graph, by slot.
 */
public class Displays {

    private final List pages = new ArrayList();

    public synchronized void setDisplay(int slot, DisplayInfo info) {
        while (pages.size() <= slot) pages.add(null);
        pages.set(slot, info);
    }

    /** The page in a slot (null when the slot is empty or out of range). */
    public synchronized DisplayInfo getDisplay(int slot) {
        return slot >= 0 && slot < pages.size() ? (DisplayInfo) pages.get(slot) : null;
    }

    public synchronized void addDisplay(DisplayInfo info) {
        pages.add(info);
    }

    public synchronized void removeDisplay(DisplayInfo info) {
        pages.remove(info);
    }

    public synchronized int size() {
        return pages.size();
    }

    public synchronized List getPages() {
        return new ArrayList(pages);
    }

    public synchronized void clear() {
        pages.clear();
    }

    /** Empties the recorded rows and samples of every page. */
    public synchronized void clearData() {
        for (Object p : pages) if (p != null) ((DisplayInfo) p).clearRows();
    }

    public void writeXml(StringBuffer buf, int indent) {
        nova.xml.DocumentWriter.openTag(buf, indent, "displays");
        nova.xml.DocumentWriter.closeOpenTag(buf);
        for (Object p : getPages()) if (p != null) ((DisplayInfo) p).writeXml(buf, indent + 3);
        nova.xml.DocumentWriter.closeTag(buf, indent, "displays");
    }
}
