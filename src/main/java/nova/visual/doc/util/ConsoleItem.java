package nova.visual.doc.util;

/**
 * A code chip proxy that is given the console of the run (same contract as ConsoleAware).
 */
public interface ConsoleItem extends ConsoleAware {
}
