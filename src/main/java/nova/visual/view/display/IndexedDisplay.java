package nova.visual.view.display;

import nova.visual.doc.util.UtilItem;
import nova.xml.DocumentWriter;

/**
 * One column of a table page: an item, the index of its output shown, an alias and a precision.
 */
public class IndexedDisplay {

    protected UtilItem item;
    protected Integer index;
    protected String alias;
    protected Integer precision;

    public IndexedDisplay(UtilItem item, Integer index, String alias, Integer precision) {
        this.item = item;
        this.index = index == null ? 0 : index;
        this.alias = alias == null ? "" : alias;
        this.precision = precision == null ? 2 : precision;
    }

    public UtilItem getItem() {
        return item;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPrecision() {
        return precision;
    }

    // The column heading: the alias, else the item's name (with the index when not 0).
    public String getLabel() {
        if (alias.length() > 0) return alias;
        String n = item == null ? "?" : item.getName();
        return index != 0 ? n + "[" + index + "]" : n;
    }

    // Writes {@code <tabledisplay id index precision alias/>}.
    public void writeXml(StringBuffer buf, int indent) {
        if (item == null || item.getId() == null) return;
        DocumentWriter.writeEmptyTag(buf, indent, "tabledisplay", new String[] {
            "id", item.getId().toString(), "index", index.toString(),
            "precision", precision.toString(), "alias", alias });
    }

    public String toString() {
        return getLabel();
    }

}
