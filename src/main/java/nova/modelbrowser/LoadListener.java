package nova.modelbrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Load button closes the library dialog with Load as its answer.
 */
public class LoadListener implements ActionListener {

    private final ModelBrowserPanel browser;

    public LoadListener(ModelBrowserPanel browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        if (browser.optionPane != null) browser.optionPane.setValue(browser.loadButton);
    }
}
