package nova.visual.util;

/**
 * Passes key presses on the function list of a program code dialog to its panel (F1 shows help).
 */
public class FunctionKeyListener extends HelpKeyListener {

    public FunctionKeyListener(ProgramCodeDialogPanel panel, ProgramCodeDialog dialog) {
        super(panel::handleKey);
    }
}
