package nova.script.util;

/**
 * A component that shows itself through a GUI proxy of the visible model.
 */
public interface Proxified {

    void findAProxy();

    void registerInteractive();
}
