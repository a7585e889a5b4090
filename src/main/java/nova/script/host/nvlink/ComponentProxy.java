package nova.script.host.nvlink;

import java.awt.Color;
import java.util.Collection;
import java.util.Vector;

import nova.common.Plottable;
import nova.common.ValueQuery;
import nova.common.Valued;
import nova.script.NSConsole;
import nova.script.host.Control;
import nova.script.host.NSComponent;
import nova.script.host.Simulator;
import nova.script.host.VPlugin;
import nova.script.util.Special;
import nova.visual.Document;
import nova.visual.Model;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * Base of the script components that show themselves through an element of the project document
 * (graphs, tables, sliders, spinners, plug-ins). It finds that element, and for displays it keeps the
 * pages' titles and sources.
 */
public abstract class ComponentProxy extends NSComponent {

    /**
     * The project document the proxies are looked up in; set from the container's console.
     */
    public Document host;

    /**
     * One title per page, as the script gives them (entries may be null).
     */
    public Object[] titleArray;

    /**
     * One list of source names per page ("x", "chip.out", "plugin.label").
     */
    public Object[] displayArray;

    /**
     * Per page a Vector of Plottable, built by getDisplayables from displayArray.
     */
    public Vector displayables = new Vector();

    /**
     * Per page a Vector of the source names that were found, in the order of displayables.
     */
    public Vector displayNames = new Vector();

    public ComponentProxy() {
        super();
    }

    public ComponentProxy(String name) {
        super(name);
    }

    /**
     * The element named moniker (case ignored) in the model named scenario ("main" is the main model),
     * if it is a viewType; else null.
     */
    public static Object findProxy(String moniker, String scenario, Class viewType, Document project) {
        if (project == null || moniker == null || viewType == null) return null;
        Model model = (scenario == null || scenario.equals("main")) ? project.getMainModel()
                : project.getModel(scenario);
        if (model == null) return null;
        Object item = model.getDocumentByName(moniker.toLowerCase());
        return viewType.isInstance(item) ? item : null;
    }

    /**
     * As above, for the first of viewTypes the element is an instance of.
     */
    public static Object findProxy(String moniker, String scenario, Class[] viewTypes, Document project) {
        if (viewTypes == null) return null;
        for (Class viewType : viewTypes) {
            Object item = findProxy(moniker, scenario, viewType, project);
            if (item != null) return item;
        }
        return null;
    }

    public Object findProxy(String moniker, String scenario, Class viewType) {
        refreshHost();
        return findProxy(moniker, scenario, viewType, host);
    }

    @Override
    public boolean setContainer(Simulator s) {
        boolean result = super.setContainer(s);
        refreshHost();
        return result;
    }

    /**
     * Takes the project of the container's console, or of the current console.
     */
    protected void refreshHost() {
        NSConsole console = simulator != null ? simulator.getConsole() : null;
        if (console == null) console = NSConsole.currentConsole;
        if (console != null && console.getProject() != null) host = console.getProject();
    }

    /**
     * A control stands for its value in script arithmetic (k * slider); text still gives its name.
     */
    @Override
    public Object getDefaultValue(Class hint) {
        if (this instanceof Control && hint != String.class) return ((Control) this).getValue();
        return super.getDefaultValue(hint);
    }

    public void setId(Long value) {
        setId(value == null ? null : Integer.valueOf(value.intValue()));
    }

    public void setSuperId(Long value) {
        setSuperId(value == null ? null : Integer.valueOf(value.intValue()));
    }

    public void setTitle(Object[] titles) {
        titleArray = titles;
    }

    public void setDisplay(Object[] displays) {
        displayArray = displays;
    }

