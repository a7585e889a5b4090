/*
 * A graph element that adds only the "Graph" tag to GraphDoc, passing its settings straight
 * through.
 */
package nova.visual.doc;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * The graph element.
 */
public class Graph extends GraphDoc {

    public Graph(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
    }

    public String getTag() {
        return "Graph";
    }
}
