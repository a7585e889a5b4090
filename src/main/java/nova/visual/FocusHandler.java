package nova.visual;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * When a project window gains the focus its console becomes the current console.
 */
public class FocusHandler implements FocusListener {

    private final NVFrame frame;

    public FocusHandler(NVFrame frame) {
        this.frame = frame;
    }

    public void focusGained(FocusEvent e) {
        if (frame.getConsole() != null) frame.getConsole().setCurrentConsole();
    }

    public void focusLost(FocusEvent e) {
    }
}
