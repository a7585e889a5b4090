/*
 * Scriptable slider control whose range, decimals and value live in an attached SliderView. The
 * constructor keeps any lo, hi, dec and value the script gives. reset looks up the view, and once
 * one is found those script settings override the view's and getValue and setValue go through it.
 * While no view is attached, getValue returns the scripted value or 0.0, setValue stores the value
 * locally, and the range getters return 0.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.visual.doc.SliderView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

/**
 * Script slider whose value lives in its SliderView. Without a view, reads give the scripted value
 * and writes replace it.
 */
public class Slider extends ComponentProxy implements PropertyChangeListener, Control {

   /**
    * Null until findAProxy finds a view; every accessor branches on it.
    */
   SliderView proxy;

   /**
    * Set by the constructor; value (5th argument) holds the value used while no view is attached.
    */
   Double lo = null, hi = null, value = null;

   /**
    * Decimals given by the script, or null when none were given.
    */
   Integer dec = null;

   private static NativeFunction sliderFactory = (NativeFunction) Engine.evalGlobal("newSlider");

   /**
    * Calls the script factory in the top scope with the five arguments in constructor order.
    */
   public static Slider newSlider(String keyID, Object lo, Object hi, Object decD,
            Object valueD) {

      return (Slider) sliderFactory.call(Context.getCurrentContext(), Engine.topScope, Engine.topScope, new Object[] {keyID, lo, hi, decD, valueD});
   }

   public String getClassName() {
      return "Slider";
   }

   public Object getNovaType() {
      return getClassName();
   }

   public Slider() {
   }

   public Slider(String keyID, Object lo, Object hi, Object decD, Object valueD) {
      super(keyID);
      // Set up script vals if defined
      if (lo != Context.getUndefinedValue() && lo != null) this.lo = (Double) Context.jsToJava(lo, Double.class);
      if (hi != Context.getUndefinedValue() && hi != null) this.hi = (Double) Context.jsToJava(hi, Double.class);
      if (decD != Context.getUndefinedValue() && decD != null) this.dec = (Integer) Context.jsToJava(decD, Integer.class);
      if (valueD != Context.getUndefinedValue() && valueD != null) this.value = (Double) Context.jsToJava(valueD, Double.class);
   }

   // Proxy sync methods
   public double getLo() {
      return proxy == null ? 0 : proxy.getLo();
   }

   public void setLo(double lo) {
      if (proxy != null) proxy.setLo(lo);
   }

   public double getHi() {
      return proxy == null ? 0 : proxy.getHi();
   }

   public void setHi(double hi) {
      if (proxy != null) proxy.setHi(hi);
   }

   public int getDec() {
      return proxy == null ? 0 : proxy.getDec();
   }

   public void setDec(int dec) {
      if (proxy != null) proxy.setDec(dec);
   }

   public synchronized Object getValue() {
      // Always a Double, the scripted value (or 0.0) when no view is attached.
      return proxy == null ? (value == null ? 0.0 : value) : proxy.getValue().doubleValue();
   }

   public synchronized void setValue(Object data) {
      // Any script value is converted to Double first. With a view attached, the local value stays
      // unchanged, so it is what getValue returns again if the view is dropped.
      Double d = (Double) Context.jsToJava(data, Double.class);
      if (proxy != null) proxy.setValue(d.doubleValue());
      else value = d;
   }

   public boolean reset(Clock clock, NSScope parent) {
      // Looks up the view before storing the clock, then registers for capsule changes; it always
      // returns true.
      reset();
      this.clock = clock;
      addVisibleCapsuleChangeListener();

      return true;
   }

   public void reset() {
      if (proxy == null) {
         findAProxy();
      }
   }

   private void dumpAProxy(String monikerName) {
      // Drops the view unless the new moniker is still inside this capsule; a null moniker always
      // drops it.
      if (monikerName == null || !capsule.contains(monikerName)) {
         proxy = null;
      }
   }

   private void findAProxy() {
      // Without a host nothing is looked up and proxy keeps its current value.
      if (host == null) return;
      proxy = (SliderView) findProxy(getMoniker(), simulator.getScenario(), SliderView.class);
      if (proxy == null) return;
      // The script's range and decimals, where given, replace the view's.
      if (lo != null && lo != getLo()) setLo(lo);
      if (hi != null && hi != getHi()) setHi(hi);
      if (dec != null && dec != getDec()) setDec(dec);
      // The view is prepared, given the console and then updated, only after the range and
      // decimals are set.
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

   public void propertyChange(PropertyChangeEvent evt) {
   }

   public void delete() {
      if (capsule.isVisible()) dumpAProxy(null);
   }

   public String toString() {
      // The host is shown only while a view is attached.
      return String.format("[Object Slider %s]", proxy == null ? "" : this.host);
   }

   public Object value(Object... args) {
      return this.getValue();
   }

   public Simulator getContainer() {
      return simulator;
   }

   public Double currentValue() {
      return (Double) getValue();
   }
}
