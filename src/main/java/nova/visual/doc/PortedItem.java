package nova.visual.doc;

import nova.visual.util.PortRef;

/**
 * An item whose ports keep the list of ports wired into them.
 */
public interface PortedItem {
    void addPortSource(int port, PortRef source);
    void removePortSource(int port, PortRef source);
}
