package nova.visual;

/**
 * How influence arrows are drawn: always, only when highlighted, or never.
 */
public enum ArrowMode {
    ON, OFF, HILITE
}
