package nova.visual;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the frame gives it the keyboard focus, so its key handler and console become current.
 */
public class MouseHandler extends MouseAdapter {

    private final NVFrame frame;

    public MouseHandler(NVFrame frame) {
        this.frame = frame;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        frame.requestFocus();
    }
}