    /**
     * Resolves every page's source names against the container. A name that names no component is
     * left out of its page.
     */
    public void getDisplayables() {
        Vector pages = new Vector(), names = new Vector();
        if (displayArray != null) {
            for (Object page : displayArray) {
                Vector sources = new Vector(), found = new Vector();
                for (Object n : new ArrayConverter().toJava(page, String.class)) {
                    if (!(n instanceof String)) continue;
                    for (String name : ((String) n).split(",")) {
                        name = name.trim();
                        if (name.length() == 0) continue;
                        Plottable source = resolve(name);
                        if (source != null) {
                            sources.add(source);
                            found.add(name);
                        }
                    }
                }
                pages.add(sources);
                names.add(found);
            }
        }
        displayables = pages;
        displayNames = names;
    }

    private Plottable resolve(String name) {
        Vector path = new Vector();
        for (String piece : name.split("\\.")) path.add(piece.trim());
        String label = (String) path.lastElement();
        NSComponent comp = lookup(simulator, path);
        if (comp != null && (path.size() < 2 || label.equals(comp.getMoniker()))) return asPlottable(comp, null);
        if (path.size() < 2) return null;
        path.remove(path.size() - 1);
        comp = lookup(simulator, path);
        if (comp instanceof Simulator) {
            Vector inner = new Vector();
            inner.add(label);
            NSComponent pin = lookup((Simulator) comp, inner);
            if (pin != null) return asPlottable(pin, null);
        }
        return comp == null ? null : asPlottable(comp, label);
    }

    private static NSComponent lookup(Simulator sim, Vector path) {
        if (sim == null) return null;
        try {
            return sim.getComponent((Vector) path.clone());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Plottable asPlottable(NSComponent comp, String label) {
        if (label == null && comp instanceof Plottable) return (Plottable) comp;
        return new Source(comp, label);
    }

    /**
     * A component shown as a Plottable: a pin of a plug-in or code chip (by label), a component that is
     * only Valued, or any component through its current value.
     */
    public static class Source implements Plottable {
        public final NSComponent component;
        public final String label;
        private Color color;

        public Source(NSComponent component, String label) {
            this.component = component;
            this.label = label;
        }

        public Object getValue(double time) {
            if (label != null) {
                if (component instanceof VPlugin) {
                    Integer pin = ((VPlugin) component).labelToPin(label);
                    return pin == null ? null : ((VPlugin) component).getValue(time, pin.intValue());
                }
                if (component instanceof Special) return ((Special) component).value(label);
            }
            if (component instanceof Valued) return ((Valued) component).getValue(time);
            return component.currentValue();
        }

        public Object getValue(double time, int pin) {
            return getValue(time);
        }

        public Color getColor() {
            return component instanceof Valued ? ((Valued) component).getColor() : color;
        }

        public void setColor(Color c) {
            if (component instanceof Valued) ((Valued) component).setColor(c);
            else color = c;
        }

        public int getPinType(int pin) {
            return component instanceof Valued ? ((Valued) component).getPinType(pin) : 0;
        }

        @Override
        public String toString() {
            return label == null ? component.getMoniker() : component.getMoniker() + "." + label;
        }
    }

    /**
     * Turns a script array (or a Java array, a collection, or one value) into a Vector of elemType.
     */
    public static class ArrayConverter {

        public Vector toJava(Object array, Class elemType) {
            Vector result = new Vector();
            if (array == null || array instanceof Undefined) return result;
            Object[] items;
            if (array instanceof NativeArray) {
                NativeArray na = (NativeArray) array;
                items = new Object[(int) na.getLength()];
                for (int i = 0; i < items.length; i++) items[i] = na.get(i, na);
            } else if (array instanceof Object[]) {
                items = (Object[]) array;
            } else if (array instanceof Collection) {
                items = ((Collection) array).toArray();
            } else {
                items = new Object[]{array};
            }
            for (Object item : items) result.add(convert(item, elemType));
            return result;
        }

        private Object convert(Object item, Class elemType) {
            Object value = ValueQuery.toJava(item);
            if (value == null || elemType == null || elemType == Object.class) return value;
            if (elemType == String.class) return value instanceof Object[] ? value : value.toString();
            if (elemType.isInstance(value)) return value;
            return Context.jsToJava(value, elemType);
        }
    }
}
