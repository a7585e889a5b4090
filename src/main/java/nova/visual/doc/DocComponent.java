package nova.visual.doc;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nova.common.ValueQuery;
import nova.script.host.Clock;
import nova.script.host.NSComponent;
import nova.script.host.VPlugin;
import nova.util.ClassFinder;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.util.PortRef;
import nova.visual.view.PluginNode;
import nova.visual.view.ViewNode;
import nova.xml.DocumentWriter;

/**
 * Base of plug-ins: element classes found in the plugins folder or Plugins*.jar. A plug-in has
 * input and output pins (labels from its static LABELS(Integer inputs, Integer outputs) when it
 * declares one), string properties, and at run time is the GUI proxy of a host VPlugin: the host
 * gives it a clock, strobes it each step and asks it for output values. Subclasses override the
 * runtime hooks and paint.
 */
public abstract class DocComponent extends DisplayItem implements ConnectableItem, PortedItem {

    protected int inputs;
    protected int outputs;
    protected boolean unique;
    protected final Map properties = new LinkedHashMap();
    private final Map portSources = new java.util.HashMap();
    protected volatile Clock clock;
    protected volatile boolean initialized;
    private final int initX, initY, initW, initH;

    protected DocComponent(int id, String base, int seqNo, SettingsStore settings, NVFrame frame) {
        super(id, base, seqNo, settings, frame);
        inputs = intSetting(settings, "inputs", 0);
        outputs = intSetting(settings, "outputs", 0);
        unique = boolSetting(settings, "unique", false);
        initX = intSetting(settings, "x", 0);
        initY = intSetting(settings, "y", 0);
        initW = intSetting(settings, "width", 80);
        initH = intSetting(settings, "height", 60);
    }

    /** Makes a plug-in of the named class with the standard element constructor. */
    public static DocComponent create(String className, int id, String base, int seqNo,
            SettingsStore settings, NVFrame frame) throws Exception {
        Class c = Class.forName(className, true, ClassFinder.LOADER);
        if (!DocComponent.class.isAssignableFrom(c))
            throw new ClassCastException(className + " is not a plug-in");
        Constructor k = c.getConstructor(int.class, String.class, int.class, SettingsStore.class, NVFrame.class);
        return (DocComponent) k.newInstance(id, base, seqNo, settings, frame);
    }

    public String getTag() {
        return "Plugin";
    }

    public String getIconName() {
        return "plugin";
    }

    /** Plug-ins are named after their class in the script. */
    protected String getScriptType() {
        return getClass().getSimpleName();
    }

    /** The view of the plug-in, made at its stored place and size on first use. */
    public ViewNode getViewNode() {
        if (view == null) new PluginNode(this, initX, initY, initW, initH, frame);
        return view;
    }

    // ---- pins

    /** All pin labels, inputs first: the class's LABELS(inputs, outputs), else in0.., out0... */
    public String[] getLabels() {
        try {
            Method m = getClass().getMethod("LABELS", Integer.class, Integer.class);
            String[] l = (String[]) m.invoke(null, Integer.valueOf(inputs), Integer.valueOf(outputs));
            if (l != null && l.length >= inputs + outputs) return l;
        } catch (Exception e) {
            // no labels of its own
        }
        String[] l = new String[inputs + outputs];
        for (int i = 0; i < inputs; i++) l[i] = "in" + i;
        for (int i = 0; i < outputs; i++) l[inputs + i] = "out" + i;
        return l;
    }

    public String[] getInputLabels() {
        String[] l = getLabels();
        String[] in = new String[Math.min(inputs, l.length)];
        System.arraycopy(l, 0, in, 0, in.length);
        return in;
    }

    public String[] getOutputLabels() {
        String[] l = getLabels();
        int n = Math.max(0, Math.min(outputs, l.length - inputs));
        String[] out = new String[n];
        System.arraycopy(l, inputs, out, 0, n);
        return out;
    }

    /** Records a port wired to one of this plug-in's pins. */
    public synchronized void addPortSource(int port, PortRef source) {
        List l = (List) portSources.get(Integer.valueOf(port));
        if (l == null) portSources.put(Integer.valueOf(port), l = new java.util.ArrayList());
        for (Object o : l) if (same((PortRef) o, source)) return;
        l.add(source);
    }

    public synchronized void removePortSource(int port, PortRef source) {
        List l = (List) portSources.get(Integer.valueOf(port));
        if (l == null) return;
        for (Iterator i = l.iterator(); i.hasNext();) if (same((PortRef) i.next(), source)) i.remove();
    }

    /** The ports recorded as wired to a pin. */
    public synchronized List getPortSources(int port) {
        List l = (List) portSources.get(Integer.valueOf(port));
        return l == null ? new java.util.ArrayList() : new java.util.ArrayList(l);
    }

    private static boolean same(PortRef a, PortRef b) {
        return a.getObject() == b.getObject() && a.getIndex().equals(b.getIndex());
    }

    // ---- properties

