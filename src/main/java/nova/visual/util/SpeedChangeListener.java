package nova.visual.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Turns a move of the speed slider into the console's step delay.
 */
public class SpeedChangeListener implements ChangeListener {

    private final SimControlPanel panel;

    public SpeedChangeListener(SimControlPanel panel) {
        this.panel = panel;
    }

    public void stateChanged(ChangeEvent e) {
        panel.setDelayFromSpeed(panel.speedSlider.getValue());
    }
}
