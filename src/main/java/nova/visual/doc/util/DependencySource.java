package nova.visual.doc.util;

import java.util.Collection;

/**
 * An item whose name may appear in another item's expression; it keeps the items that use it.
 */
public interface DependencySource {
    void addDependent(UtilItem item);
    void removeDependent(UtilItem item);
    Collection getDependents();
}
