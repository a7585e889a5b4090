package nova.visual.util;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JTextArea;

/**
 * Puts the keyboard focus into the shared expression editor whenever a property or program code
 * dialog gains the focus.
 */
public class DialogFocusListener implements WindowFocusListener {

    private final JTextArea editor;

    public DialogFocusListener(ProgramCodeDialog dialog) {
        editor = ProgramCodeDialog.sharedTextArea;
    }

    public DialogFocusListener(PropertyDialog dialog) {
        editor = PropertyDialog.expressionArea;
    }

    public void windowGainedFocus(WindowEvent e) {
        editor.requestFocusInWindow();
    }

    public void windowLostFocus(WindowEvent e) {
    }
}
