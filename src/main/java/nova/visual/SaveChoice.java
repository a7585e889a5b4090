package nova.visual;

/**
 * Outcome of a save prompt.
 */
public enum SaveChoice {
    SAVED, NOTSAVED, CANCEL, IGNORE
}
