/*
 * Installs, at most once per run, a default screen menu bar. Its File menu has a New Window item,
 * with menu key plus Shift plus N as its shortcut, that starts a new Nova for when no project
 * window is open.
 */
package nova.mac;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import nova.Nova;
import nova.visual.NVFrame;

/**
 * Gives the screen menu bar a File > New Window item for when no project window is open.
 */
public class MacMenuSetup {

    private static boolean done;

    public static void install(NVFrame frame) {
        // done is set only after a successful install, so on a desktop without menu-bar support
        // each call checks again.
        if (done) return;
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_MENU_BAR)) return;
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenuItem launch = new JMenuItem("New Window");
        launch.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, NVFrame.MENU_SHORTCUT_MASK | KeyEvent.SHIFT_DOWN_MASK));
        launch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new Nova();
            }
        });
        file.add(launch);
        bar.add(file);
        Desktop.getDesktop().setDefaultMenuBar(bar);
        done = true;
    }
}
