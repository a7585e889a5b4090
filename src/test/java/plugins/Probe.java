/*
 * A minimal palette component with one input pin labelled x that stores the value read at each
 * strobe and returns it for display.
 */
package plugins;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.DocComponent;

/** The smallest palette plug-in: one input pin "x"; shows the value it last received. */
public class Probe extends DocComponent {

    public static String info = "Shows its input";

    /**
     * volatile so a read on another thread sees the latest stored value.
     */
    public volatile Object seen;

    public static String[] LABELS(Integer inputs, Integer outputs) {
        return new String[] { "x" };
    }

    public Probe(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
        inputs = 1;
    }

    public void strobe(double time) {
        // Read before super.strobe runs.
        seen = getInput(time, 0);
        super.strobe(time);
    }

    public Object getDisplayValue() {
        return seen;
    }
}
