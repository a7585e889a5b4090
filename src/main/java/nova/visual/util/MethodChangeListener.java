package nova.visual.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nova.visual.Model;
import nova.visual.NVFrame;

/**
 * When the integration method is changed in the control strip, the active model's timing takes the
 * new method, so it is saved with the model and used by the next capture.
 */
public class MethodChangeListener implements ActionListener {

    private final SimControlPanel panel;

    public MethodChangeListener(SimControlPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        NVFrame frame = NVFrame.findFrame(panel);
        if (frame == null || frame.getDocManager() == null) return;
        Model model = frame.getActiveDocument();
        if (model == null || model.getTiming() == null) return;
        if (model.getTiming().method != panel.getMethod()) {
            model.getTiming().method = panel.getMethod();
            model.markModified();
        }
    }
}
