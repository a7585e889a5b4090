package nova.visual;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * Keeps the project's main pane split in step with the divider between the console and the model
 * area.
 */
public class MainSplitListener implements PropertyChangeListener {

    private final NVFrame frame;

    public MainSplitListener(NVFrame frame) {
        this.frame = frame;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (!JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(e.getPropertyName())) return;
        if (frame.getDocManager() == null || frame.mainSplit == null) return;
        Document project = frame.getActiveProject();
        if (project != null) project.setMainPaneSplit(frame.mainSplit.getDividerLocation());
    }
}
