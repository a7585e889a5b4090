package nova.visual;

/**
 * User-interaction modes of a project window.
 */
public enum Mode {
    NORMAL, LOCKED, INSERT, ARROW, HELP
}
