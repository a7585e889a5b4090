/*
 * A numeric script control whose value is held locally or handed to a document flow item found by
 * moniker in the simulator's scenario. The script function newSpinner builds it; the constructor
 * converts the script arguments and seeds the local value from main value, base and exponent.
 * reset attaches the element and adds the visible-capsule change listener. propertyChange and
 * delete drop the element after copying its value into the local field, so reads keep working.
 * getValue and setValue are synchronized and go to the element while one is attached.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.visual.doc.DocFlowItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Undefined;

/**
 * Script spinner: a main number times a base raised to an exponent number. While its document element
 * is found the value lives there; otherwise it is the scripted value.
 */
public class Spinner extends ComponentProxy implements PropertyChangeListener, Control {

    /**
     * The script function newSpinner is resolved once, when the class loads, and newSpinner calls
     * it with topScope as both scope and this.
     */
    private static NativeFunction spinnerFactory = (NativeFunction) Engine.evalGlobal("newSpinner");

    public static Spinner newSpinner(String keyID, Double mainLo, Double mainHi, Integer mainDec, Double mainValue,
            Double extraBase, Double extraLo, Double extraHi, Integer extraDec, Double extraValue) {
        return (Spinner) spinnerFactory.call(Context.getCurrentContext(), Engine.topScope, Engine.topScope,
                new Object[]{keyID, mainLo, mainHi, mainDec, mainValue, extraBase, extraLo, extraHi, extraDec,
                        extraValue});
    }

    DocFlowItem proxy;

    Double mainLo, mainHi, mainValue, base, extraLo, extraHi, extraValue;
    Integer mainDec, extraDec;

    /**
     * The value used while no document element is attached.
     */
    private double value;

    public Spinner() {
    }

    public Spinner(String keyID, Object mainLo, Object mainHi, Object mainDec, Object mainValue, Object base,
            Object extraLo, Object extraHi, Object extraDec, Object extraValue) {
        super(keyID);
        this.mainLo = toDouble(mainLo);
        this.mainHi = toDouble(mainHi);
        this.mainDec = toInteger(mainDec);
        this.mainValue = toDouble(mainValue);
        this.base = toDouble(base);
        this.extraLo = toDouble(extraLo);
        this.extraHi = toDouble(extraHi);
        this.extraDec = toInteger(extraDec);
        this.extraValue = toDouble(extraValue);
        value = scriptedValue();
    }

    private static Double toDouble(Object o) {
        // Null and undefined stay null so scriptedValue can tell a missing part from zero; other
        // values go through Rhino's jsToJava conversion.
        return (o == null || o instanceof Undefined) ? null : (Double) Context.jsToJava(o, Double.class);
    }

    private static Integer toInteger(Object o) {
        return (o == null || o instanceof Undefined) ? null : (Integer) Context.jsToJava(o, Integer.class);
    }

    /**
     * mainValue * base ^ extraValue; just mainValue without a base or exponent.
     */
    double scriptedValue() {
        // Example: mainValue 2.5, base 10 and extraValue 3 give 2.5 * 10^3 = 2500. A missing
        // mainValue counts as 0, and a zero or missing base leaves mainValue unscaled.
        double v = mainValue == null ? 0.0 : mainValue.doubleValue();
        if (base != null && base.doubleValue() != 0.0 && extraValue != null)
            v *= Math.pow(base.doubleValue(), extraValue.doubleValue());
        return v;
    }

    public String getClassName() {
        return "Spinner";
    }

    public synchronized Object getValue() {
        // While an element is attached its value wins, and the local field only holds the last
        // value copied back.
        return proxy == null ? value : proxy.getValue().doubleValue();
    }

    public synchronized void setValue(Object data) {
        Double d = (Double) Context.jsToJava(data, Double.class);
        // Writes go only to the attached element, so the local field is stale until the element is
        // dropped and its value is copied back.
        if (proxy != null) proxy.setValue(d.doubleValue());
        else value = d.doubleValue();
    }

    public boolean reset(Clock clock, NSScope parent) {
        this.clock = clock;
        reset();
        addVisibleCapsuleChangeListener();
        return true;
    }

    public void reset() {
        // Searches only when no element is attached, so repeated resets keep the current one.
        if (proxy == null) findAProxy();
    }

    private void findAProxy() {
        // Without a simulator there is no scenario to search, and the spinner stays on its local
        // value; a found element is prepared, given the console and updated before it is read.
        if (simulator == null) return;
        proxy = (DocFlowItem) findProxy(getMoniker(), simulator.getScenario(), DocFlowItem.class);
        if (proxy == null) return;
        proxy.prepare();
        proxy.setConsole(simulator.getConsole());
        proxy.update();
    }

    public Object jsGet_value() {
        return getValue();
    }

    public void jsSet_value(Object data) {
        setValue(data);
    }

    public void strobe(Object snapshot) {
    }

    /**
     * Takes up the element again when this spinner's capsule becomes, or stops being, the visible one;
     * the last value is kept when it is lost.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (capsule == null) return;
        // When either the old or the new visible capsule is this spinner's, the element's value is
        // saved before a fresh lookup, so it survives if none is found.
        if (capsule.isMe((String) evt.getOldValue()) || capsule.isMe((String) evt.getNewValue())) {
            if (proxy != null) value = proxy.getValue().doubleValue();
            proxy = null;
            findAProxy();
        }
    }

    public void delete() {
        // Keeps the element's last value locally before letting it go.
        if (proxy != null) value = proxy.getValue().doubleValue();
        proxy = null;
    }

    public String toString() {
        return String.format("[Object Spinner %s]", name);
    }

    public Object value(Object... args) {
        return getValue();
    }

    public Double currentValue() {
        // Both branches of getValue give a boxed double, so the cast holds.
        return (Double) getValue();
    }
}
