package nova.visual.view.util;

import java.awt.Insets;

import javax.swing.JEditorPane;

/**
 * An editor pane for model descriptions (HTML or plain text) with an even inner margin that wraps
 * its text to the width of its viewport.
 */
public class ContentEditorPane extends JEditorPane {

    public ContentEditorPane(int margin) {
        setMargin(new Insets(margin, margin, margin, margin));
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

}
