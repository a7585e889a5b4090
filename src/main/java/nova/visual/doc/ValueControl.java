package nova.visual.doc;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.SwingUtilities;

import nova.script.NSConsole;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.util.DependencySource;
import nova.visual.doc.util.UtilItem;

/**
 * Base of sliders and spinners: a value between lo and hi shown with dec decimals. The running
 * host control reads the value here, so changing it changes the model while it runs.
 */
public abstract class ValueControl extends DisplayItem implements SliderItem, SliderView, ConnectableItem, DependencySource {

    protected double lo;
    protected double hi;
    protected volatile double value;
    protected int dec;
    protected Integer downKey;
    protected Integer upKey;
    protected String webLabel;
    protected volatile NSConsole console;
    private final Collection dependents = new LinkedHashSet();

    protected ValueControl(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
        lo = doubleSetting(settings, "lo", 0.0);
        hi = doubleSetting(settings, "hi", 1.0);
        value = doubleSetting(settings, "value", lo);
        dec = intSetting(settings, "dec", 2);
        downKey = integerSetting(settings, "downKey");
        upKey = integerSetting(settings, "upKey");
        webLabel = stringSetting(settings, "webLabel", null);
    }

    public double getLo() { return lo; }
    public double getHi() { return hi; }
    public int getDec() { return dec; }

    public void setLo(double lo) { this.lo = lo; markModified(); refresh(); }
    public void setHi(double hi) { this.hi = hi; markModified(); refresh(); }
    public void setDec(int dec) { this.dec = Math.max(0, dec); markModified(); refresh(); }

    public Number getValue() {
        return Double.valueOf(value);
    }

    /** Sets the value, kept within lo..hi and rounded to dec decimals. */
    public void setValue(double v) {
        double a = Math.min(lo, hi), b = Math.max(lo, hi);
        v = Math.max(a, Math.min(b, v));
        double f = Math.pow(10, dec);
        value = Math.round(v * f) / f;
        refresh();
        interact();
    }

    /** A change the user makes fires interact mode again, so a stopped model shows its effect. */
    protected void interact() {
        if (console != null && SwingUtilities.isEventDispatchThread()) console.resetInteractive();
    }

    /** One step is one unit of the last shown decimal. */
    public double getStepSize() {
        return Math.pow(10, -dec);
    }

    public void increment() {
        setValue(value + getStepSize());
    }

    public void decrement() {
        setValue(value - getStepSize());
    }

    public String getValueText() {
        return String.format("%." + dec + "f", value);
    }

    public String getWebLabel() { return webLabel; }
    public void setWebLabel(String s) { webLabel = s; markModified(); }

    // ---- host Slider

    public void prepare() {
        console = null;
    }

    public void setConsole(NSConsole console) {
        this.console = console;
    }

    public NSConsole getConsole() {
        return console;
    }

    public void update() {
        refresh();
    }

    // ---- dependents (items whose expressions use this value)

    public void addDependent(UtilItem item) { dependents.add(item); }
    public void removeDependent(UtilItem item) { dependents.remove(item); }
    public Collection getDependents() { return new LinkedHashSet(dependents); }

    protected void writeSettings(SettingsStore s) {
        super.writeSettings(s);
        s.put("lo", lo);
        s.put("hi", hi);
        s.put("value", value);
        s.put("dec", dec);
        s.put("downKey", downKey);
        s.put("upKey", upKey);
        s.put("webLabel", webLabel);
    }


    protected void addAttributes(List a) {
        put(a, "lo", lo);
        put(a, "hi", hi);
        put(a, "value", value);
        put(a, "dec", dec);
        put(a, "downKey", downKey);
        put(a, "upKey", upKey);
        super.addAttributes(a);
        put(a, "webLabel", webLabel);
    }
}
