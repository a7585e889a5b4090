package nova.visual.doc;

import nova.visual.NVFrame;

/**
 * The GUI proxy type of a host NetWorld: a network of nodes with agents on them. The host's view
 * updater asks the monitor's display whether it shows the world, then calls showAgents.
 */
public abstract class WorldView extends DocumentView {

    private final Monitor monitor = new Monitor();

    protected WorldView(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }

    public class Monitor {
        private final Display display = new Display();

        public Display getDisplay() {
            return display;
        }
    }

    public class Display {
        /** Whether this display shows the given host world (the one attached to the item). */
        public boolean contain(Object world) {
            return world != null && world == component;
        }
    }

    public Monitor getAMonitor() {
        return monitor;
    }

    /** The host world moved its agents: take the new positions and repaint. */
    public void showAgents(nova.script.host.NetWorld world) {
        if (world != component) return;
        update(new nova.visual.Model[0]);
    }
}
