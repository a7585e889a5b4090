package nova.visual.util;

/**
 * An item told when one of its ports is wired to, or unwired from, another port-aware item.
 */
public interface PortAware {

    void connectPort(PortAware other, int port);

    void disconnectPort(PortAware other, int port);
}
