/*
 * Builds and runs the main window for a project. The constructors read optional preferences and
 * lay out split panes holding the script console, the navigation canvas and the editing canvas.
 * They then discover palette plugins, create the menus and toolbar, start an empty project and
 * optionally load a file. Menu and toolbar actions all reach handleAction, which switches on a
 * SaveMode to project I/O, canvas edits or dialogs. The static fields openFrames, activeSession,
 * appletMode and embedded are shared by every frame; appletMode and embedded together define
 * restricted mode, which trims the menus, omits palettes, skips save prompts and never writes
 * preferences.
 */
package nova.visual;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

import nova.Nova;
import nova.common.DocumentComponent;
import nova.common.FrameView;
import nova.common.component.UndoAction;
import nova.exception.LoadException;
import nova.exception.ProjectException;
import nova.help.HelpSetup;
import nova.help.PrimOpHelp;
import nova.info.InfoDialog;
import nova.io.ProjectIO;
import nova.mac.MacAppSetup;
import nova.mac.MacFileSetup;
import nova.mac.MacLegacySetup;
import nova.mac.MacMenuSetup;
import nova.modelbrowser.ModelBrowserPanel;
import nova.pref.PreferencesDialog;
import nova.script.LocalScript;
import nova.script.NSConsole;
import nova.script.host.Clock;
import nova.util.ClassFinder;
import nova.util.ComponentRegistry;
import nova.visual.doc.Chip;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocComponent;
import nova.visual.doc.Graphic;
import nova.visual.nav.dnd.CanvasTransferHandler;
import nova.visual.util.ChipPanelBase;
import nova.visual.util.CodeChipPanel;
import nova.visual.util.EquationPanel;
import nova.visual.util.PluginInfo;
import nova.visual.util.SimControlPanel;
import nova.visual.util.SimSettings;

/**
 * Frame for windows that display projects
 */
public class NVFrame extends JFrame implements FrameView {

    //----------------------------------------------------------------
    //  CONSTANTS
    //----------------------------------------------------------------

    // Base directory for visual resources
    public static final String resourceDir = "resources/";

    // Default window dimensions
    public static final int DEFAULT_WIDTH = 1300;
    /**
     * Used whenever a constructor receives a null width or height.
     */
    public static final int DEFAULT_HEIGHT = 840;

    // Initial dimensions of scrollable document canvas
    public static final int CANVAS_WIDTH = 3000;
    /**
     * CANVAS_WIDTH also fixes the side of the square image printCanvas renders, and its scale is
     * CANVAS_WIDTH divided by the larger drawing extent.
     */
    public static final int CANVAS_HEIGHT = 3000;

    // Split pane divider locations
    public static final int[] TOP_DIVIDER_LOCATIONS = { 600, 450 };
    /**
     * Both divider arrays are indexed by the ordinal of the current layout style, so each needs an
     * entry for every style ordinal; buildLayout and newProject read them.
     */
    public static final int[] BOTTOM_DIVIDER_LOCATIONS = { 0, 350 };

    // Menu shortcut key mask (command or control)
    public static final int MENU_SHORTCUT_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    // File extensions
    public static final String MODEL_EXTENSION = ".nva";
    public static final String IMAGE_EXTENSION = ".jpg";
    public static final String TEXT_EXTENSION = ".txt";
    /**
     * A project whose name equals this is treated as never saved: RELOAD stops for it, and
     * newMainModel asks for a name instead of reusing it.
     */
    public static final String UNTITLED_NAME = "Untitled";

    // Properties file names
    public static final String PROPERTIES_FILE_NAME = "_Nova.properties";
    public static final String PREFERENCES_FILE_NAME = "_Nova.preferences";

    // Directory containing library of models
    public static final String MODEL_LIBRARY_NAME = "model library";

    // Package paths to look for palette plugins
    public static final String[] PLUGIN_DIRS = { "plugins" };

    // Base class for palette plugins
    public static final Class PLUGIN_BASE_CLASS = DocComponent.class;

    // Running as an applet
    public static boolean appletMode = false;

    // Running embedded in another application
    public static boolean embedded = false;

    // Items of the File menu
    private static final SaveMode[] FILE_MENU_ITEMS= {
            SaveMode.NEW, SaveMode.OPEN, SaveMode.OPENRECENT, SaveMode.RELOAD, SaveMode.MODELBROWSER, SaveMode.LAUNCH, SaveMode.SPACER,
            SaveMode.SAVE, SaveMode.SAVEAS, SaveMode.SPACER, SaveMode.SAVEEQS, SaveMode.SPACER,
            SaveMode.SPACER, SaveMode.IMPORT, SaveMode.EXPORT, SaveMode.SPACER,
            SaveMode.NEW_MODEL, SaveMode.NEW_SUB_MODEL, SaveMode.SPACER, SaveMode.PRINT, SaveMode.SPACER, SaveMode.EXIT, };

    // Types of editing items that can be added to the Edit menu
    private static final SaveMode[] EDIT_MENU_ITEMS= {
            SaveMode.CUT, SaveMode.COPY, SaveMode.PASTE, SaveMode.DELETE, SaveMode.SELECTALL, };

    // Types of drawing components that can be constructed
    private static final SaveMode[] COMPONENT_ITEMS = {
            SaveMode.STOCK, SaveMode.TERM,
            SaveMode.FLOW, SaveMode.COMMAND, SaveMode.DINPUT, SaveMode.DOUTPUT,
            SaveMode.CELLMATRIX, SaveMode.NODENETWORK, SaveMode.AGENTVECTOR, SaveMode.SIMWORLD, SaveMode.NETWORLD,
            SaveMode.TABLE, SaveMode.GRAPH, SaveMode.SLIDER, SaveMode.SPINNER, SaveMode.ARROW, SaveMode.LABEL, };

    // Types of tools that can be selected in the Tools menu
    private static final SaveMode[] TOOLS_MENU_ITEMS = {
            SaveMode.GRID_SNAP, SaveMode.ARROW_SNAP, SaveMode.CONVTOINOUT, SaveMode.PHANTOMIFY, SaveMode.DRI, SaveMode.BINDING, SaveMode.SPACER,
            SaveMode.ARROWON, SaveMode.ARROWHL, SaveMode.ARROWOFF, SaveMode.SPACER, SaveMode.SCRIPT, SaveMode.INFO,
            SaveMode.PREF, SaveMode.ABOUT, };

    // Types of help actions that can be added to the Help menu
    private static final SaveMode[] HELP_MENU_ITEMS = {
            SaveMode.HELPSITE, SaveMode.HELPPRIMOP, };

    //----------------------------------------------------------------
    //  INSTANCE FIELDS
    //----------------------------------------------------------------

    // List of all model frame windows
    static Vector openFrames =  new Vector();

    // Session of the active project
    public static Session activeSession = null;

    /** Directory of the model library */
    private String modelLibraryDir = MODEL_LIBRARY_NAME;

    /** Current directory for loading/saving files */
    private String baseDir = ".";

    // Base URL for loading models in applet mode
    private URL codeBase = null;

    // Menu and menu bar
    private JMenu fileMenu = new JMenu() ;
    private JMenu  editMenu = new JMenu() ;
    private JMenu toolsMenu = new JMenu();
    private JMenu windowMenu = new JMenu();
    private JMenu helpMenu = new JMenu();
    private JMenu localeMenu = new JMenu();
    private JMenu recentMenu = new JMenu();
    /**
     * In application mode buildMenusAndToolbar adds File and Edit first and then adds this whole
     * array; re-adding a component already in a Swing container moves it, so the bar ends as File,
     * Edit, Tools, Window, Help. The applet constructor swaps in Tools and Help only.
     */
    private JMenu[] menus = new JMenu[] { fileMenu, editMenu, toolsMenu, windowMenu, helpMenu };
    private JToolBar toolBar = new JToolBar();
    private JMenuBar menuBar = new JMenuBar();
    private JRadioButtonMenuItem arrowOnItem;
    private JRadioButtonMenuItem arrowOffItem;
    /**
     * The three arrow-mode radio items are captured by addMenuItems so that setArrowMode can
     * change their selection.
     */
    private JRadioButtonMenuItem arrowHighlightItem;

    // Buttons that must repond to dynamic events
    JToggleButton helpToggle;

    // Solver and script console objects
    NSConsole console;

    // Local script window
    private LocalScript localScript;

    // Listener for undoable edits
    private UndoListener undoListener = new UndoListener(this);

    // main content pane;
    private Container contentPane;

    // The Document Manager that handles changing Model view
    public ProjectController docManager;

    // Current user activity mode
    private Mode mode = Mode.NORMAL;

    // Scroll pane and canvas
    private JScrollPane leftScroll;
    private JScrollPane rightScroll;
    private JLabel statusLabel = new JLabel();
    private DocumentCanvas canvas;
    private NavCanvas navCanvas;

    // palettes, plugins and code chips
    private Vector palettes = new Vector();
    private PluginInfo[] plugins;
    /**
     * Starts empty, so the code chips palette opens with no entries.
     */
    private CodeModel[] chips = {};
    private ChipPanelBase currentPalette;
    private CodeChipPanel chipPalette;

    // menu actions whose enabled state changes
    private Vector cutCopyItems = new Vector();
    private MenuAction pasteItem = null;
    private MenuAction convertItem = null;
    private MenuAction phantomItem = null;
    /**
     * These actions are captured while addMenuItems runs; in applet mode the File and Edit menus
     * are not built, so pasteItem and modelBrowserItem stay null there.
     */
    private MenuAction modelBrowserItem = null;
    /**
     * Captured during construction before any mode change; setMode restores it for NORMAL and
     * LOCKED, while INSERT swaps in the crosshair below.
     */
    private Cursor defaultCursor = getCursor();
    private Cursor insertCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    SimControlPanel toolsPanel;

    // arrow mode
    private ArrowMode arrowMode = ArrowMode.ON;

    private ProjectIO projectIO;

    // The List of Recently opened files
    private Vector recentFiles = new Vector();

    private Font toolFont;
    private Cursor helpCursor;

    public JApplet applet;

