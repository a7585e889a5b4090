package nova.visual.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on the function list of a program code dialog to its panel (F1 shows help).
 */
public class FunctionKeyListener extends KeyAdapter {

    private final ProgramCodeDialogPanel panel;

    public FunctionKeyListener(ProgramCodeDialogPanel panel, ProgramCodeDialog dialog) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        panel.handleKey(e);
    }
}
