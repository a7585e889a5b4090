package nova.visual.doc;

import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;

/**
 * A spinner: a mantissa (value in lo..hi, dec decimals) times exponent^evalue, where evalue is
 * itself stepped within elo..ehi (edec decimals). With exponent 0 the value is just the mantissa.
 * The running host Spinner reads and writes the combined value.
 */
public class DocFlowItem extends ValueControl {

    private double elo;
    private double ehi;
    private int edec;
    private volatile double evalue;
    private double exponent;

    public DocFlowItem(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
        elo = doubleSetting(settings, "elo", 0.0);
        ehi = doubleSetting(settings, "ehi", 0.0);
        edec = intSetting(settings, "edec", 0);
        evalue = doubleSetting(settings, "evalue", 0.0);
        exponent = doubleSetting(settings, "exponent", 0.0);
    }

    public String getTag() {
        return "Spinner";
    }

    private boolean scaled() {
        return exponent != 0 && exponent != 1;
    }

    /** The mantissa shown in the spinner. */
    public double getMantissa() {
        return value;
    }

    public double getExponentValue() { return evalue; }
    public double getExponent() { return exponent; }

    public Number getValue() {
        return Double.valueOf(scaled() ? value * Math.pow(exponent, evalue) : value);
    }

    /**
     * Sets the combined value: the exponent is moved within elo..ehi until the mantissa fits
     * lo..hi (or the exponent range ends), then the mantissa is kept within lo..hi.
     */
    public void setValue(double v) {
        if (!scaled()) {
            super.setValue(v);
            return;
        }
        double estep = Math.pow(10, -edec);
        double e = evalue;
        double m = v / Math.pow(exponent, e);
        double top = Math.max(Math.abs(lo), Math.abs(hi));
        while (Math.abs(m) > top && e + estep <= ehi + 1e-12) {
            e += estep;
            m = v / Math.pow(exponent, e);
        }
        double bottom = Math.min(Math.abs(lo), Math.abs(hi));
        while (m != 0 && Math.abs(m) * exponent <= top && Math.abs(m) < bottom && e - estep >= elo - 1e-12) {
            e -= estep;
            m = v / Math.pow(exponent, e);
        }
        evalue = e;
        super.setValue(m);
    }

    /** Steps the mantissa by one unit of its last decimal. */
    public void increment() {
        super.setValue(value + getStepSize());
    }

    public void decrement() {
        super.setValue(value - getStepSize());
    }

    /** Steps the exponent value by one unit of its last decimal, within elo..ehi. */
    public void stepExponent(int direction) {
        double s = Math.pow(10, -edec) * direction;
        evalue = Math.max(Math.min(elo, ehi), Math.min(Math.max(elo, ehi), evalue + s));
        refresh();
        interact();
    }

    public String getValueText() {
        String m = String.format("%." + dec + "f", value);
        if (!scaled()) return m;
        return m + " x " + format(exponent) + "^" + String.format("%." + edec + "f", evalue);
    }

    private static String format(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    protected void writeSettings(SettingsStore s) {
        super.writeSettings(s);
        s.put("elo", elo);
        s.put("ehi", ehi);
        s.put("edec", edec);
        s.put("evalue", evalue);
        s.put("exponent", exponent);
    }

    protected void addAttributes(List a) {
        super.addAttributes(a);
        put(a, "elo", elo);
        put(a, "ehi", ehi);
        put(a, "edec", edec);
        put(a, "evalue", evalue);
        put(a, "exponent", exponent);
    }
}
