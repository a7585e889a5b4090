package nova.mac;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import nova.visual.MenuAction;
import nova.visual.NVFrame;
import nova.visual.SaveMode;

/**
 * For desktops without application-menu handlers: the Preferences and About items, which the
 * window's menus leave out on a Mac, are added to the last menu of the window (Help).
 */
public class MacLegacySetup {

    public static void install(NVFrame frame) {
        JMenuBar bar = frame.getJMenuBar();
        if (bar == null || bar.getMenuCount() == 0) return;
        JMenu menu = bar.getMenu(bar.getMenuCount() - 1);
        menu.addSeparator();
        menu.add(new MenuAction(frame, SaveMode.PREF, SaveMode.PREF.info));
        menu.add(new MenuAction(frame, SaveMode.ABOUT, SaveMode.ABOUT.info));
    }
}
