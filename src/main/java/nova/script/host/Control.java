package nova.script.host;

/**
 * A user control (slider, spinner) whose value the model reads while it runs.
 */
public interface Control {

    Object getValue();

    void setValue(Object value);

    void reset();

    void strobe(Object snapshot);
}
