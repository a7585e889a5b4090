package nova.visual.util;

/**
 * Adjusts a property dialog after it is built and before it is shown.
 */
public interface DialogSetup extends DialogConfigurer {
}
