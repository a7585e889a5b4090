package nova.visual;

import java.util.HashMap;

/**
 * Settings of one element, by key, as read from a project file or set by an editor. Values may
 * be null.
 */
public class SettingsStore extends HashMap<String, Object> {
}
