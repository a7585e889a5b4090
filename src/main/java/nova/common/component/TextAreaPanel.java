package nova.common.component;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * An editor text area together with the panel that shows it in a scroll pane.
 */
public class TextAreaPanel {

    public final JTextArea textArea;
    public final JPanel panel;

    public TextAreaPanel() {
        this(10, 60);
    }

    public TextAreaPanel(int rows, int columns) {
        textArea = new EditorTextArea(rows, columns);
        panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
    }
}
