package nova.visual.util;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Small helpers for file names and mouse clicks.
 */
public class FileNameUtil {

    private FileNameUtil() {
    }

    /** Drops the extension of the last path segment: "dir/pond.nva" gives "dir/pond" */
    public static String stripExtension(String name) {
        if (name == null) return null;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        int dot = name.lastIndexOf('.');
        return dot > slash + 1 ? name.substring(0, dot) : name;
    }

    /** The file's name without folder and extension: "/a/pond.nva" gives "pond" */
    public static String getBaseName(File file) {
        return stripExtension(file.getName());
    }

    /** True for a click that should open a context menu (right button, or control-click) */
    public static boolean isPopupClick(MouseEvent e) {
        return e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)
                || (SwingUtilities.isLeftMouseButton(e) && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0);
    }
}
