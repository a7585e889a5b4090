/*
 * VPlugin is a script-visible display component whose outputs come from a showcase DocComponent
 * proxy and whose inputs come from wired components. The static newVPlugin resolves labels and a
 * FLAVOR value reflectively from a class, builds the instance through a script function, then
 * builds one getter per label. doPins turns the pin map into IndexedComponent entries keyed by
 * pin, which getInputAt reads. reset and visibility events call findAProxy: initProxy adopts a
 * found proxy's labels, display value and clock, while hidden non-unique capsules work on their
 * own copy of a stateful proxy. Value queries go to the proxy and give null when there is none.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.common.IntPair;
import nova.common.NamedObject;
import nova.common.Valued;
import nova.common.ValueQuery;
import nova.script.DisplayGen;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.PinnedValueProvider;
import nova.script.util.Proxified;
import nova.util.ClassFinder;
import nova.visual.doc.DocComponent;
import nova.visual.doc.DocItem;
import nova.visual.doc.DocMode;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;

public class VPlugin extends ComponentProxy
  implements PropertyChangeListener, NamedObject, Valued, Display, PinnedValueProvider, Proxified {

    /**
     * Bit flags, with FLAVOR_ALL = 1|2|4 = 7.
     */
    public static final int FLAVOR_NONE = 0;
    public static final int FLAVOR_VALUE = 1;
    public static final int FLAVOR_MATRIX = 2;
    public static final int FLAVOR_VECTOR = 4;
    public static final int FLAVOR_ALL = 7;
    
    /**
     * Both script functions are looked up once, when the class loads.
     */
    private static NativeFunction newVPluginFn = (NativeFunction) Engine.evalGlobal("newVPlugin"),
            buildGetterFn = (NativeFunction) Engine.evalGlobal("buildVPluginGetter");
    /**
     * One DisplayGen per impl key, created on first use and reused until clear().
     */
    private static HashMap generators = new HashMap();

    public static void clear() {
        generators.clear();
    }

    public static VPlugin newVPlugin(String moniker, String className, Object ignore, Object value,
        Object pinindex, Object pinCount, Object labels, Object share, Object macro, Object pins) {

        Integer pi = (Integer) Context.jsToJava(pinindex, Integer.class);
        Integer pc = (Integer) Context.jsToJava(pinCount, Integer.class);
        Boolean sb = (Boolean) Context.jsToJava(share, Boolean.class);
        Boolean mb = (Boolean) Context.jsToJava(macro, Boolean.class);

        // A JS label array takes priority; without one, the class's static LABELS(Integer,
        // Integer) is called with the start pin and pin count.
        NativeArray jsArr = (NativeArray) labels;
        String[] stringArray = new String[0];
        Object flavors = FLAVOR_VALUE;
        // Any failure keeps the defaults reached so far. Labels already read stay, while the
        // flavor falls back to FLAVOR_VALUE.
        try {
            Class clazz = Class.forName(className, true, ClassFinder.LOADER);
           
            if (jsArr != null) {            
                stringArray = (String[]) jsArr.toArray(new String[0]);
            
            } else {
                Method m = clazz.getMethod("LABELS", Integer.class, Integer.class);
                stringArray = (String[]) m.invoke(null, pi, pc);
            }

            // The static FLAVOR field may be a single Integer or an Integer[] with one entry per
            // label from pi on.
            Field f = clazz.getField("FLAVOR");
            flavors = f.get(null);

        } catch (Exception e) {
            // keep the defaults
        }

        Context ctx = Context.getCurrentContext();
        VPlugin vplugin = (VPlugin) newVPluginFn.call(ctx, Engine.globalScope, Engine.globalScope, 
                new Object[] {moniker, className, flavors, ignore, value, pi, pc, stringArray, sb, mb, pins});

        // Getters are built from pi to the end of the label array, not limited by pc. An Integer[]
        // FLAVOR is indexed relative to pi: with pi=2, label 2 uses flavors[0].
        for (int i = pi; i < stringArray.length; i++) {
            int flavor = (flavors instanceof Integer[]) ? ((Integer[]) flavors)[i-pi] : ((Integer) flavors).intValue();
            buildGetterFn.call(ctx, Engine.globalScope, Engine.globalScope, new Object[] {vplugin, i, stringArray[i], flavor});
        }
        return vplugin;
    }

    public static VPlugin newVPlugin(String script, Object impl) {
        // A DisplayGen is created for each new impl key and reused afterwards, so later calls with
        // the same impl share it.
        DisplayGen display = (DisplayGen) generators.get(impl);
        if (display == null) {
            generators.put(impl, display = new DisplayGen(impl));
        }
        return (VPlugin) display.newInstance(script);
    }
    
    public HashMap components = new HashMap();
    public HashMap labelIndex = new HashMap();
    public String className;
    /**
     * Holds the flavor at construction; initProxy replaces it with the proxy's display value.
     */
    public Object displayValue = 1;
    
    private boolean stateful = false;
    private boolean shared = false;
    private boolean macro = false;

    private Map pinMap = null;

    private Integer startPin = 0;
    private Integer pinCount = 0;
    private String[] labels;

    /**
     * One query object is reused by every __mvalue__ and __vvalue__ call rather than created per
     * call.
     */
    ValueQuery query = ValueQuery.create();
    
    public DocComponent proxy = null;

    public VPlugin() {}

    public VPlugin(String moniker, String className, Object flavor, Object ignore, Object value,
        Object pinindex, Object pinCount, Object labels, Object share, Object macro, Object pins) {

        super(moniker);

        // A moniker of "undefined" returns right after super, leaving startPin and pinCount at 0,
        // labels null and no pin map.
        if ("undefined".equals(moniker)) return;

        this.startPin = (Integer) Context.jsToJava(pinindex, Integer.class);
        this.pinCount = (Integer) Context.jsToJava(pinCount, Integer.class);
        this.displayValue = flavor;
        this.shared = (Boolean) Context.jsToJava(share, Boolean.class);
        this.macro = (Boolean) Context.jsToJava(macro, Boolean.class);
        this.className = className;

        this.pinMap = (Map) pins;

        labelIndex.clear();
        
        this.labels = (String[]) labels;
        if (this.labels == null) {
            try {
                Class clazz = Class.forName(className, true, ClassFinder.LOADER);
                Method m = clazz.getMethod("LABELS", Integer.class, Integer.class);
                this.labels = (String[]) m.invoke(null, this.startPin, this.pinCount);
            } catch (Exception e) {
                // labels stay unset
            }
        }

        // labelIndex maps each label in this plugin's range to its pin: startPin 1, pinCount 2 and
        // labels [a, b, c] give b→1 and c→2. With pinCount > 0, labels must hold at least startPin
        // + pinCount entries.
        for (int i = this.startPin; i < this.startPin + this.pinCount; i++)
            labelIndex.put(this.labels[i], i);
    }

    public String getClassName() {
        return "VPlugin";
    }

    private boolean isUnique() {
        return capsule.isUnique();
    }

    private void dumpAProxy() {
        if (proxy == null) return;
        proxy.setComponent(null);
        proxy = null;
    }

    public NSScope getContainerScope() {
        return capsule.scope;
    }
   
    /**
     * A proxy that is not stateful is dropped. A stateful one is copied so this instance works on
     * its own copy, with the found proxy's state copied in and passed to initProxy as the old one.
     */
    private void swapAProxy() {
        // called for non-unique proxies when no visible capsule is involved

        // quick scan for a stateful proxy
        if (proxy == null) {
            proxy = (DocComponent) findProxy(getMoniker(), simulator.getScenario(), DocComponent.class);
        }
        if (proxy == null) return;

        if (proxy.getMode() != DocMode.STATEFUL) {
            proxy = null;
            return;
        }
        DocComponent old = proxy;
        proxy = (DocComponent) proxy.copy(true);
        proxy.copyFrom((DocItem) old);
        initProxy(old);
    }

    public void findAProxy() {

        // The proxy is looked for again in a unique capsule, a visible capsule, or whenever any
        // capsule is visible; otherwise swapAProxy works on a copy.
        if (this.isUnique() || this.capsule.isVisible() || this.simulator.containsVisibleCapsule()) {
            // we need to look again & overwrite
            DocComponent old = proxy;
            proxy = (DocComponent) findProxy(getMoniker(), simulator.getScenario(), DocComponent.class);

            if (proxy == null) return;

            // quit now if this is a spent proxy
            if (!this.isUnique() && proxy.getMode() != DocMode.STATEFUL && !capsule.isVisible()) {
                proxy = null;
                return;
            }

            initProxy(old);

        } else {
            swapAProxy();
        }
    }

    public void terminate() {
        if (proxy != null) proxy.terminate();
    }
    
    private void initProxy(DocComponent old) {

        // Finding the same proxy again redoes nothing; a different one takes over its labels,
        // label index, display value and stateful flag.
        if (old == proxy) return;
            
        proxy.setComponent(this);

        labels = proxy.getLabels();

        labelIndex.clear();

        for (int i = this.startPin; i < this.startPin + this.pinCount; i++)
            labelIndex.put(labels[i], i);
       
        displayValue = proxy.getDisplayValue();
        stateful = proxy.isStateful();

        // give our new proxy a runtime if possible
        if (simulator.clock != null) {
            this.clock = simulator.clock;

            // make sure this gets properly initialized
            // but never initialize twice
            if (!proxy.isInitialized()) proxy.setClock(simulator.clock);

            try {
                if (!capsule.suppressed) {
                    // restore its appearance from the given moment in time
                    proxy.restoreAt(simulator.clock.currentTime, old);
                }
            } catch (EcmaError e) {
                throw e;
                
            } catch (NullPointerException e) {
                // null pointers from stateless proxies are ignored
            }
        }
    }

    public boolean isVisible() {
        if (simulator == null) return false;
        return this.capsule.isVisible();
    }

    /**
     * Case-insensitive linear search over every label, not only this plugin's range; the first
     * match wins and no match gives null. labelIndex, by contrast, matches exactly and only within
     * the range.
     */
    public Integer labelToPin(String label) {
        if (this.labels == null) return null;
        for (int i = 0; i < this.labels.length; i++) {
            if (this.labels[i].equalsIgnoreCase(label))
                return i;
        }
        return null;
    }

    public void init(SimManagers.DisplayManager displayManager) {
        // nothing to do
    }

    public boolean reset(Clock clock, NSScope scope) {
        super.reset(clock);
        
        this.addVisibleCapsuleChangeListener();
        // A proxy is searched for only when none is held; any held or found proxy then gets this
        // clock and resets its display.
        if (proxy == null) findAProxy();

        if (proxy != null) {
            this.proxy.setClock(this.clock);
            proxy.resetDisplay();
        }
        return true;
    }
 
    public void reset() {
        // do nothing
    }
    
    public void strobe(Object clockSpy) {
        double time = 0;
        if (clockSpy instanceof Capsule && clock != null) {
            // A soft-clocked capsule strobes with global time, and other capsules with current
            // time. Non-Capsule spies, and any spy before reset has given a clock, are ignored.
            time = ((Capsule)clockSpy).isSoftClocked() ? clock.getGlobalTime() : clock.getCurrent();
        } else {
            return;
        }

        if (proxy != null && clock != null) proxy.strobe(time);
    }
    
    public Object getInputAt(double time, int pin, ValueQuery vq) {
        // Keys are Integer pins put by setExp; a pin with nothing wired returns null.
        VPlugin$IndexedComponent indexed = (VPlugin$IndexedComponent) components.get(pin);
        if (indexed == null) return null;
        return indexed.getValue(time, vq);
    }

    public void doPins(Capsule capsule) {
        if (pinMap == null) return;
        // Each entry maps a label to "component.expression" or "component"; null values are
        // skipped.
        for (String key : (Set<String>) pinMap.keySet()) {
            int index = labelToPin(key);
            Object value = pinMap.get(key);
            if (value == null) continue;
            String exp = value.toString();
            doPin(capsule, exp, index);
        }
    }

    private void doPin(Capsule capsule, String exp, int index) {
        // The text is split on literal dots and all parts go to capsule.getComponent; "chip.out"
        // looks up ["chip", "out"] and uses "out" as the expression. A single part gives a null
        // expression.
        String[] parts = SimGen.splitOn(exp, "\\Q.\\E");
        Vector<String> pieces = new Vector();
        pieces.addAll(Arrays.asList(parts));

        NSComponent comp = capsule.getComponent(pieces);
        
        if (comp != null) {
            if (parts.length > 1) {
                setExp(comp, index, parts[1]);
            } else {
                setExp(comp, index);
            }
        }
    }
    
    public void setExp(NSComponent comp, Integer index, String exp) {
        // Replaces any earlier binding for the same pin.
        VPlugin$IndexedComponent indexed = new VPlugin$IndexedComponent(this, comp, exp);
        components.put(index, indexed);
    }

    public void setExp(NSComponent comp, Integer index) {
        setExp(comp, index, null);
    }

    public void show() {
        // do nothing
    }
    
    public int getPinType(int index) {
        return 0;
    }

    public Integer getId() {
        return 0;
    }
    
    // JS PUBLIC INTERFACE 
    
    public static void jsStaticFunction_clear() {
        clear();
    }
 
    public Object jsFunction_getValue(Object index, Object kind) {
        Integer i = (Integer) Context.jsToJava(index, Integer.class);
        Integer k = (Integer) Context.jsToJava(kind, Integer.class);
        return getValue(i, k);
    }

    public String toString() {
        return String.format("[Object VPlugin %s]", this.name);
    }

    public Simulator getContainer() {
        return simulator;
    }

    public Object jsFunction___value__(Object x) {
        Integer pin = (Integer) Context.jsToJava(x, Integer.class);
        // Reads the proxy at the current time, or at 0 before a clock is set.
        return proxy == null ? null : proxy.getValue(clock == null ? 0d : clock.currentTime.doubleValue(), pin);
    }

    public Object jsFunction___mvalue__(Object pinArg, Object x, Object y) {
        int pin = ((Integer) Context.jsToJava(pinArg, Integer.class)).intValue();
        int _x = ((Integer) Context.jsToJava(x, Integer.class)).intValue();
        int _y = ((Integer) Context.jsToJava(y, Integer.class)).intValue();
        // The one shared query carries the position, or in __vvalue__ the index, from the latest call.
        query.setPosition(new IntPair(_x, _y));
        return proxy == null ? null : proxy.queryValue(clock == null ? 0d : clock.currentTime.doubleValue(), pin, query);
    }

    public Object jsFunction___vvalue__(Object pinArg, Object idArg){
        int pin = (Integer) Context.jsToJava(pinArg, Integer.class);
        int id = (Integer) Context.jsToJava(idArg, Integer.class);
        query.setIndex(id);
        return proxy == null ? null : proxy.queryValue(clock == null ? 0d : clock.currentTime.doubleValue(), pin, query);
    }

    // VALUED SUPPORT

    public Object getValue(Double time, String name, ValueQuery vq) {
        // Exact match within labelIndex; an unknown name gives null. The query is not passed on to
        // the proxy.
        Integer pin = (Integer) labelIndex.get(name);
        return pin == null? null : getValue(time, pin, vq); 
    }

    public Object getValue(Double time, Integer pin,  ValueQuery vq) {
        return proxy == null ? null : proxy.getValue(time.doubleValue(), pin);
    }

    public Object getValue(double time) {
        return null;
    }
    
    public Object getValue(double time, int pin) {
        return proxy == null ? null : proxy.getValue(time, pin);
    }

    public void getLiveConnections(boolean[] connected) {
        // The array's length decides which pins are checked; connected[i] is true only when pin i
        // has a bound component.
        for (int i = 0; i < connected.length; i++) {
            VPlugin$IndexedComponent indexed = (VPlugin$IndexedComponent) components.get(i);
            connected[i] = indexed != null && indexed.isAlive();
        }
    }

    public DocMode getMyMode() {
        // With no proxy the mode counts as DISPLAY.
        return proxy == null ? DocMode.DISPLAY : proxy.getDisplayMode();
    }

    public boolean isMacro() {
        return macro;
    }
    
    public boolean isPinned() {
        return proxy == null ? false : proxy.isPinned();
    }

    public void setPinned(boolean b) {
        if (proxy != null) proxy.setPinned(b);
    }

    public int compareTo(Display that) {
        if (that instanceof VPlugin) {
            // VPlugins are ordered by the ordinal of their proxy mode.
            return this.getMyMode().ordinal() - ((VPlugin)that).getMyMode().ordinal(); 
        }
        return -1; // that will go first!
    }

    public Double currentValue() {
        return 0d;
    }
    
    // SHOWCASE SUPPORT

    public void delete() {
        // The proxy is dropped when this capsule is visible, or while the proxy still points at
        // this plugin.
        if (capsule.isVisible() || proxy != null && proxy.getComponent() == this) dumpAProxy();
    }
    
    public void propertyChange(PropertyChangeEvent evt) {

        String oldCapsule = (String) evt.getOldValue();
        String newCapsule = (String) evt.getNewValue();

        // Held under the console's lock. A visibility change involving this capsule in either
        // direction lets findAProxy decide whether to reattach, search again or copy.
        synchronized (capsule.getConsole()) {
            if (capsule.isMe(oldCapsule) || capsule.isMe(newCapsule)) {
                findAProxy();
            }
        }
    }

    @Override
    public Color getColor() {
        // Black with no proxy; setColor below ignores its argument.
        return (proxy == null ? Color.black : proxy.getColor());
    }

    @Override
    public void setColor(Color arg0) {
    }
    
    public void registerInteractive() {
        // nothing to do here
    }
}
