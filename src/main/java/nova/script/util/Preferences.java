package nova.script.util;

/**
 * Marks a component whose values the user sets up in the model (terms and integrated state variables).
 */
public interface Preferences {
}
