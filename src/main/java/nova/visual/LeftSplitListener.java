package nova.visual;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * Keeps the active model's action pane split in step with the divider between the canvas and the
 * action pane.
 */
public class LeftSplitListener implements PropertyChangeListener {

    private final NVFrame frame;

    public LeftSplitListener(NVFrame frame) {
        this.frame = frame;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (!JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(e.getPropertyName())) return;
        if (frame.getDocManager() == null || frame.leftSplit == null) return;
        Model model = frame.getActiveDocument();
        if (model != null) model.setActionPaneSplit(frame.leftSplit.getDividerLocation());
    }
}
