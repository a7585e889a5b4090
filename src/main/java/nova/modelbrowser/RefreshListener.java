package nova.modelbrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The dialog's second button (Cancel) closes the library dialog with that button as its answer.
 */
public class RefreshListener implements ActionListener {

    private final ModelBrowserPanel browser;

    public RefreshListener(ModelBrowserPanel browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        if (browser.optionPane != null) browser.optionPane.setValue(browser.refreshButton);
    }
}
