package nova.visual.doc.util;

import nova.common.NamedObject;

/**
 * An entry of an item's element list (the names its expression may use); toString is the name shown.
 */
public interface ElementProxy {
    NamedObject getTarget();
    String toString();
}