    /** Sets properties from a flat key, value, key, value... list. */
    public void setProperties(String[] flat) {
        for (int i = 0; i + 1 < flat.length; i += 2)
            if (flat[i] != null) properties.put(flat[i], flat[i + 1]);
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
        markModified();
    }

    /** Takes the properties into the plug-in's own state (subclasses read their keys here). */
    public void applyProperties() {
        refresh();
    }

    // ---- runtime (host VPlugin)

    public DocMode getMode() {
        return DocMode.DISPLAY;
    }

    public DocMode getDisplayMode() {
        return getMode();
    }

    public boolean isStateful() {
        return getMode() == DocMode.STATEFUL;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The run's clock; the first call initializes the plug-in for the run. */
    public void setClock(Clock clock) {
        this.clock = clock;
        initialized = true;
    }

    public Clock getClock() {
        return clock;
    }

    /** The value shown as the plug-in's own display value (the host's default is 1). */
    public Object getDisplayValue() {
        return Integer.valueOf(1);
    }

    /** The value an input pin receives from the running model at a time, or null. */
    protected Object getInput(double time, int pin) {
        NSComponent c = component;
        if (!(c instanceof VPlugin)) return null;
        return ((VPlugin) c).getInputAt(time, pin, ValueQuery.create());
    }

    /** An output pin's value at a time (subclasses compute it); null when it has none. */
    public Object getValue(double time, int pin) {
        return null;
    }

    public Object queryValue(double time, int pin, ValueQuery query) {
        return getValue(time, pin);
    }

    /** Called by the host every step of the run. */
    public void strobe(double time) {
        refresh();
    }

    /** Clears what the plug-in shows at the start of a run. */
    public void resetDisplay() {
        refresh();
    }

    /** Takes over the state of the plug-in that showed the run before (stateful plug-ins). */
    public void restoreAt(Double time, DocComponent old) {
        if (old != null && old != this) copyFrom(old);
        refresh();
    }

    /** The run let the plug-in go. */
    public void terminate() {
        clock = null;
        initialized = false;
        refresh();
    }

    public Color getColor() {
        return Color.black;
    }

    public void copyFrom(DocItem other) {
        super.copyFrom(other);
        if (other instanceof DocComponent) {
            DocComponent d = (DocComponent) other;
            properties.clear();
            properties.putAll(d.properties);
            inputs = d.inputs;
            outputs = d.outputs;
            unique = d.unique;
        }
    }

    /** Default appearance: a box with the name and, while running, the display value. */
    public void paint(Graphics2D g, Rectangle r) {
        g.setColor(new Color(245, 245, 235));
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(getColor());
        g.drawRect(r.x, r.y, r.width, r.height);
        FontMetrics fm = g.getFontMetrics();
        String n = getLabelText();
        g.drawString(n, r.x + (r.width - fm.stringWidth(n)) / 2, r.y + fm.getAscent() + 2);
        if (component != null) {
            String v = String.valueOf(getDisplayValue());
            g.drawString(v, r.x + (r.width - fm.stringWidth(v)) / 2, r.y + r.height / 2 + fm.getAscent() / 2);
        }
    }

    // ---- settings and XML

    protected void writeSettings(SettingsStore s) {
        super.writeSettings(s);
        s.put("x", view == null ? initX : view.getX());
        s.put("y", view == null ? initY : view.getY());
        s.put("width", view == null ? initW : view.getWidth());
        s.put("height", view == null ? initH : view.getHeight());
        s.put("inputs", inputs);
        s.put("outputs", outputs);
        s.put("unique", unique);
    }

    protected void addCommonAttributes(List a) {
        super.addCommonAttributes(a);
        if (view == null) {
            // geometry from the settings when no view was made
            for (int i = 0; i + 1 < a.size(); i += 2) {
                Object k = a.get(i);
                if ("x".equals(k)) a.set(i + 1, Integer.toString(initX));
                else if ("y".equals(k)) a.set(i + 1, Integer.toString(initY));
                else if ("width".equals(k)) a.set(i + 1, Integer.toString(initW));
                else if ("height".equals(k)) a.set(i + 1, Integer.toString(initH));
            }
        }
    }

    protected void addAttributes(List a) {
        put(a, "className", getClass().getName());
        put(a, "inputs", inputs);
        put(a, "outputs", outputs);
        super.addAttributes(a);
        put(a, "unique", unique);
    }

    protected boolean hasChildren() {
        return true;
    }

    protected void writeChildren(StringBuffer buf, int indent) {
        super.writeChildren(buf, indent);
        DocumentWriter.openTag(buf, indent, "properties");
        DocumentWriter.closeOpenTag(buf);
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            DocumentWriter.writeEmptyTag(buf, indent + 3, "entry", new String[] {
                "key", String.valueOf(e.getKey()), "value", e.getValue() == null ? "" : e.getValue().toString()});
        }
        DocumentWriter.closeTag(buf, indent, "properties");
    }
}
