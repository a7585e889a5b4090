/*
 * Pairs an item with one of its port indices so a port can serve as a value key. Two refs are
 * equal only when they hold the very same item object, not merely an equal one, and the same
 * index.
 */
package nova.visual.util;

import nova.common.NamedObject;
import nova.visual.doc.DocItem;

/**
 * One port of an item: the item and the port index.
 */
public class PortRef {

    private final DocItem object;
    private final Integer index;

    public PortRef(DocItem object, Integer index) {
        this.object = object;
        this.index = index;
    }

    public NamedObject getObject() {
        return object;
    }

    public Integer getIndex() {
        return index;
    }

    /**
     * Null indices count as equal to each other, so a ref with no index matches only another ref
     * to the same item with no index.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PortRef)) return false;
        PortRef r = (PortRef) o;
        return object == r.object && (index == null ? r.index == null : index.equals(r.index));
    }

    /**
     * Agrees with equals: the item's identity hash times 31 plus the index, with a null index
     * taken as 0.
     */
    public int hashCode() {
        return System.identityHashCode(object) * 31 + (index == null ? 0 : index.intValue());
    }

    public String toString() {
        return object.getName() + "." + index;
    }
}
