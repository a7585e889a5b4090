package nova.visual.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import nova.visual.NVFrame;

/**
 * A click on the simulation control strip gives the frame back the focus, so its console is
 * current.
 */
public class ControlPanelMouseListener extends MouseAdapter {

    private final NVFrame frame;

    public ControlPanelMouseListener(SimControlPanel panel, NVFrame frame) {
        this.frame = frame;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (frame != null) frame.requestFocus();
    }
}
