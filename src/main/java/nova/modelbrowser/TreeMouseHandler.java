package nova.modelbrowser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * A double click on a model in the library tree loads it, like the Load button.
 */
public class TreeMouseHandler extends MouseAdapter {

    private final ModelBrowserPanel browser;

    public TreeMouseHandler(ModelBrowserPanel browser) {
        this.browser = browser;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2) return;
        TreePath path = browser.tree.getPathForLocation(e.getX(), e.getY());
        if (path == null || browser.getSelectedName() == null || !browser.loadButton.isEnabled()) return;
        if (browser.optionPane != null) browser.optionPane.setValue(browser.loadButton);
    }
}
