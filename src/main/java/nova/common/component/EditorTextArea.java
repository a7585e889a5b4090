package nova.common.component;

import java.awt.Font;

/**
 * Code editing area: monospaced font and four-column tabs.
 */
public class EditorTextArea extends BasicTextArea {

    public EditorTextArea() {
        this(0, 0);
    }

    public EditorTextArea(int rows, int columns) {
        super(rows, columns);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
        setTabSize(4);
    }
}
