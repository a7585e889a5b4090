package nova.mac;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;

import nova.Nova;
import nova.visual.NVFrame;

/**
 * Opens the project files the desktop hands to the program (double click, drop on the dock icon).
 */
public class MacFileSetup {

    public static void install(NVFrame frame) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) return;
        Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {
            public void openFiles(OpenFilesEvent e) {
                NVFrame f = MacAppSetup.frontFrame();
                if (f != null) f.openFiles(e.getFiles());
                else for (Object file : e.getFiles()) new Nova((java.io.File) file);
            }
        });
    }
}