    /** For handling multi-model documents */
    private Model savedModel = null;
    /**
     * switchProject(true) fills savedModel and savedPath when it jumps from a sub-model to the
     * main model; restoreSavedProject reopens them and clears savedModel.
     */
    private String savedPath = null;
    JSplitPane leftSplit;
    JSplitPane mainSplit;

    /**
     * Written only by the SHOWVAL menu case from its checkbox state.
     */
    private boolean modified;

    /**
     * Set in setupFrame to the folder holding the running code and handed to the console for
     * inline paths.
     */
    public String appDir = "";

    private ButtonGroup arrowGroup;

    /**
     * May be null; setupFrame checks for that before reading, and savePreferences writes through
     * it inside a catch that ignores every exception.
     */
    private Properties preferences;

    /** Find the frame containing the given component */
    public static NVFrame findFrame(Component component) {
        // Walks up the parent chain and returns the first NVFrame, or null when the component is
        // not inside one, as for components placed in an applet's own content pane.
        if (component == null)
            return null;
        if (component instanceof NVFrame)
            return (NVFrame) component;
        return findFrame(component.getParent());
    }

    //----------------------------------------------------------------
    //  Constructors
    //----------------------------------------------------------------

    /** Application mode */
    public  NVFrame(String filePath, Integer width, Integer height, Properties preferences, boolean embedded) {
        // This constructor resolves a relative path against the user.dir system property, both for
        // loading and for the recent-files entry, so the stored path is absolute.
        this.preferences = preferences;
        NVFrame.embedded = embedded;
        setProjectIO(new ProjectIO(this));
        JPanel panel = new JPanel();
        setupFrame(panel, width == null ? DEFAULT_WIDTH : width, height == null ? DEFAULT_HEIGHT : height);
        if (filePath != null) {
            Document proj = getProjectIO().loadFrom(filePath, System.getProperty("user.dir"));
            // A null document means the load failed or was cancelled; the frame stays open with
            // the empty project that setupFrame created.
            if (proj == null) return;
            // Add to recent files list
            File file = new File(filePath).isAbsolute() ? new File(filePath) : new File(System.getProperty("user.dir"), filePath);
            addRecentFile(file.getAbsolutePath());
            baseDir = file.getAbsoluteFile().getParent(); // Update default directory
            // The console keeps its own copy of the base directory, so it is updated each time
            // baseDir changes.
            console.setBaseDir(baseDir);
            // setMode returns at once when the mode is already NORMAL, so this only resets the
            // tools after some other mode was entered.
            setMode(Mode.NORMAL);
            openProject(proj);
        }
    }

    /** Application mode */
    public NVFrame(File file, Integer width, Integer height, Properties preferences, boolean embedded) {
        this.preferences = preferences;
        NVFrame.embedded = embedded;
        setProjectIO(new ProjectIO(this));
        JPanel panel = new JPanel();
        setupFrame(panel, width == null ? DEFAULT_WIDTH : width, height == null ? DEFAULT_HEIGHT : height);
        if (file != null) {
            // Unlike the path constructor, this one takes the file as given and uses its parent
            // directly as the new base directory.
            Document proj = getProjectIO().loadFile(file);
            if (proj == null) return;
            // Add to recent files list
            addRecentFile(file.getAbsolutePath());
            baseDir = file.getParent(); // Update default directory
            console.setBaseDir(baseDir);
            setMode(Mode.NORMAL);
            openProject(proj);
        }
    }

    /** Applet mode */
    public NVFrame(JApplet applet, Integer width, Integer height) throws MalformedURLException {
        this.applet = applet;
        // The flag is static, so setting it puts every frame in this JVM into restricted mode.
        appletMode  = true;
        setProjectIO(new ProjectIO(this));
        // Replaced before setupFrame runs, so only the Tools and Help menus reach the applet's
        // menu bar.
        menus = new JMenu[] { toolsMenu, helpMenu };
        String loadFile = applet.getParameter("load");
        String directory = applet.getParameter("directory");
        if (directory != null) {
            // A trailing slash makes new URL(codeBase, directory) resolve inside the directory
            // instead of replacing its last segment; for example "models" becomes "models/".
            if (directory.charAt(directory.length() - 1) != '/')
                directory += "/";
        }
        URL codeBase = applet.getCodeBase();
        this.codeBase = directory == null ? codeBase : new URL(codeBase, directory);
        setupFrame(applet.getContentPane(), width == null ? DEFAULT_WIDTH : width, height == null ? DEFAULT_HEIGHT : height);
        // The parameter is a name without extension: "demo " is trimmed to "demo" and opened
        // through openProjectPath as "demo.nva"; a blank value loads nothing.
        if (loadFile != null && ((loadFile = loadFile.trim()).length() > 0)) {
            String name = loadFile + MODEL_EXTENSION;
            openProjectPath(name);
            setMode(Mode.NORMAL);
        }
    }

