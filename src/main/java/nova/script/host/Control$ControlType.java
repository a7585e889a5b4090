package nova.script.host;

/**
 * The kinds of control a control schema can specify.
 */
public enum Control$ControlType {
    SLIDER,
    SPINNER
}
