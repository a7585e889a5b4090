package nova;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nova.pref.Settings;
import nova.visual.NVFrame;

/**
 * Starts the program: reads ~/_Nova.properties, sets the shared state the windows read, and opens
 * a project window on the project given as argument (or an empty project). Each new Nova opens
 * one more window.
 */
public class Nova {

    /** The user's settings (also reached as preferences and prefs) */
    public static Settings settings = new Settings();
    public static Settings preferences = settings;
    public static Settings prefs = settings;

    /** Contents of ~/_Nova.properties, shared by all windows, which write it back */
    public static Properties properties = new Properties();

    public static List<Locale> locales = Arrays.asList(Locale.US, Locale.UK, Locale.CANADA, Locale.GERMANY,
            Locale.FRANCE, Locale.ITALY, Locale.JAPAN, Locale.CHINA);
    public static Locale locale = Locale.US;
    public static NumberFormat numberFormat = createNumberFormat(locale);

    public static boolean isMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    /** The macOS application bundle the program runs from (".../Nova.app"), or null */
    public static String bundlePath = findBundlePath();

    /** Folder holding "model library" and "plugins" when they are not in the working folder, with a trailing "/" */
    public static String installDir = null;
    public static boolean useInstallDir = false;

    /** Number of open project windows; the program ends when the last one closes */
    public static int windowCount = 0;

    static {
        String home = System.getProperty("nova.home");
        if (home == null) home = findInstallDir();
        if (home != null) {
            installDir = home.endsWith("/") ? home : home + "/";
            useInstallDir = true;
        }
    }

    /** Opens a window with an empty project */
    public Nova() {
        this((File) null);
    }

    /** Opens a window on the project file (an empty project if null) */
    public Nova(File file) {
        show(new NVFrame(file, null, null, properties, false));
    }

    /**
     * Arguments: [project.nva] opens a project window; "-embedded [project.nva]" opens it with the
     * restricted menus of an embedding host; "-applet name [folder]" runs the applet example,
     * loading name.nva from the folder.
     */
    public static void main(final String[] args) {
        if (isMac) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.name", "Nova");
        }
        loadProperties();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (args.length > 0 && args[0].equals("-applet")) {
                    AppletHost.start(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
                    return;
                }
                boolean embedded = args.length > 0 && args[0].equals("-embedded");
                int first = embedded ? 1 : 0;
                String path = args.length > first ? args[first] : null;
                show(new NVFrame(path, null, null, properties, embedded));
            }
        });
    }

    /**
     * Applet example: hosts the applet form of a project window in a plain window, answering the
     * applet parameters "load" (model name without extension) and "directory" (relative to the
     * code base, the working folder).
     */
    public static class AppletHost extends JApplet implements AppletStub {

        private final Map<String, String> parameters = new HashMap<String, String>();

        public static AppletHost start(String load, String directory) {
            AppletHost applet = new AppletHost();
            if (load != null) applet.parameters.put("load", load);
            if (directory != null) applet.parameters.put("directory", directory);
            applet.setStub(applet);
            try {
                new NVFrame(applet, null, null);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad directory parameter: " + directory, e);
            }
            JFrame window = new JFrame("Nova applet" + (load == null ? "" : " - " + load));
            window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            window.getContentPane().add(applet);
            window.setSize(NVFrame.DEFAULT_WIDTH, NVFrame.DEFAULT_HEIGHT);
            window.setLocationRelativeTo(null);
            window.setVisible(true);
            windowCount++;
            return applet;
        }

        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return getCodeBase();
        }

        public URL getCodeBase() {
            try {
                return new File(System.getProperty("user.dir")).toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }

        public String getParameter(String name) {
            return parameters.get(name);
        }

        public AppletContext getAppletContext() {
            return null;
        }

        public void appletResize(int width, int height) {
        }
    }

    /** Shows a new project window and counts it */
    public static void show(NVFrame frame) {
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        if (windowCount > 0) frame.setLocationByPlatform(true);
        else frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        windowCount++;
    }

    /** Reads ~/_Nova.properties into properties and the settings; a missing file is fine */
    public static void loadProperties() {
        File file = new File(System.getProperty("user.home"), NVFrame.PROPERTIES_FILE_NAME);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                System.err.println("Cannot read " + file + ": " + e.getMessage());
            }
        }
        settings.load(properties);
    }

    public static NumberFormat createNumberFormat(Locale loc) {
        NumberFormat f = NumberFormat.getNumberInstance(loc);
        f.setGroupingUsed(false);
        f.setMaximumFractionDigits(12);
        return f;
    }

    /** Folder of the running jar or classes */
    private static File codeDir() {
        try {
            String path = URLDecoder.decode(Nova.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            File f = new File(path);
            return f.isDirectory() ? f : f.getParentFile();
        } catch (Exception e) {
            return null;
        }
    }

    private static String findBundlePath() {
        File dir = codeDir();
        if (dir == null) return null;
        String path = dir.getPath();
        int i = path.indexOf(".app" + File.separator + "Contents");
        return i < 0 ? null : path.substring(0, i + 4);
    }

    /** The jar's folder or its parent, when it holds the model library and the working folder does not */
    private static String findInstallDir() {
        if (new File(NVFrame.MODEL_LIBRARY_NAME).isDirectory() || bundlePath != null) return null;
        File dir = codeDir();
        for (int i = 0; dir != null && i < 2; i++, dir = dir.getParentFile()) {
            if (new File(dir, NVFrame.MODEL_LIBRARY_NAME).isDirectory()) return dir.getAbsolutePath();
        }
        return null;
    }
}
