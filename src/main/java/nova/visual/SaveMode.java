package nova.visual;

import java.awt.event.KeyEvent;

/**
 * Every menu, toolbar and palette action of a project window. Each constant carries its menu text
 * (or tooltip), how it is shown (plain item, check box or radio button, also on the toolbar),
 * whether it stays enabled in applet and embedded mode, its icon name (loaded as
 * resources/&lt;iconName&gt;.gif next to NVFrame, or null) and its menu shortcut key (0 for none).
 * CUT through DELETE must stay contiguous, as NVFrame takes EnumSet.range(CUT, DELETE).
 */
public enum SaveMode {

    NEW           ("New",                         null,          0,                 KeyEvent.VK_N),
    OPEN          ("Open...",                     null,          0,                 KeyEvent.VK_O),
    OPENRECENT    ("Open Recent",                 null,          0,                 0),
    RELOAD        ("Reload",                      null,          0,                 0),
    MODELBROWSER  ("Model Library...",            null,          0,                 0),
    LAUNCH        ("New Window",                  null,          0,                 0),
    SPACER        (null,                          null,          0,                 0),
    SAVE          ("Save",                        null,          0,                 KeyEvent.VK_S),
    SAVEAS        ("Save As...",                  null,          0,                 0),
    SAVEEQS       ("Save Equations...",           null,          0,                 0),
    IMPORT        ("Import...",                   null,          0,                 0),
    EXPORT        ("Export...",                   null,          0,                 0),
    NEW_MODEL     ("New Main Model...",           null,          0,                 0),
    NEW_SUB_MODEL ("New Sub Model...",            null,          0,                 0),
    PRINT         ("Print...",                    null,          0,                 KeyEvent.VK_P),
    EXIT          ("Exit",                        null,          0,                 KeyEvent.VK_Q),
    CUT           ("Cut",                         null,          0,                 KeyEvent.VK_X),
    COPY          ("Copy",                        null,          F.OK,              KeyEvent.VK_C),
    PASTE         ("Paste",                       null,          0,                 KeyEvent.VK_V),
    DELETE        ("Delete",                      null,          0,                 0),
    SELECTALL     ("Select All",                  null,          F.OK,              KeyEvent.VK_A),
    STOCK         ("Stock",                       "stock",       0,                 0),
    TERM          ("Term",                        "term",        0,                 0),
    FLOW          ("Flow",                        "flow",        0,                 0),
    COMMAND       ("Command",                     "command",     0,                 0),
    DINPUT        ("Data Input",                  "dinput",      0,                 0),
    DOUTPUT       ("Data Output",                 "doutput",     0,                 0),
    CELLMATRIX    ("Cell Matrix",                 "cellmatrix",  0,                 0),
    NODENETWORK   ("Node Network",                "nodenetwork", 0,                 0),
    AGENTVECTOR   ("Agent Vector",                "agentvector", 0,                 0),
    SIMWORLD      ("Sim World",                   "simworld",    0,                 0),
    NETWORLD      ("Net World",                   "networld",    0,                 0),
    TABLE         ("Table",                       "table",       0,                 0),
    GRAPH         ("Graph",                       "graph",       0,                 0),
    SLIDER        ("Slider",                      "slider",      0,                 0),
    SPINNER       ("Spinner",                     "spinner",     0,                 0),
    ARROW         ("Arrow",                       "arrow",       0,                 0),
    LABEL         ("Label",                       "label",       0,                 0),
    GRID_SNAP     ("Grid Snap",                   null,          F.CHECK,           0),
    ARROW_SNAP    ("Arrow Snap",                  null,          F.CHECK,           0),
    CONVTOINOUT   ("Convert to In/Out",           null,          0,                 0),
    PHANTOMIFY    ("Phantomify",                  null,          0,                 0),
    DRI           ("Data Recording Interval...",  null,          0,                 0),
    BINDING       ("Edit Component Equations...", null,          0,                 0),
    ARROWON       ("Arrows On",                   null,          F.RADIO | F.OK,    0),
    ARROWHL       ("Arrows Highlight",            null,          F.RADIO | F.OK,    0),
    ARROWOFF      ("Arrows Off",                  null,          F.RADIO | F.OK,    0),
    SCRIPT        ("Script Console",              null,          F.OK,              0),
    INFO          ("Info...",                     null,          F.OK,              KeyEvent.VK_I),
    PREF          ("Preferences...",              null,          0,                 0),
    ABOUT         ("About Nova",                  null,          F.OK,              0),
    HELPSITE      ("Help Site",                   null,          F.OK,              0),
    HELPPRIMOP    ("Primitive Functions",         null,          F.OK,              0),
    SETLOCALE     ("Select Locale",               null,          0,                 0),
    SHOWVAL       ("Show Values",                 null,          F.CHECK | F.OK,    0),
    HELP          ("Help Mode",                   "help",        F.OK,             0),
    WEB           ("Save for Web...",             null,          0,                 0),
    PLUGIN        ("Plugin",                      "plugin",      0,                 0),
    CODECHIP      ("Code Chip",                   "codechip",    0,                 0);

    /** Menu text or tooltip; null for SPACER */
    public final String info;
    /** Shown as a check box menu item */
    public final boolean checkbox;
    /** Shown as a radio button menu item (the arrow modes) */
    public final boolean radio;
    /** Also added to the main toolbar */
    public final boolean onToolbar;
    /** Enabled in applet and embedded mode */
    public final boolean allowedWhenRestricted;
    /** Base name of the icon in nova/visual/resources, or null */
    public final String iconName;
    /** Key combined with the menu shortcut mask, or 0 */
    public final int shortcut;

    private SaveMode(String info, String iconName, int flags, int shortcut) {
        this.info = info;
        this.iconName = iconName;
        this.checkbox = (flags & F.CHECK) != 0;
        this.radio = (flags & F.RADIO) != 0;
        this.onToolbar = (flags & F.TOOL) != 0;
        this.allowedWhenRestricted = (flags & F.OK) != 0;
        this.shortcut = shortcut;
    }

    /** Flag bits of the constructor */
    private static final class F {
        static final int CHECK = 1, RADIO = 2, TOOL = 4, OK = 8;
    }
}
