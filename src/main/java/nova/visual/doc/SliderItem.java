package nova.visual.doc;

/**
 * A value control on the canvas (slider or spinner); key bindings nudge it one step.
 */
public interface SliderItem {
    double getLo();
    double getHi();
    int getDec();
    Number getValue();
    void setValue(double value);
    void increment();
    void decrement();
}
