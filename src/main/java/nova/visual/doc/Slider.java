package nova.visual.doc;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A slider: a value between lo and hi shown with dec decimals. The running host Slider reads the
 * value here, so dragging the slider changes the model while it runs.
 */
public class Slider extends ValueControl {

    public Slider(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
    }

    public String getTag() {
        return "Slider";
    }
}
