package nova.visual.doc;

import nova.script.NSConsole;

/**
 * The GUI side of a running host Slider: the host reads and writes its range and value here.
 */
public interface SliderView {
    double getLo();
    void setLo(double lo);
    double getHi();
    void setHi(double hi);
    int getDec();
    void setDec(int dec);
    Number getValue();
    void setValue(double value);
    void prepare();
    void setConsole(NSConsole console);
    void update();
}
