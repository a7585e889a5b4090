package nova.visual.util;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Adjusts a dialog after it is built and before it is shown.
 */
public interface DialogConfigurer {
    void configure(JOptionPane pane, JDialog dialog);
}
