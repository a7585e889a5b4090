package nova.script.host;

/**
 * A display (graph, table, plug-in) strobed by its container as the model runs. Displays are sorted
 * before they are strobed.
 */
public interface Display extends Comparable<Display> {

    void init(SimManagers.DisplayManager displayManager);

    void reset();

    void strobe(Object snapshot);

    void show();

    void terminate();

    boolean isVisible();

    boolean isPinned();

    void setPinned(boolean pinned);

    Simulator getContainer();

    boolean setContainer(Simulator container);

    int compareTo(Display display);
}
