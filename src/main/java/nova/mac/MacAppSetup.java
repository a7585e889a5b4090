/*
 * Registers desktop About and Preferences handlers, plus a Quit handler where supported. If About
 * or Preferences is missing, it falls back to MacLegacySetup instead. The handlers act on
 * frontFrame, which picks the active project window, then the last one passed to install, then any
 * displayable one. Quit goes through the open project windows one by one, asking each to save; a
 * Cancel stops the quit at that window.
 */
package nova.mac;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

import nova.visual.NVFrame;
import nova.visual.SaveChoice;

/**
 * Wires the application menu's About, Preferences and Quit items (java.awt.Desktop handlers) to
 * the project windows. Where the desktop offers no such handlers, the legacy setup puts About and
 * Preferences back into the window's own menus.
 */
public class MacAppSetup {

    /**
     * Overwritten by each install, so it holds the most recently set up window.
     */
    private static NVFrame lastFrame;

    public static void install(NVFrame frame) {
        lastFrame = frame;
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        // The desktop path needs both handlers. If either is missing, the items go into the
        // window's menu and no desktop handler is set, Quit included.
        if (desktop == null || !desktop.isSupported(Desktop.Action.APP_ABOUT)
                || !desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            MacLegacySetup.install(frame);
            return;
        }
        desktop.setAboutHandler(new AboutHandler() {
            public void handleAbout(AboutEvent e) {
                NVFrame f = frontFrame();
                if (f != null) f.showAbout();
            }
        });
        desktop.setPreferencesHandler(new PreferencesHandler() {
            public void handlePreferences(PreferencesEvent e) {
                NVFrame f = frontFrame();
                if (f != null) f.showPreferences();
            }
        });
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler(new QuitHandler() {
                public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                    for (Frame f : Frame.getFrames()) {
                        // Disposed windows are skipped, so closed projects are not asked to save.
                        if (!(f instanceof NVFrame) || !f.isDisplayable()) continue;
                        NVFrame nf = (NVFrame) f;
                        nf.toFront();
                        // Each window is brought to front before its prompt so the user sees which
                        // project is asked. A Cancel ends the whole quit and leaves later windows
                        // unasked.
                        if (nf.checkSaveBeforeClose() == SaveChoice.CANCEL) {
                            response.cancelQuit();
                            return;
                        }
                        nf.savePreferences();
                    }
                    response.performQuit();
                }
            });
        }
    }

    /** The focused project window, else the last one set up */
    static NVFrame frontFrame() {
        for (Frame f : Frame.getFrames())
            if (f instanceof NVFrame && f.isActive()) return (NVFrame) f;
        // The window last set up may since have been closed; isDisplayable rules out a disposed
        // one.
        if (lastFrame != null && lastFrame.isDisplayable()) return lastFrame;
        for (Frame f : Frame.getFrames())
            if (f instanceof NVFrame && f.isDisplayable()) return (NVFrame) f;
        return null;
    }
}
