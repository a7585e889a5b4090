package nova.visual;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keys typed on the frame itself: Escape ends inserting, arrow drawing and help mode.
 */
public class KeyHandler extends KeyAdapter {

    private final NVFrame frame;

    public KeyHandler(NVFrame frame) {
        this.frame = frame;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && frame.getMode() != Mode.LOCKED)
            frame.setMode(Mode.NORMAL);
    }
}
