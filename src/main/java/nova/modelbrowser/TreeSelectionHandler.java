package nova.modelbrowser;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Updates the preview and description when another tree node is selected.
 */
public class TreeSelectionHandler implements TreeSelectionListener {

    private final ModelBrowserPanel browser;

    public TreeSelectionHandler(ModelBrowserPanel browser) {
        this.browser = browser;
    }

    public void valueChanged(TreeSelectionEvent e) {
        browser.updateSelection();
    }
}
