package nova.script.host;

/**
 * The updater a world hands to its views; the same contract as nova.script.util.ViewUpdater.
 */
public abstract class ViewUpdater extends nova.script.util.ViewUpdater {
}
