package nova.pref;

import java.util.Properties;

/**
 * The user's settings, kept in ~/_Nova.properties: the window layout and the user level. One
 * instance serves as Nova.settings, Nova.preferences and Nova.prefs; layoutStyle, layout and
 * displayMode are the same setting under the names the code reads.
 */
public class Settings {

    /**
     * Window layout; its ordinal indexes NVFrame's divider tables: MODEL keeps the console pane
     * closed, CONSOLE shows it beside the model.
     */
    public enum Layout {
        MODEL("Model only"), CONSOLE("Console and model");

        public final String label;

        Layout(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static final String LAYOUT_KEY = "layout";
    public static final String USER_LEVEL_KEY = "userLevel";

    public Layout layoutStyle = Layout.CONSOLE;
    public Layout layout = layoutStyle;
    public Layout displayMode = layoutStyle;
    public UserLevel userLevel = UserLevel.EXPERT;

    public void setLayout(Layout l) {
        if (l == null) return;
        layoutStyle = l;
        layout = l;
        displayMode = l;
    }

    /** Reads the settings found in the properties; missing or unknown values leave the current ones */
    public void load(Properties p) {
        if (p == null) return;
        String l = p.getProperty(LAYOUT_KEY);
        if (l != null) {
            try {
                setLayout(Layout.valueOf(l.trim()));
            } catch (IllegalArgumentException e) {}
        }
        String u = p.getProperty(USER_LEVEL_KEY);
        if (u != null) {
            try {
                userLevel = UserLevel.valueOf(u.trim());
            } catch (IllegalArgumentException e) {}
        }
    }

    public void store(Properties p) {
        p.setProperty(LAYOUT_KEY, layoutStyle.name());
        p.setProperty(USER_LEVEL_KEY, userLevel.name());
    }
}
