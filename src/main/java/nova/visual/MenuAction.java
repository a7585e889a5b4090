package nova.visual;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Action behind every menu item and toolbar button of a project window. It forwards its SaveMode
 * (and the menu item it sits in, for recent files, locales and check boxes) to the frame. The help
 * mode toggle is handled here.
 */
public class MenuAction extends AbstractAction {

    private final NVFrame frame;
    private final SaveMode mode;
    private final JMenuItem item;

    public MenuAction(NVFrame frame, SaveMode mode, String info) {
        this(frame, mode, info, null);
    }

    public MenuAction(NVFrame frame, SaveMode mode, String info, JMenuItem item) {
        super(info);
        this.frame = frame;
        this.mode = mode;
        this.item = item;
        String tip = info != null ? info : mode.info;
        if (tip != null) putValue(Action.SHORT_DESCRIPTION, tip);
        ImageIcon icon = loadIcon(mode);
        if (icon != null) putValue(Action.SMALL_ICON, icon);
        if (mode.shortcut != 0 && item == null)
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(mode.shortcut, NVFrame.MENU_SHORTCUT_MASK));
    }

    /** Icon of the mode from nova/visual/resources, or null when it has none */
    public static ImageIcon loadIcon(SaveMode mode) {
        if (mode.iconName == null) return null;
        URL url = NVFrame.class.getResource(NVFrame.resourceDir + mode.iconName + ".gif");
        return url == null ? null : new ImageIcon(url);
    }

    public SaveMode getMode() {
        return mode;
    }

    public void actionPerformed(ActionEvent e) {
        if (mode == SaveMode.HELP) {
            frame.setMode(frame.getMode() == Mode.HELP ? Mode.NORMAL : Mode.HELP);
            return;
        }
        frame.handleAction(mode, item);
    }
}
