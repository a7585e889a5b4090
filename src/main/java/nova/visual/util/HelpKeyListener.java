package nova.visual.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on a list of a property dialog to its panel (F1 shows help).
 */
public class HelpKeyListener extends KeyAdapter {

    private final PropertyPanel panel;

    public HelpKeyListener(PropertyPanel panel, PropertyDialog dialog) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        panel.handleKey(e);
    }
}