    /**
     * Shared by all constructors, and the order of steps matters: the console must exist before
     * buildLayout, buildLayout creates toolFont, the canvases and docManager before the menus and
     * newProject use them, and loadPlugins must run before buildMenusAndToolbar builds the plugin
     * palette.
     */
    private void setupFrame(Container contentPane, int width, int height) {

        //----------------------------------------------------------------
        //  Initialize
        //----------------------------------------------------------------

        // force frame to have focus
        setFocusable(true);
        addFocusListener(new FocusHandler(this));
        addMouseListener(new MouseHandler(this));
        addKeyListener(new KeyHandler(this));

        // find the directory of the running application
        String appPath;
        try {
            // Decodes the code-source location (for example %20 back to a space) and keeps
            // everything up to and including the last slash, so a jar at /opt/app/nova.jar gives
            // appDir /opt/app/.
            appPath = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            appDir = appPath.substring(0, appPath.lastIndexOf('/') + 1);
            // Inside an application bundle, three more directory levels are stripped: appDir
            // /X/A.app/Contents/Java/ loses Java, Contents and A.app in turn and becomes /X/.
            if (Nova.bundlePath != null) {
                appPath = appDir.substring(0, appDir.lastIndexOf('/'));
                appPath = appPath.substring(0, appPath.lastIndexOf('/'));
                appPath = appPath.substring(0, appPath.lastIndexOf('/'));
                appDir = appPath.substring(0, appPath.lastIndexOf('/') + 1);
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Read stored directory and recent files
        if(!embedded) {
            String userDir = null;
            String recentList = null;
            if(preferences != null) {
                userDir = preferences.getProperty("user.dir");
                recentList = preferences.getProperty("Recent Files");
                // Settings are loaded only when a preferences object exists; otherwise
                // Nova.settings keeps whatever values it already holds.
                Nova.settings.load(preferences);
            }
            if(recentList != null) parseRecentFiles(recentList);
            // Falls back to the process working directory when no directory was stored.
            baseDir = userDir != null ? userDir : System.getProperty("user.dir");
        }

        this.contentPane = contentPane;
        // The console is created before buildLayout, which takes the tools panel and console
        // panels from it.
        console = new NSConsole(this);
        console.setFrame(this);

        // the console needs these for inline paths
        console.setAppDir(appDir);
        console.setBaseDir(baseDir);

        // background color
        contentPane.setBackground(Color.white);
        // In applet mode contentPane is the applet's own pane, so its existing children are
        // cleared as well.
        contentPane.removeAll();

        // Build layout, load plugins, make menus and palettes, start a new project
        buildLayout();
        loadPlugins();
        buildMenusAndToolbar();
        newProject();

        // Update the list of open windows
        openFrames.add(this);
        // The Window menu is built here only while windowCount is zero; frames opened later get
        // theirs through the refreshWindowMenu loops that follow new Nova() in handleAction and
        // openFiles.
        if(!appletMode)
        if(Nova.windowCount == 0)
            refreshWindowMenu();

        // Must follow buildMenusAndToolbar and newProject: the undo and redo actions come from
        // docManager and are inserted at Edit positions 0 and 1.
        addUndoItems();

        // add content to the frame
        if(!appletMode) getContentPane().add(contentPane, BorderLayout.CENTER);
        // Makes sure processWindowEvent receives this frame's window events, so WINDOW_CLOSING can
        // run the save prompt.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Inserted after the undo items, so the separator at index 2 divides undo and redo from
        // the cut and copy items.
        editMenu.insertSeparator(2);

        // Support for various OS X features -> exclude if in applet mode
        if(!appletMode)
        if(Nova.isMac) {
            // The newer platform hooks are tried first; a NoClassDefFoundError makes the legacy
            // setup run instead, and any failure there is ignored so startup continues without Mac
            // integration.
            try {
                MacAppSetup.install(this);
                MacMenuSetup.install(this);
                MacFileSetup.install(this);
            } catch (NoClassDefFoundError e) {
                try {
                    MacLegacySetup.install(this);
                } catch (Throwable e2) {}
            }
        }

        HelpSetup.init();

        // locate the model library
        if(Nova.useInstallDir) {
            // installDir is joined with no separator added, so it must end in one for the library
            // path to resolve.
            modelLibraryDir = Nova.installDir + modelLibraryDir;
        } else if(Nova.bundlePath != null) {
            modelLibraryDir = Nova.bundlePath + "/../" + modelLibraryDir;
        }

        File file = new File(modelLibraryDir);
        // In applet mode modelBrowserItem is never created because the File menu is not built,
        // which is why the check is skipped there.
        if(!appletMode) if(file == null || !file.exists()) {
            modelBrowserItem.setEnabled(false);
        }

        // Setup frame with appropriate size
        setMinimumSize(new Dimension(10, 10));
        // The minimum size of 10 by 10 lets the window shrink freely, while the preferred and
        // actual size start at the requested dimensions.
        setPreferredSize(new Dimension(width, height));
        setSize(width, height);
    }

    /**
     * Gathers DocComponent subclasses from each plugin directory, first from a class directory and
     * otherwise from Plugins.jar and Plugins0.jar to Plugins8.jar, then wraps each class in a
     * PluginInfo with its short name, optional icon and description.
     */
    private void loadPlugins() {
        ArrayList plugs = new ArrayList();
        for (String path : PLUGIN_DIRS) {
            // Load all classes having PLUGIN_BASE_CLASS as a superclass
            String pluginDir = path.replace('.', '/');
            // The base path depends on how Nova was started: install directory plus plugin dir,
            // the bundle's Contents/Java/ folder, or the plugin dir relative to the working
            // directory.
            String basePath = Nova.useInstallDir ? Nova.installDir + pluginDir : Nova.bundlePath != null ? Nova.bundlePath + "/Contents/Java/" : pluginDir;
            // Try the base path, and if that doesn't work, search for jars
            ArrayList classNames = new ArrayList();
            try {
                // Only a NullPointerException from this attempt switches to the jar search below;
                // any other exception propagates out of loadPlugins.
                classNames = ClassFinder.listClasses(getClass().getClassLoader(), basePath, "class", isRestricted());
                // Adds the parent of the plugin folder to the shared loader so that classes named
                // plugins.X can be found; for example, base path /opt/plugins adds /opt/.
                ClassFinder.LOADER.add(new File(basePath.substring(0, basePath.length() - pluginDir.length())));
                collectPluginClasses(classNames, plugs, pluginDir);
            } catch (NullPointerException e) {
                // The jar location comes from the plugins.home applet parameter or system
                // property, and otherwise from the same install, bundle or working-directory
                // choice as above.
                String defaultPath = appletMode ? applet.getParameter("plugins.home") : System.getProperty("plugins.home");
                if (defaultPath == null)
                    defaultPath = Nova.useInstallDir ? Nova.installDir : Nova.bundlePath != null ? Nova.bundlePath + "/Contents/Java/" : "./";

                try {
                    classNames = ClassFinder.listJarClasses(defaultPath + "Plugins.jar", pluginDir, "class");
                    collectPluginClasses(classNames, plugs, pluginDir);
                } catch (Exception e1) {}

                // Numbered jars Plugins0.jar to Plugins8.jar are each tried in turn, and a missing
                // or unreadable one is skipped silently.
                for (int i = 0; i < 9; i++) {
                    try {
                        classNames = ClassFinder.listJarClasses(defaultPath + "Plugins" + i + ".jar", pluginDir, "class");
                        collectPluginClasses(classNames, plugs, pluginDir);
                    } catch (Exception e1) {}
                }
            }
        }
        // The array is sized from the collected list, so the loop below fills every slot in order.
        plugins = new PluginInfo[plugs.size()];
        int index = 0;
        for (Object pluginClass : plugs) {
            Class plugin = (Class) pluginClass;
            ImageIcon icon = null;
            String description = null;
            try {
                // icon is read as a static String field through reflection; a missing field, a
                // non-static field or a missing resource leaves the icon null.
                Field iconField = plugin.getDeclaredField("icon");
                String imageName = iconField != null ? (String) iconField.get(null) : null;
                if (imageName != null)
                    icon = new ImageIcon(plugin.getResource(resourceDir + imageName));
            } catch (Exception e) {/* Skip */}


            try {
                Field infoField = plugin.getDeclaredField("info");
                // The description is read the same way from a static info field and stays null
                // when it is absent.
                description = (String) infoField.get(null);
            } catch (Exception e) {/* Skip */}

            String pluginName = plugin.getName();
            // Keeps only the simple class name, so plugins.Foo becomes Foo.
            int p = pluginName.lastIndexOf(".");
            if (p >= 0) pluginName = pluginName.substring(p + 1);
            plugins[index++] = new PluginInfo(pluginName, icon, description, plugin, SaveMode.PLUGIN);
        }
    }

    private void collectPluginClasses(ArrayList classNames, ArrayList plugs, String pluginDir) {
        for (Object className : classNames) {
            String cls = (String) className;
            // Drops the file extension, so Foo.class becomes Foo and is then loaded as
            // pluginDir.Foo.
            String onlyClass = cls.substring(0, cls.lastIndexOf("."));
            try {
                // Passing true runs each class's static initializer, and the class comes from the
                // shared ClassFinder loader extended in loadPlugins.
                Class plugin = Class.forName(pluginDir + "." + onlyClass, true, ClassFinder.LOADER);
                // isAssignableFrom accepts DocComponent itself as well as its subclasses; classes
                // that fail to load are dropped without a message.
                if (plugin != null && PLUGIN_BASE_CLASS.isAssignableFrom(plugin))
                    plugs.add(plugin);
            } catch (ClassNotFoundException ex) {
                // Ignore
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to construct menus and load desired menu items
     */
    // Set up menu items for drawing, defaults and about
    private void buildMenusAndToolbar() {

        // toolbar -> floatable
        toolBar.setFloatable(false);

        // set menus with text
        fileMenu.setText("File");
        editMenu.setText("Edit");
        toolsMenu.setText("Tools");
        windowMenu.setText("Window");
        recentMenu.setText("Recent Files");
        localeMenu.setText("Select Locale");
        helpMenu.setText("Help");

        // add menu items from arrays to various menus
        if(!appletMode) {
            addMenuItems(FILE_MENU_ITEMS, fileMenu);
            toolBar.addSeparator();
            addMenuItems(EDIT_MENU_ITEMS, editMenu);
            toolBar.addSeparator();
            menuBar.add(fileMenu);
            menuBar.add(editMenu);
        }
        addMenuItems(TOOLS_MENU_ITEMS, toolsMenu);
        addMenuItems(HELP_MENU_ITEMS, helpMenu);

        for (JMenu menu : menus) menuBar.add(menu);
        setJMenuBar(menuBar);

        // Palettes are created only when unrestricted, so in applet or embedded mode palettes
        // stays empty and currentPalette and chipPalette stay null.
        if(!isRestricted()) {

            // createPalette returns the palette panel at index 0 and its toolbar toggle button at
            // index 1.
            Object[] glist = ChipPanelBase.createPalette(this, COMPONENT_ITEMS, "Components", Character.valueOf('c'));
            currentPalette = (ChipPanelBase) glist[0];
            palettes.add(currentPalette);

            JToggleButton gb = (JToggleButton) glist[1];
            gb.setEnabled(!isRestricted());
            toolBar.add(gb); // Add components button

            Object[] plist = ChipPanelBase.createPalette(this, plugins, "Plugins", Character.valueOf('p'));
            currentPalette = (ChipPanelBase) plist[0];
            palettes.add(currentPalette);
            // currentPalette is reset to null after each of the last two palettes, so setup leaves
            // no palette selected until setCurrentPalette is called.
            currentPalette = null;

            JToggleButton pb = (JToggleButton) plist[1];
            pb.setEnabled(!isRestricted());
            toolBar.add(pb); // Add plugin button

            Object[] clist = ChipPanelBase.createPalette(this, chips, "Code Chips", Character.valueOf('o'));
            currentPalette = (ChipPanelBase) clist[0];
            // The code chips palette is kept separately because getSelectedChip and getChips read
            // it directly.
            chipPalette = (CodeChipPanel) currentPalette;
            palettes.add(currentPalette);
            currentPalette = null;

            JToggleButton cb = (JToggleButton) clist[1];
            cb.setEnabled(!isRestricted());
            toolBar.add(cb); // Add code chips button

        }
        // The toolbar is added to the North slot now and again at the end; re-adding the same
        // component moves it, so the frame holds one toolbar.
        contentPane.add(toolBar, BorderLayout.NORTH);

        // The help toggle is bound to the HELP mode action; setMode keeps its selected state in
        // step with the current mode.
        MenuAction action = new MenuAction(this, SaveMode.HELP, null);
        helpToggle = new JToggleButton(action);
        helpToggle.setSelectedIcon(new ImageIcon(getClass().getResource(resourceDir + "qmark.gif")));
        helpToggle.setHideActionText(true);
        toolBar.add(helpToggle);

        // set cursor for the help icon
        BufferedImage buffImage = null;
        try {
            buffImage = ImageIO.read(getClass().getResource(resourceDir + "help.gif"));

        } catch (IOException e) {}
        // The cursor's hotspot is the top-left corner of the help image.
        helpCursor = Toolkit.getDefaultToolkit().createCustomCursor(buffImage, new Point(0, 0), "helpCursor");

        // finally set the menu
        if(appletMode) applet.setJMenuBar(menuBar); else setJMenuBar(menuBar);

        toolBar.addSeparator();
        // The console's actions are added directly, so their enabled state and icons follow the
        // console.
        toolBar.add(console.captureAction);
        toolBar.add(console.loadAction);
        toolBar.addSeparator();
        toolBar.add(console.execAction);
        toolBar.addSeparator();
        toolBar.add(console.initAction);
        JButton runButton = new JButton(console.runAction);
        // A fixed 38 by 18 size stops the run button from stretching inside the toolbar's layout.
        runButton.setPreferredSize(new Dimension(38, 18));
        runButton.setMaximumSize(new Dimension(38, 18));
        runButton.setMinimumSize(new Dimension(38, 18));
        toolBar.add(runButton);
        toolBar.add(console.stepAction);
        toolBar.addSeparator();

        // This combo box shares the console's model, so both show the same selection.
        JComboBox statsCombo = new JComboBox(console.statsComboBox.getModel());
        statsCombo.setMaximumSize(new Dimension(200, 50));
        statsCombo.setFont(toolFont);
        toolBar.add(statsCombo);
        toolBar.add(console.secondAutoModeToggle);
        toolBar.add(console.interactModeToggle);

        JCheckBox captureCheckbox = new JCheckBox();
        // The checkbox shares the console's button model, so toggling either one changes both.
        captureCheckbox.setModel(console.topLevelCaptureCheckBox.getModel());
        JLabel captureLabel = new JLabel("Top Level Capture");
        captureLabel.setFont(toolFont);
        toolBar.add(captureCheckbox);
        toolBar.add(captureLabel);
        // Horizontal glue pushes everything after it to the far right of the toolbar.
        toolBar.add(Box.createHorizontalGlue());

        contentPane.add(toolBar, BorderLayout.NORTH);

        // set some initial menu states
        setEditEnabled(false);
        setConvertEnabled(false);
        setPhantomEnabled(false);

    }

    private void buildLayout() {

        // Tools Bar
        toolsPanel = new SimControlPanel(console, this);
        // toolFont is taken here and later used for toolbar labels, which is one reason
        // buildLayout runs before buildMenusAndToolbar.
        toolFont = toolsPanel.smallFont;

        // Local Script
        localScript = new LocalScript();
        JPanel localscr = localScript.getMain();

        // scroll panes to console frame and console panels
        JScrollPane navScroll = new JScrollPane();
        // The console panel shares the left column with the local script above it and the
        // navigation scroll pane below it.
        JPanel frameConsolePanel = console.getFrameConsole().consolePanel;

        // Build console and main area with divider
        localscr.setMinimumSize(new Dimension(0,50));
        navScroll.setMinimumSize(new Dimension(0,50));
        JSplitPane interactive = new JSplitPane(JSplitPane.VERTICAL_SPLIT, localscr, frameConsolePanel);
        // Divider positions are in pixels from the top: 400 for the script and console, then 500
        // for that pair above the navigation scroll.
        interactive.setDividerLocation(400);
        JSplitPane combinedConsoleLS = new JSplitPane(JSplitPane.VERTICAL_SPLIT, interactive, navScroll);
        combinedConsoleLS.setDividerLocation(500);

        // scroll panes for node editor
        leftScroll = new JScrollPane();
        rightScroll = new JScrollPane();
        // The 800 pixel minimum height keeps the console column and the editing scroll pane tall
        // when the window is resized.
        combinedConsoleLS.setMinimumSize(new Dimension(0, 800));
        leftScroll.setMinimumSize(new Dimension(0, 800));

        // scroll panels
        JPanel consolePanel = new JPanel();
        consolePanel.setLayout(new BorderLayout());
        consolePanel.add(combinedConsoleLS, BorderLayout.CENTER);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout());

        JPanel consolePane = new JPanel();
        consolePane.setLayout(new BorderLayout());
        consolePane.add(toolsPanel, BorderLayout.WEST);

        // divide using JSplitPane
        leftSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScroll, rightScroll);
        // The listener reacts to property changes of leftSplit, including divider moves.
        leftSplit.addPropertyChangeListener(new LeftSplitListener(this));
        // The starting divider positions come from the layout style, using its ordinal as an index
        // into the constant arrays.
        leftSplit.setDividerLocation(TOP_DIVIDER_LOCATIONS[Nova.settings.layoutStyle.ordinal()]);
        leftPanel.add(consolePane, BorderLayout.NORTH);
        leftPanel.add(leftSplit, BorderLayout.CENTER);

        // mainSplit puts the console column on the left and the tools panel with the canvas split
        // on the right.
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, consolePanel, leftPanel);
        mainSplit.addPropertyChangeListener(new MainSplitListener(this));
        leftSplit.setOneTouchExpandable(true);
        mainSplit.setOneTouchExpandable(true);
        mainSplit.setDividerLocation(BOTTOM_DIVIDER_LOCATIONS[Nova.settings.layoutStyle.ordinal()]);

        // status bar
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        statusPanel.add(statusLabel);

        // Set up content pane
        contentPane.setLayout(new BorderLayout());
        contentPane.add(statusPanel, BorderLayout.SOUTH);
        contentPane.add(mainSplit, BorderLayout.CENTER);
        // A fixed preferred height of 16 keeps the status bar visible while the label is empty.
        statusLabel.setPreferredSize(new Dimension(10,16));

        // The editing canvas goes into leftScroll and the navigation canvas into rightScroll; the
        // ProjectController is created next and receives navScroll and leftScroll.
        wireCanvases(leftScroll, rightScroll);
        docManager = new ProjectController(this, navScroll, leftScroll);

    }

    private void refreshWindowMenu() {
        // The menu is rebuilt from scratch: two fixed commands, a separator, then one item per
        // frame in openFrames in opening order.
        windowMenu.removeAll();
        // Cycling windows uses the back-quote key with the platform's menu shortcut modifier.
        WindowMenuItem cycle = new WindowMenuItem(this, "Cycle Through Windows", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, MENU_SHORTCUT_MASK));
        windowMenu.add(cycle);
        WindowMenuItem allFront = new WindowMenuItem(this, "Bring All to Front");
        windowMenu.add(allFront);
        windowMenu.addSeparator();
        for (Object o : openFrames) {
            NVFrame frame = (NVFrame) o;
            WindowMenuItem item = new WindowMenuItem(this, frame);
            windowMenu.add(item);
        }
    }

    /**
     * Fill in menu from given array of action classes
     */
    private void addMenuItems(SaveMode[] menuList, JMenu menu) {
        MenuAction action;
        // A new group is created on every call, so each menu's radio items form their own group.
        arrowGroup = new ButtonGroup();

        for (SaveMode item : menuList) {
            if (item == SaveMode.SPACER) menu.addSeparator();
            else if (item == SaveMode.OPENRECENT) {
                action = new MenuAction(this, item, item.info);
                recentMenu.setAction(action);
                menu.add(recentMenu);
                for (Object file : recentFiles) {
                    String filePath = (String) file;
                    JMenuItem fileItem = new JMenuItem();
                    fileItem.setAction(new MenuAction(this, item, item.info, fileItem));
                    fileItem.setText(shortenPath(filePath));
                    recentMenu.add(fileItem);
                }
                // With no stored paths the submenu stays disabled until addRecentFile enables it.
                if (recentFiles.size() == 0) recentMenu.setEnabled(false);
            } else if (item == SaveMode.SETLOCALE) {
                // The locale submenu lists Nova.locales with the US locale preselected and marked
                // "(Default)"; handleAction maps the clicked position back into Nova.locales.
                action = new MenuAction(this, item, item.info);
                localeMenu.setAction(action);
                menu.add(localeMenu);
                for (Object o : Nova.locales) {
                    Locale loc = (Locale) o;
                    JRadioButtonMenuItem localeItem = new JRadioButtonMenuItem();
                    localeItem.setAction(new MenuAction(this, item, item.info, localeItem));
                    // print locale
                    String locs = loc.getDisplayName();
                    if (loc.equals(Locale.US)) {
                        localeItem.setSelected(true);
                        locs += " (Default)";
                    }
                    localeItem.setText(locs);
                    localeMenu.add(localeItem);
                }
            }
            else {
                if (!appletMode && (item == SaveMode.ABOUT || item == SaveMode.PREF) && Nova.isMac) continue; // Skip on Mac outside applet mode
                // A separator is placed before Preferences to set it apart from the items above
                // it.
                if (item == SaveMode.PREF)
                    menu.addSeparator();
                MenuAction menuItem = null;

                if (!item.checkbox && !item.radio) {
                    action = new MenuAction(this, item, item.info);
                    // Every SaveMode declared from CUT to DELETE in the enum's order is gathered
                    // so that setEditEnabled can switch them together.
                    if (EnumSet.range(SaveMode.CUT, SaveMode.DELETE).contains(item))
                        cutCopyItems.add(action);
                    if (item == SaveMode.PASTE) pasteItem = action;
                    if (item == SaveMode.CONVTOINOUT) convertItem = action;
                    if (item == SaveMode.PHANTOMIFY) phantomItem = action;
                    if (item == SaveMode.MODELBROWSER) modelBrowserItem = action;
                    // Restricted frames disable every item except modes flagged
                    // allowedWhenRestricted.
                    action.setEnabled(!isRestricted() || item.allowedWhenRestricted);
                    menu.add(action);
                } else if (item.radio) {
                    // Radio items join this call's group; ARROWON starts selected, which matches
                    // the initial ArrowMode.ON.
                    JRadioButtonMenuItem button = new JRadioButtonMenuItem();
                    arrowGroup.add(button);
                    action = new MenuAction(this, item, item.info, button);
                    button.setAction(action);
                    action.setEnabled(!isRestricted() || item.allowedWhenRestricted);
                    menu.add(button);
                    if (item.equals(SaveMode.ARROWON)) {
                        arrowOnItem = button;
                        button.setSelected(true);
                    }
                    else if (item.equals(SaveMode.ARROWOFF)) {
                        arrowOffItem = button;
                    }
                    else if (item.equals(SaveMode.ARROWHL)) {
                        arrowHighlightItem = button;
                    }

                } else {
                    JCheckBoxMenuItem checkbox = new JCheckBoxMenuItem();
                    action = new MenuAction(this, item, item.info, checkbox);
                    action.setEnabled(!isRestricted() || item.allowedWhenRestricted);
                    checkbox.setAction(action);
                    menu.add(checkbox);
                }
                // Only modes flagged onToolbar also get a toolbar button; it shares the menu's
                // action, so enabling or disabling the action updates both.
                if (item.onToolbar)
                    toolBar.add(action);
            }
        }
    }

    /**
     * Update list of open windows and close Visual Modeler app if last window.
     */
    private void shutdown(boolean forceShutdown) {
        // Preferences are written before the frame leaves openFrames; in applet mode the JVM then
        // exits at once.
        savePreferences();
        // Update the list of open windows
        openFrames.remove(this);
        if (appletMode)
            System.exit(0);

        for (Object openFrame : openFrames) {
            NVFrame frame = (NVFrame) openFrame;
            frame.refreshWindowMenu();
        }
        // A forced shutdown (Exit) ends the JVM without touching the count; otherwise windowCount
        // is decremented first, so closing one of two windows leaves 1 and continues, while
        // closing the last reaches 0 and exits.
        if (forceShutdown || --Nova.windowCount == 0) System.exit(0);
    }

    /**
     * Set up map of scrollable canvases, and activate canvas
     */
    private void wireCanvases(JScrollPane scroll, JScrollPane nav) {
        // Create edit canvas, embed in scroller
        canvas = new DocumentCanvas(this);
        // The 3000 by 3000 preferred size gives the scroll panes a large area to scroll over from
        // the start.
        canvas.setPreferredSize(new Dimension(CANVAS_WIDTH, CANVAS_HEIGHT));

        // Create nav canvas, embed in scroller
        navCanvas = new NavCanvas(this);
        navCanvas.setPreferredSize(new Dimension(CANVAS_WIDTH, CANVAS_HEIGHT));

        // Wire up canvases, mouse behavior components to scrollers
        scroll.setViewportView(canvas);
        canvas.setScrollPane(scroll);
        nav.setViewportView(navCanvas);
        // The transfer handler lets items be dropped onto the editing canvas.
        canvas.setTransferHandler(new CanvasTransferHandler());
        canvas.setNavCanvas(navCanvas);
        // Each canvas holds a reference to the other, so changes in one can be mirrored in the
        // other.
        navCanvas.setCanvas(canvas);
        scroll.validate();

    }

    @Override
    protected void processWindowEvent(WindowEvent we) {
        // Closing is stopped by returning without calling super when the user cancels or the save
        // check throws, so the frame's default close handling never sees the event.
        if (we.getID() == WindowEvent.WINDOW_CLOSING) {
            try {
                if (checkSaveBeforeClose() == SaveChoice.CANCEL)
                    return;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
                return;
            }
            // super runs first so the default close behaviour applies, then shutdown saves
            // preferences, rebuilds other frames' Window menus and may exit.
            super.processWindowEvent(we);
            shutdown(false);
        } else {
            super.processWindowEvent(we);
        }
    }

    //----------------------------------------------------------------
    //  Accessor methods
    //----------------------------------------------------------------

    /**
     * Sets the enabled state of menu items and buttons that require selection
     */
    public void setEditEnabled(boolean enabled) {
        // In applet mode the Edit actions were never built and pasteItem is null, so the method
        // returns before touching them.
        if(appletMode) return;
        for (Object cutCopyItem : cutCopyItems) {
            MenuAction item = (MenuAction) cutCopyItem;
            item.setEnabled(enabled);
        }

        // Paste ignores the argument and is enabled only while a session is active.
        pasteItem.setEnabled(activeSession != null);
    }

    /**
     * Sets convert item state
     */
    public void setConvertEnabled(boolean enabled) {
        // In applet mode the convert action is forced off whatever the caller asks for.
        if(appletMode) {
            convertItem.setEnabled(false);
            return;
        }
        convertItem.setEnabled(enabled);
    }

    /**
     * Sets phantom item state
     */
    public void setPhantomEnabled(boolean enabled) {
        // In applet mode the phantom action is likewise forced off whatever the caller asks for.
        if(appletMode) {
            phantomItem.setEnabled(false);
            return;
        }
        phantomItem.setEnabled(enabled);
    }

    /**
     * User interface for selecting arrow viewing mode.  Designed to behave
     * consistently no matter how the mode changes
     */
    public void setArrowMode(ArrowMode mode) {
        // The mode is recorded and passed to the active project before the menu selection is
        // updated.
        arrowMode = mode;
        getActiveProject().setArrowMode(mode);

        // Each branch first selects a different item and then the target, so the group's selection
        // changes twice and the target ends selected whatever was selected before.
        if (mode == ArrowMode.ON) {
            arrowGroup.setSelected(arrowOffItem.getModel(), true);
            arrowGroup.setSelected(arrowOnItem.getModel(), true);
        } else if (mode == ArrowMode.OFF) {
            arrowGroup.setSelected(arrowHighlightItem.getModel(), true);
            arrowGroup.setSelected(arrowOffItem.getModel(), true);
        } else if (mode == ArrowMode.HILITE) {
            arrowGroup.setSelected(arrowOnItem.getModel(), true);
            arrowGroup.setSelected(arrowHighlightItem.getModel(), true);
        }

        // Ensure that arrows are drawn
        repaint();
    }

    /**
     * Behaves like a radio group: only the item equal to menuItem ends selected and all others are
     * cleared. The menu must hold no separators, since getItem returns null for them.
     */
    private void selectMenuItem(JMenu menu, JMenuItem menuItem) {
        for (int j = 0; j < menu.getItemCount(); j++) {
            JMenuItem item = menu.getItem(j);
            if (item.equals(menuItem))
                item.setSelected(true);
            else
                item.setSelected(false);
        }
    }

    /**
     * Undo/Redo Edit actions
     */
    public void undoEdit()  {
        // Undo and redo are delegated to the document manager, which owns the undo history.
        getDocManager().undo();
    }

    public void redoEdit() {
        getDocManager().redo();
    }

    /**
     * Handle all menu actions
     */
    void handleAction(SaveMode mode, JMenuItem item) {

        // num is reused by the recent-file, locale and reload branches.
        int num;
        // Process appropriate menu item
        try {
            // Each case returns on its own; any exception thrown in a case reaches the catch at
            // the end and is shown in an error dialog.
            switch (mode) {
            case NEW:
                // A new project asks to save first, clears the console's project state and then
                // replaces the current project.
                if (checkSaveBeforeClose() == SaveChoice.CANCEL) return;
                getConsole().cleanProject();
                newProject();
                setMode(Mode.NORMAL);
                return;
            case OPEN:
                // The file is chosen before the save prompt, so cancelling the chooser leaves the
                // current project untouched.
                File file = ProjectIO.chooseProjectFile(this);
                if (file == null) return; // Return if user cancels dialog
                SaveChoice choice = checkSaveBeforeClose();

                if (choice == SaveChoice.CANCEL)
                    return;
                getConsole().cleanProject();
                // baseDir is switched to the chosen file's folder before loading and restored when
                // loadFile returns null.
                String oldBaseDir = baseDir;
                baseDir = file.getParent();

                Document proj = getProjectIO().loadFile(file);
                if (proj == null) {
                    baseDir = oldBaseDir;
                    return; // baseDir set on Canceled load
                }
                // Saving preferences here stores the new base directory before the recent list
                // changes.
                savePreferences();
                console.setBaseDir(baseDir);
                // Add to recent files list
                addRecentFile(file.getAbsolutePath());

                setMode(Mode.NORMAL);

                // Unlike the other load paths, OPEN passes the save choice on to loadProject and
                // from there to the console.
                loadProject(proj, choice);
                return;
            case OPENRECENT:
                // A submenu position equals the index into recentFiles, because addRecentFile
                // rebuilds the submenu in list order; -1 means the item was not found and nothing
                // happens.
                num = indexOfMenuItem(recentMenu, item);
                if (num != -1) {
                    file = new File((String) recentFiles.get(num));
                    if (checkSaveBeforeClose() == SaveChoice.CANCEL) return;
                    getConsole().cleanProject();
                    oldBaseDir = baseDir;
                    baseDir = file.getParent();
                    proj = getProjectIO().loadFile(file);
                    if (proj == null) {
                        baseDir = oldBaseDir;
                        return; // baseDir set on Canceled load
                    }
                    savePreferences();
                    console.setBaseDir(baseDir);
                    // Add to recent files list
                    addRecentFile(file.getAbsolutePath());

                    setMode(Mode.NORMAL);

                    openProject(proj);
                    savePreferences();
                }
                return;
            case SETLOCALE:
                // The clicked item becomes the only selected locale, and the number format is
                // rebuilt for the chosen locale.
                selectMenuItem(localeMenu, item);
                num = indexOfMenuItem(localeMenu, item);
                if(num != -1) {
                    Nova.locale = (Locale)Nova.locales.get(num);
                    Nova.numberFormat = NumberFormat.getNumberInstance(Nova.locale);
                }
                return;
            case MODELBROWSER:
                // Asked before the library opens, as its previews mark the open project changed.
                if (checkSaveBeforeClose() == SaveChoice.CANCEL) return;
                // A null file covers both a cancelled dialog and Load pressed with no model
                // selected.
                file = chooseModelFromLibrary();
                if (file == null) return; // Return if user cancels dialog

                getConsole().cleanProject();
                oldBaseDir = baseDir;
                baseDir = file.getParent();
                proj = getProjectIO().loadFile(file);

                if (proj == null) {
                    baseDir = oldBaseDir;
                    return; // baseDir set on Canceled load
                }
                savePreferences();
                console.setBaseDir(baseDir);
                // Add to recent files list
                addRecentFile(file.getAbsolutePath());

                setMode(Mode.NORMAL);

                openProject(proj);

                return;
            case LAUNCH:
                // Creates another application window; every frame, the new one included, then
                // rebuilds its Window menu to list it.
                new Nova();
                for (Object openFrame : openFrames) {
                    NVFrame frame = (NVFrame) openFrame;
                    frame.refreshWindowMenu();
                }
                return;
            case SAVE:
            case SAVEAS:
                // Interactive console state is cleared before the save dialog appears.
                getConsole().clearInteractive();
                file = getProjectIO().chooseSaveFile(getActiveProject(), mode);
                if (file == null) return;
                // saveAs returns the saved project name, or null when nothing was written, in
                // which case the title and recent list stay unchanged.
                String name = getProjectIO().saveAs(file);
                if (name == null) return;
                getActiveProject().setName(name);
                updateTitle();
                addRecentFile(file.getAbsolutePath());

                // The project is marked saved, then a "saved" property change from false to true
                // tells the console's listeners.
                getActiveProject().markSaved();
                getConsole().getInterProp().firePropertyChange(new PropertyChangeEvent(this, "saved", false, true));
                return;
            case SAVEEQS:
                getConsole().clearInteractive();
                file = getProjectIO().chooseSaveFile(getActiveProject(), mode);
                if (file == null) return;
                // Equations are exported as text to the chosen file; the project's saved state is
                // not changed.
                getProjectIO().writeText(file, EquationPanel.exportEquations(getActiveProject()));
                return;
            case RELOAD:
                // Reload re-reads the project's own file, so an untitled project stops here after
                // the confirmation because it has no file.
                if (getActiveProject().isChanged()) {
                    num = JOptionPane.showConfirmDialog(
                            this, "Project has changed since last save\nReally reload?", "Confirm Reload", JOptionPane.OK_CANCEL_OPTION);

                    if (num != JOptionPane.OK_OPTION) {
                        JOptionPane.showMessageDialog(this, "Reload Cancelled");
                        return;
                    }
                }
                if (getActiveProject().getName().equals(UNTITLED_NAME)) return;
                File f = getActiveProject().getFile();
                Document document = getProjectIO().loadFile(f);
                if (document == null) return;
                setMode(Mode.NORMAL);
                openProject(document);
                return;
            case IMPORT:
                // Import merges another project into the current one through importProject instead
                // of replacing it, and it does not ask to save first.
                file = ProjectIO.chooseProjectFile(this);
                if (file == null) return; // Return if user cancels dialog
                getConsole().cleanProject();
                document = getProjectIO().loadFile(file);
                if (document == null) return;
                setMode(Mode.NORMAL);
                importProject(document);
                return;
            case EXPORT:
                // Wraps the active model in a new Document that shares the project's registry,
                // then writes it through exportProject.
                exportProject(new Document(getActiveDocument(), docManager.getProject().getRegistry(), this));
                return;
            case NEW_MODEL:
                // The current main model name is passed, so newMainModel prompts only when that
                // name is the untitled one.
                newMainModel(getMainModel().getDisplayName());
                return;
            case NEW_SUB_MODEL:
                newSubModel();
                return;
            case PRINT:
                printCanvas();
                return;
            case EXIT:
                // A copy of openFrames is iterated, so changes to the shared list during the
                // prompts do not disturb the loop; a Cancel in any frame stops the exit.
                for (Object openFrame : new Vector(openFrames))
                    if (((NVFrame) openFrame).checkSaveBeforeClose() == SaveChoice.CANCEL)
                        return;
                shutdown(true); // Close all windows
                return;
            case CUT:
                // Each edit stops the running simulation first; cut deletes the selection only
                // when copySelection reports success.
                stopSimulation();
                if (canvas.copySelection(mode)) canvas.deleteSelection();
                return;
            case COPY:
                stopSimulation();
                canvas.copySelection(mode);
                return;
            case PASTE:
                stopSimulation();
                canvas.paste();
                return;
            case DELETE:
                stopSimulation();
                canvas.deleteSelection();
                return;
            case SELECTALL:
                stopSimulation();
                canvas.selectAll();
                return;
            case GRID_SNAP:
                // The snap options flip state on the canvas; their menu checkboxes show the
                // current setting.
                canvas.toggleGridSnap();
                return;
            case ARROW_SNAP:
                canvas.toggleArrowSnap();
                return;
            case CONVTOINOUT:
                canvas.convertToInOut();
                return;
            case PHANTOMIFY:
                canvas.phantomify();
                return;
            case DRI:
                // Opens the dialog that edits the main model's data recording interval.
                promptRecordingInterval();
                return;
            case BINDING:
                EquationPanel.showEditor(this, getActiveDocument());
                return;
            case SHOWVAL:
                // Stores the checkbox state in modified and repaints the canvas.
                setModified(item.isSelected());
                canvas.repaint();
                return;
            case ARROWON:
                setArrowMode(ArrowMode.ON); // state change handled there
                return;
            case ARROWHL:
                setArrowMode(ArrowMode.HILITE);
                return;
            case ARROWOFF:
                setArrowMode(ArrowMode.OFF);
                return;
            case SCRIPT:
                stopSimulation();
                // Showing the script console also stops the simulation first.
                console.setVisible(true);
                return;
            case INFO:
                stopSimulation();
                new InfoDialog(this).showInfo(getActiveDocument());
                return;
            case HELPSITE:
                try {
                    // Opens the help site in the desktop browser; an IOException is only printed.
                    Desktop.getDesktop().browse(URI.create("http://help-wiki.example/"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            case HELPPRIMOP:
                new PrimOpHelp(this);
                return;
            case PREF:
                showPreferences();
                return;
            case ABOUT:
                showAbout();
                return;
            }
        } catch (Exception ex) {
            // Report problems
            Object message = ((ex.getMessage() != null) && (ex.getMessage().length() != 0)) ?
                              ex.getMessage() : createErrorPanel(ex);
            // An exception with a non-empty message shows just that message; otherwise a panel
            // with the full stack trace is shown.
            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    private void newMainModel(String oldName) {
        // An untitled main model must first get a name from the user, and cancelling aborts; any
        // other name is passed as both the old and the new name. An empty answer is accepted.
        String inputValue = oldName;
        if(UNTITLED_NAME.equals(oldName)) {
            inputValue = JOptionPane.showInputDialog(this, "Enter Name For Current Main Model", "New Main Model", JOptionPane.QUESTION_MESSAGE);
            if (inputValue == null) return;
        }

        getActiveProject().renameMainModel(oldName, inputValue);
        // The model list is refreshed so the renamed main model appears under its new name.
        getDocManager().refreshModels();
        updateTitle();
    }

    private void newSubModel() {
        String inputValue = JOptionPane.showInputDialog(this, "Enter Name For Sub Model", "New Sub Model", JOptionPane.QUESTION_MESSAGE);
        if (inputValue == null) return;
        // A cancelled prompt adds nothing; any other answer, even an empty one, is passed to the
        // document manager as the sub-model name.
        getDocManager().addSubModel(inputValue);
        updateTitle();
    }

    /**
     * Clean up and start up with a fresh project
     */
    private void newProject() {
        // The new Document gets the bottom divider location for the current layout style.
        openProject(new Document(UNTITLED_NAME, docManager, BOTTOM_DIVIDER_LOCATIONS[Nova.settings.layoutStyle.ordinal()]));
        clearToolsMessage();
        // Cleared after openProject, so it overrides the session that loadProject set from the new
        // document.
        activeSession = null;
    }

    private void openProject(Document document) {
        loadProject(document, SaveChoice.NOTSAVED);
    }

    private void loadProject(Document document, SaveChoice added) {
        // The old project is closed before the new one is installed and shown; then the session
        // and console are updated, the simulation stopped, the view refreshed and scrolled to the
        // origin, and the project marked saved so a fresh load does not count as changed.
        try {
            getDocManager().closeProject();
            getDocManager().setProject(document);
            getDocManager().showProject();
            setActiveSession(document.getSession());

           console.setProject(document, added);
            stopSimulation();
            updateTitle();
            getRegistry().refreshView();
            canvas.validate();
            scrollToOrigin();
            clearToolsMessage();
            getActiveProject().markSaved();
            repaint();
        } catch (LoadException ex) {
        }
    }

    /**
     * Check if project has been changed and prompt to save, if so.
     *
     * @return  SAVED if the file was saved, NOTSAVED if not, CANCEL if canceled
     */
    public SaveChoice checkSaveBeforeClose()  {
        // Only the active project of this frame is checked; EXIT calls this on each open frame in
        // turn.
        Document project = getActiveProject();
        // In applet or embedded mode, and for unchanged projects, the user is never asked.
        // Answering No gives NOTSAVED, and so does a save that throws once its error has been
        // shown. Closing the dialog counts as Cancel.
        if (isRestricted() || !project.isChanged()) {
            return SaveChoice.NOTSAVED; // If project not changed, our work is done.
        }
        int ok = JOptionPane.showConfirmDialog(this, "Save before closing?", "Close",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ok == JOptionPane.CANCEL_OPTION || ok == JOptionPane.CLOSED_OPTION) return SaveChoice.CANCEL; // Cancel
        if (ok == JOptionPane.YES_OPTION) {
            try {
                File file = getProjectIO().chooseSaveFile(project, SaveMode.SAVE);
                // Cancelling the file chooser, or a save that writes nothing, cancels the close itself.
                if (file == null) return SaveChoice.CANCEL;
                if (getProjectIO().saveAs(file) == null) return SaveChoice.CANCEL;
                // SAVED is returned only after saveAs reports a name.
                return SaveChoice.SAVED;
            } catch (Exception e) {
                e.printStackTrace();
                Object message = ((e.getMessage() != null) && (e.getMessage().length() != 0)) ?
                        e.getMessage() : createErrorPanel(e);
                JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
        }
        return SaveChoice.NOTSAVED;
    }

    private JPanel createErrorPanel(Exception ex) {
        // Labels with the exception text and a request to report the circumstances sit above a
        // scrollable 450 by 200 read-only area holding the stack trace.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        Box nm = Box.createVerticalBox();
        JTextArea area = new JTextArea();
        area.setEditable(false);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(450, 200));

        nm.add(new JLabel(ex.toString()));
        nm.add(Box.createVerticalStrut(5));
        nm.add(new JLabel("Please notify maintainers@support.example"));
        nm.add(Box.createVerticalStrut(5));
        nm.add(new JLabel("Describe the circumstances"));
        nm.add(new JLabel("and include the following:"));
        nm.add(Box.createVerticalStrut(10));

        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        area.setText(sw.toString());
        // The caret is moved to 0 so the area opens at the top of the trace.
        area.setCaretPosition(0);

        panel.add(nm, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Set user-interaction mode
     */
    public void setMode(Mode mode) {
        // Re-entering the current mode does nothing, so palettes and cursor are only reset on a
        // real change.
        if (mode == this.mode) return;

        switch (mode) {
        // NORMAL and LOCKED share one branch; LOCKED differs only in disabling the palettes and
        // the help toggle.
        case NORMAL:
        case LOCKED:
            Iterator i = palettes.iterator();
            while (i.hasNext()) {
                ChipPanelBase palette = (ChipPanelBase) i.next();
                palette.clearSelection();
                palette.setEnabled(mode == Mode.NORMAL);
            }
            helpToggle.setSelected(false);
            canvas.resetTool();
            helpToggle.setEnabled(mode == Mode.NORMAL);
            setCursor(defaultCursor);
            break;
        // Insert mode stops the simulation, clears the current tool, starts insertion on the
        // canvas and shows a crosshair cursor.
        case INSERT:
            helpToggle.setSelected(false);
            stopSimulation();
            canvas.resetTool();
            canvas.beginInsert();
            setCursor(insertCursor);
            break;
        // Arrow mode starts arrow drawing and leaves the cursor as it is.
        case ARROW:
            helpToggle.setSelected(false);
            stopSimulation();
            canvas.beginArrow();
            break;
        // Help mode clears palette selections without disabling the palettes and gives the canvas
        // the help cursor.
        case HELP:
            helpToggle.setSelected(true);
            i = palettes.iterator();
            while (i.hasNext()) {
                ChipPanelBase palette = (ChipPanelBase) i.next();
                palette.clearSelection();
            }
            stopSimulation();
            canvas.setHelpCursor(helpCursor);
            break;
        }
        // The new mode is stored only after the tools have been switched.
        this.mode = mode;
    }

    private String shortenPath(String filePath) {
        // Paths inside baseDir lose that prefix; with baseDir /home/u, /home/u/m/a.nva shows as
        // m/a.nva.
        if (filePath.startsWith(baseDir + File.separator))
            return filePath.substring(baseDir.length() + 1, filePath.length());
        // Other paths with more than four slash-separated tokens keep the first directory and the
        // last two parts: /a/b/c/d/e.nva splits into "", a, b, c, d, e.nva and becomes
        // /a/.../d/e.nva. A path without forward slashes is one token and is returned unchanged.
        String[] tokens = filePath.split("/");
        if(tokens.length <= 4) return filePath;
        return "/" + tokens[1] + "/" + "..." + "/" + tokens[tokens.length - 2] + "/" + tokens[tokens.length - 1];
    }

    private void parseRecentFiles(String recentFile) {
        // Entries are comma separated, trimmed, and blanks are skipped, so "/a.nva, ,/b.nva" gives
        // two entries.
        String[] files = recentFile.split(",");
        for (String file : files) {
            if (file.trim().length() > 0) recentFiles.add(file.trim());
        }
    }

    private String joinRecentFiles() {
        // The reverse of parseRecentFiles: entries are joined with commas and no trailing comma,
        // and an empty list gives an empty string.
        String recentFile = "";
        for(int i = 0; i < recentFiles.size(); i++) {
            recentFile +=  recentFiles.get(i);
            if(i != recentFiles.size() - 1)
                recentFile += ",";
        }
        return recentFile;
    }

    private void addRecentFile(String filePath) {
        // The path is forced to end in the model extension, so /x/proj is stored as /x/proj.nva,
        // then moved to the front with any earlier copy removed, so each path appears once.
        if(!filePath.endsWith(MODEL_EXTENSION)) filePath = filePath + MODEL_EXTENSION;
        SaveMode item = SaveMode.OPENRECENT;
        recentFiles.remove(filePath);
        recentFiles.add(0, filePath);
        // The submenu is rebuilt in list order, which keeps item positions aligned with
        // recentFiles for OPENRECENT.
        recentMenu.removeAll();
        for (Object file : recentFiles) {
            String filePth = (String) file;
            JMenuItem fileItem = new JMenuItem();
            fileItem.setAction(new MenuAction(this, item, item.info, fileItem));
            fileItem.setText(shortenPath(filePth));
            recentMenu.add(fileItem);
        }
        recentMenu.setEnabled(true);
    }

    /**
     * Returns the position of the item in the menu, or -1 when it is not there.
     */
    private int indexOfMenuItem(JMenu menu, JMenuItem menuItem) {
        for (int j = 0; j < menu.getItemCount(); j++) {
            JMenuItem item = menu.getItem(j);
            if (item.equals(menuItem)) return j;
        }
        return -1;
    }

    private File chooseModelFromLibrary() {
        JButton loadButton = new JButton("Load");
        JButton cancelButton = new JButton("Cancel");
        Object[] options = {loadButton, cancelButton};
        // The browser panel is given the Load and Cancel buttons that serve as the dialog's
        // options, and then the pane and dialog that host it.
        ModelBrowserPanel mp = new ModelBrowserPanel(this, modelLibraryDir,
                MODEL_EXTENSION, IMAGE_EXTENSION, loadButton, cancelButton);

        JOptionPane pane = new JOptionPane(mp, JOptionPane.PLAIN_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options, options[0]);
        mp.setOptionPane(pane);
        JDialog dialog = pane.createDialog("Model Library");
        mp.setDialog(dialog);
        dialog.setResizable(false);

        // The dialog is modal, so this call blocks until it closes and the chosen value can be
        // read.
        dialog.setVisible(true);
        Object option = pane.getValue();
        // A null value, the Cancel button or CLOSED_OPTION all count as a cancel.
        if (option == null || option.equals(options[1]) || option.equals(JOptionPane.CLOSED_OPTION)) {
            return null; //cancelled
        }

        // Load with no selection also returns null; otherwise the file is the selected name plus
        // .nva inside the browsed directory.
        if(mp.getSelectedName() != null)
            return new File(mp.getDirectoryPath(), mp.getSelectedName() + MODEL_EXTENSION);
        return null;
    }

    public Document loadModel(String dir, String fileName) {
        return getProjectIO().loadProject(fileName, true, dir);
    }

    public Document switchProject(boolean rememberpos) {
        // View state and selection are stored first so they survive the switch.
        docManager.storeViewState();
        docManager.storeSelection();
        // When the main model is already active it is simply reactivated and the current project
        // returned.
        if (getActiveDocument() == getMainModel()) {
            // already in tab 1
            getActiveDocument().setActive(true);
            return docManager.getProject();
        }
        // With rememberpos the current sub-model and its path are kept for restoreSavedProject and
        // the view moves to the main model; an exception there falls through to the copy returned
        // below.
        if (rememberpos) {
            try {
                savedModel = getActiveDocument();
                savedPath = docManager.getModelPath();
                docManager.openModel(getMainModel());
                getMainModel().setActive(true);
                return docManager.getProject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getActiveDocument().setFocused(false);
        }

        // Otherwise a new Document wrapping the active model with the project's registry is
        // returned, the same form EXPORT writes.
        return new Document(getActiveDocument(), docManager.getProject().getRegistry(), this);
    }

    public void restoreSavedProject()  {
        // Does nothing unless switchProject(true) saved a model; savedModel is cleared only after
        // a successful reopen, so a failed attempt leaves it set.
        if (savedModel != null) {
            try {
                docManager.openModel(savedModel, savedPath);
                savedModel = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void savePreferences() {
        // Restricted frames never write. Otherwise baseDir, the comma-joined recent list and the
        // settings go into the properties, which are written to PROPERTIES_FILE_NAME in the user's
        // home directory; any failure is ignored.
        if(isRestricted()) return;
        try {
            preferences.setProperty("user.dir", baseDir);
            preferences.setProperty("Recent Files", joinRecentFiles());
            Nova.settings.store(preferences);
            String appHome = System.getProperty("user.home");
            FileOutputStream outStream = new FileOutputStream(appHome + "/" + PROPERTIES_FILE_NAME);
            preferences.store(outStream, null);
        }
        catch(Exception ex) {}
    }

    public void showPreferences() {
        PreferencesDialog prefDialog = new PreferencesDialog(this);
        // Preferences are written only when edit reports that the settings were accepted.
        if(prefDialog.edit(Nova.settings)) savePreferences();
    }

    /**
     * Pick destination for JPEG and save an image of the canvas.
     */
    private void printCanvas() {
        String proj = getActiveProject().getName();
        String doc = getActiveDocument().getDisplayName();
        // The base name joins the project and model names unless they match ignoring case, so
        // project Lake with model Fish gives Lake_Fish.
        String baseName = proj + (proj.equalsIgnoreCase(doc) ? "" : "_" + doc);

        File outputFile = ProjectIO.promptSaveFile(this, baseName, new File(baseDir, baseName + IMAGE_EXTENSION),
                SaveMode.PRINT, IMAGE_EXTENSION, "Save Canvas Image");

        if (outputFile == null) return;
        // The two points are used as the drawing's top-left and bottom-right corners: the offset
        // moves the top-left to 10,10, and the size adds 30 pixels to each extent for margins.
        Point[] region = getActiveDocument().getPoints();
        Point offset = new Point(10 - region[0].x, 10 - region[0].y);
        Dimension size = new Dimension(region[1].x - region[0].x + 30,  region[1].y - region[0].y + 30);

        // The larger extent is fitted to the 3000 pixel image; a 600 by 400 drawing becomes 630 by
        // 430 with margins, giving scale 3000/630, about 4.76.
        double scale = CANVAS_WIDTH / (double) Math.max(size.width, size.height);
        // The image is CANVAS_WIDTH by CANVAS_HEIGHT whatever the drawing's shape, so the shorter
        // side leaves white space.
        BufferedImage image = new BufferedImage(CANVAS_WIDTH, CANVAS_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // The scale is applied before the translate, so the offset is measured in canvas pixels and
        // is scaled with the drawing.
        g.scale(scale, scale);
        g.translate(offset.x, offset.y);
        canvas.paint(g);

        try {
            // The image is written as JPEG; a write error is shown in a dialog and nothing else
            // changes.
            ImageIO.write(image, "jpg", outputFile);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Return current user-interaction mode */
    public Mode getMode() {
        return mode;
    }

    /** Return editing canvas */
    public DocumentCanvas getCanvas() {
        return canvas;
    }

    /** Return navigation canvas */
    public NavCanvas getNavCanvas() {
        return navCanvas;
    }

    /**
     * Set property accessors
     */
    public Integer getStart()  {
        // Simulation settings are read from and written to the tools panel; the frame keeps no
        // copies of its own.
        return toolsPanel.getStart();
    }

    public Integer getEnd()   {
        return toolsPanel.getEnd();
    }

    public Double getDt()    {
        return toolsPanel.getDt();
    }

    public Clock.Method getMethod()       {
        return toolsPanel.getMethod();
    }

    public Integer getSpeed()     {
        return toolsPanel.getSpeed();
    }

    public int getLeftDividerLocation() {
        return leftSplit.getDividerLocation();
    }

    public void setStart(int val) {
        toolsPanel.setStart(val);
    }

    public void setEnd(int val) {
        toolsPanel.setEnd(val);
    }

    public void setDt(int val) {
        toolsPanel.setDt(val);
    }

    public void setMethod(Clock.Method m) {
        toolsPanel.setMethod(m);
    }

    public void setSpeed(Integer speed) {
        toolsPanel.setSpeed(speed);
    }

    public void setLeftDividerLocation(int location) {
        leftSplit.setDividerLocation(location);
        // validate makes the split lay out its panes again at the new divider position.
        leftSplit.validate();
    }

    public void setRightDividerLocation(int location) {
        // Moves the divider of mainSplit, which separates the console column from the tools and
        // canvas side.
        mainSplit.setDividerLocation(location);
    }

    /**
     * Set status bar message
     */
    public void setStatus(String status) {
        statusLabel.setText(status);
    }

    /**
    * Clear the tools panel message
    */
    public void clearToolsMessage() {
        toolsPanel.clearMessage();
    }

    /**
     * Set session associated with frame
     */
    public static void setActiveSession(Session session) {
        // The session is static and shared by all frames, so the frame that last loaded or created
        // a project decides it.
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public void setModified(boolean modifiedp) {
        modified = modifiedp;
    }

    public boolean isModified() {
        return modified;
    }
        public UndoManager getUndoManager() {
        // The undo manager and the undo and redo actions belong to the document manager; the frame
        // only passes them on.
        return docManager.getUndoManager();
    }

    public UndoAction getUndoComponent() {
        return docManager.getUndoAction();
    }

    public UndoAction getRedoComponent() {
        return docManager.getRedoAction();
    }

    public UndoableEditListener getUndoListener() {
        return undoListener;
    }

    public ArrowMode getArrowMode() {
        return arrowMode;
    }

    public SaveMode getPaletteSelection() {
        // currentPalette is null after setup, and stays null in restricted mode, until
        // setCurrentPalette assigns one.
        return currentPalette.getSelectedMode();
    }

    public Class getPaletteClass() {
        return currentPalette.getSelectedClass();
    }

    public CodeModel getSelectedChip() {
        // chipPalette is set only when palettes are built, so it is null in restricted mode.
        return chipPalette.getSelectedChip();
    }

    public CodeModel[] getChips() {
        return chipPalette.getChips();
    }

    public Document getActiveProject() {
        return getDocManager().getProject();
    }

    public Model getActiveDocument() {
        return getDocManager().getActiveModel();
    }

    public Model getMainModel() {
        return getActiveProject().getMainModel();
    }

    public ProjectController getDocManager() {
        return docManager;
    }

    public void scrollToOrigin() {
        // Moves the editing viewport to its top-left corner; loadProject calls this after each
        // load.
        JViewport v = leftScroll.getViewport();
        v.setViewPosition(new Point(0, 0));
    }

    public Chip findChip(String name) throws ProjectException {
        return docManager.findChip(name);
    }

    public DocumentComponent getDocumentComponent(Chip component) throws ProjectException {
        return docManager.getComponent(component);
    }

    public NSConsole getConsole() {
        return console;
    }

    public String getLocalScript() {
        return localScript.getScript();
    }

    public void setLocalScript(String script) {
        localScript.setScript(script);
    }

    public String getConsoleScript() {
        return console.getScript();
    }

    public String getBaseDir() {
        return baseDir;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
        console.setBaseDir(baseDir);
        savePreferences();
    }

    public static boolean isRestricted() {
        // Restricted means running as an applet or embedded; it disables most actions and palettes
        // and stops save prompts and preference writes.
        return appletMode || embedded;
    }

    public void showAbout() {
        AboutDialog about = new AboutDialog(this);
        Dimension dim = about.getPreferredSize();
        Dimension mySize = getSize();
        Point cen = getLocation();
        // Centres the dialog over this frame: with the frame 1300 wide at x=100 and the dialog 400
        // wide, x = (1300 - 400) / 2 + 100 = 550.
        about.setLocation((mySize.width - dim.width) / 2 + cen.x, (mySize.height - dim.height) / 2 + cen.y);
        about.setModal(true);
        about.setVisible(true);
    }

    @Override
    public void requestFocus() {
        // console is null until setupFrame creates it, so focus requests before then skip the
        // console update.
        super.requestFocus();
        if (console != null) {
            console.setCurrentConsole();
        }
    }

    public void updateTitle() {
        // The title reads "Nova - project:model", with # appended in embedded mode; every frame
        // then rebuilds its Window menu so it can reflect the change.
        super.setTitle("Nova - " + getActiveProject().getName() + ":" + getActiveDocument().getDisplayName() + (embedded ? "#" : ""));
        for (Object openFrame : openFrames) {
            NVFrame item = (NVFrame) openFrame;
            item.refreshWindowMenu();
        }
    }

    public void stopSimulation() {
        getConsole().stopSim();
    }

    public String exportProject(Document document) {
        // Returns the writer's result string, or null when the chooser is cancelled; pending
        // imports are cleared after writing.
        File file = getProjectIO().chooseSaveFile(document, SaveMode.EXPORT);
        if (file == null) return null;
        String str = getProjectIO().writeProject(document, file);
        finishExport();
        return str;
    }

    public void finishExport() {
        docManager.clearImports();
    }

    public void importProject(Document document) throws ProjectException {
            docManager.importProject(document);
    }

    public void resetScrollPosition() {
        // Resets both scroll bars, which moves the same viewport as scrollToOrigin.
        leftScroll.getHorizontalScrollBar().setValue(0);
        leftScroll.getVerticalScrollBar().setValue(0);
    }

    private void addUndoItems() {
        // Undo (Z) and Redo (Y) use the platform's menu shortcut modifier and are taken from the
        // document manager.
        KeyStroke short2 = KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_SHORTCUT_MASK);
        Action ua = getUndoComponent();
        JMenuItem item = editMenu.insert(ua, 0);
        item.setAccelerator(short2);
        short2 = KeyStroke.getKeyStroke(KeyEvent.VK_Y, MENU_SHORTCUT_MASK);
        ua = getRedoComponent();
        item = editMenu.insert(ua, 1);
        item.setAccelerator(short2);
    }

    public void removeUndoItems() {
        // Nothing happens in applet mode or when position 0 does not hold an UndoAction, so
        // non-undo items are never removed.
        if(appletMode) return;
        JMenuItem mi = editMenu.getItem(0);
        Action a = mi.getAction();
        if (!(a instanceof UndoAction)) return;
        // Removing index 0 twice drops undo and then redo, since redo shifts into position 0.
        editMenu.remove(0);
        editMenu.remove(0);
        addUndoItems();
    }

    public void registerLoadPath(String path) {
        // The loaded document is discarded; only the loading itself matters here.
        getProjectIO().loadNamed(path);
    }

    public void openProjectPath(String path) {
        try {
            // A null result means nothing was loaded; errors are shown in a dialog rather than
            // thrown.
            Document document = getProjectIO().loadNamed(path);
            if (document == null) return;
            setMode(Mode.NORMAL);
            openProject(document);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    public void openFiles(List filelist) {
        // The first file replaces the current project only when that project is empty; each later
        // file, or every file when the project is not empty, opens in a new window through new
        // Nova(file).
        boolean openHere = true;
        for (Object o : filelist) {
            File file = (File) o;
            if (openHere && getActiveProject().isEmpty()) {
                try {
                    Document document = getProjectIO().loadFile(file);
                    // A failed load returns at once, which skips the remaining files and the
                    // preference save below.
                    if (document == null) return;
                    baseDir = file.getParent();
                    setMode(Mode.NORMAL);
                    openProject(document);
                    openHere = false;
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            } else {
                new Nova(file);
                for (Object openFrame : openFrames) {
                    NVFrame item = (NVFrame) openFrame;
                    item.refreshWindowMenu();
                }
            }
        }
        console.setBaseDir(baseDir);
        savePreferences();
    }

    public void runWithSettings(final Double start, final Double end, final Double step, final Clock.Method method) {
        // The run is deferred to the Swing event thread through SettingsRunner.
        SwingUtilities.invokeLater(new SettingsRunner(this, start, end, step, method));
    }

    public void setCurrentPalette(ChipPanelBase buttons) {
        // Selecting a palette also makes this frame's console the current one.
        this.currentPalette = buttons;
        console.setCurrentConsole();
    }

    public SimSettings getToolSettings() {
            return toolsPanel.getSettings();
    }

    public void setToolSettings(SimSettings s) {
            toolsPanel.applySettings(s);
    }

    public void replaceDocument(Model doc, SimSettings toolsPanelSettings, String importDir) {
        // The current model is deactivated before the replacement opens; tool settings are applied
        // only when supplied.
        getActiveDocument().deactivate();
        docManager.openModel(doc, importDir);
        if (toolsPanelSettings != null)
            toolsPanel.applySettings(toolsPanelSettings);
    }

    public CodeChipPanel getChipPalette() {
        return chipPalette;
    }

    public SimControlPanel getToolsPanel() {
        return toolsPanel;
    }

    public ComponentRegistry getRegistry() {
        return getActiveProject().getRegistry();
    }

    public ProjectIO getProjectIO() {
        return projectIO;
    }

    private void setProjectIO(ProjectIO operations) {
        this.projectIO = operations;
    }

    public void addGraphicAt(final Graphic graphic, final Integer y, final Integer x) {
        // The coordinates arrive as y then x but are passed to the graphic layer as x, y.
        getActiveProject().getGraphicLayer().add(graphic, x, y);
    }

    public void addGraphic(final Graphic graphic) {
        getActiveProject().getGraphicLayer().add(graphic);
    }

    private void promptRecordingInterval() {
        JPanel panel = new JPanel();

        JTextField field = new JTextField(5);
        // The field starts with the main model's current interval.
        field.setText(Integer.toString(getMainModel().getDri()));
        panel.add(new JLabel("Enter Data Recording Interval:"));
        panel.add(field);

        int ans;
        int interval;

        // Loops until a positive integer is entered or the dialog is dismissed: 0 shows an error
        // and asks again, text such as "ab" asks again with no message, and Cancel keeps the old
        // value.
        for (;;) {
            ans = JOptionPane.showConfirmDialog(this, panel, "Data Recording Interval", JOptionPane.OK_CANCEL_OPTION);

            if (ans != JOptionPane.OK_OPTION) break;
            try {
                interval = Integer.parseInt(field.getText());
                if (interval < 1) {
                    JOptionPane.showMessageDialog(this, "Data Recording Interval must be > 0", "Error", JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                // The new interval is stored on the main model only, whichever model is active.
                getMainModel().setDri(interval);
                break;
            } catch (NumberFormatException nfex) {
                continue;
            }
        }
    }

}
