package nova.visual.view;

/**
 * Side of an item a port is on: INNIE for inputs, OUTIE for outputs.
 */
public enum PortMode {
    INNIE,
    OUTIE
}
