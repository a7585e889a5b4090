package nova.visual.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import nova.visual.SaveMode;

/**
 * A palette entry for a plugin component class (or the code chip button): selecting it arms the
 * frame for inserting an instance of the class.
 */
public class PluginInfo extends AbstractAction {

    private final String name;
    private final String description;
    private final Class pluginClass;
    private final SaveMode mode;
    private ChipPanelBase panel;

    public PluginInfo(String name, ImageIcon icon, String description, Class pluginClass, SaveMode mode) {
        super(name, icon);
        this.name = name;
        this.description = description;
        this.pluginClass = pluginClass;
        this.mode = mode;
        putValue(Action.SHORT_DESCRIPTION, description != null ? description : name);
    }

    public void setPanel(ChipPanelBase panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        if (panel != null) panel.select(mode, pluginClass, description != null ? description : name);
    }

    @Override
    public String toString() {
        return name;
    }
}
