package nova.script.util;

/**
 * Handed by an aggregate to its views: a view calls updateView with what it shows (for example the
 * pin number), or updateComponent with itself. Each aggregate overrides the form it serves.
 */
public abstract class ViewUpdater {

    public void updateView(Object... arguments) {
    }

    public void updateComponent(Object component) {
    }
}
