package nova.visual.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

/**
 * Passes key presses on a list of a property dialog to its panel (F1 shows help).
 */
public class HelpKeyListener extends KeyAdapter {

    private final Consumer<KeyEvent> panel;

    public HelpKeyListener(PropertyPanel panel, PropertyDialog dialog) {
        this(panel::handleKey);
    }

    HelpKeyListener(Consumer<KeyEvent> panel) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        panel.accept(e);
    }
}
