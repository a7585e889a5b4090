/*
 * Builds, once and on first use, a map from topic name to a short HTML help text, filled in three
 * passes: primitive names from the groups of Primops.nameTable, then property names from
 * propNameTable, then one entry per component kind from COMPONENT_TEXT. describe and getTopics
 * call init before reading, so callers need no setup step. A name found in several groups keeps
 * one entry that gains an extra line for each later group. openSite climbs from a component to its
 * project window and runs that window's help-site menu action.
 */
package nova.help;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import nova.script.NSConsole;
import nova.script.Primops;
import nova.visual.DocType;
import nova.visual.MenuAction;
import nova.visual.NVFrame;
import nova.visual.SaveMode;

/**
 * The help index: for every primitive, property and component name a short text built from the
 * program's own tables (Primops.nameTable and propNameTable, the Primops host methods, the palette
 * entries); the help site is opened through the project window's Help Site item.
 */
public class HelpSetup {

    /** What each group of Primops.nameTable is used in */
    private static final String[] PRIMOP_GROUPS = {
        "any model", "a sub-model (the enclosing model's clock)", "a cell matrix", "a hexagonal cell matrix",
        "agents of a SimWorld", "agents of a NetWorld", "the cell of an agent", "a node network",
        "agents moving on a network",
    };

    /** What each group of Primops.propNameTable belongs to */
    private static final String[] PROP_GROUPS = {
        "any component", "a cell matrix", "an agent", "a node or agent collection",
    };

    /**
     * Pairs: a SaveMode constant name, then its help sentence; init steps by two, so the length
     * must be even and each even entry must name a SaveMode constant, or valueOf throws.
     */
    private static final String[] COMPONENT_TEXT = {
        "STOCK", "A stock holds a quantity that its in- and outflows change at every step.",
        "TERM", "A term is a named value computed from its expression at every step.",
        "FLOW", "A flow moves an amount per unit of time out of one stock (or a cloud) into another.",
        "COMMAND", "A command runs its code before or after each step.",
        "DINPUT", "A data input is an input pin of a sub-model; the enclosing model wires a value to it.",
        "DOUTPUT", "A data output is an output pin of a sub-model.",
        "CELLMATRIX", "A cell matrix runs one copy of a sub-model in every cell of a grid.",
        "NODENETWORK", "A node network runs one copy of a sub-model at every node of a network.",
        "AGENTVECTOR", "An agent vector runs a changing population of agents, each a copy of a sub-model.",
        "SIMWORLD", "A SimWorld places agents on the cells of a cell matrix.",
        "NETWORLD", "A NetWorld places agents on the nodes of a node network.",
        "TABLE", "A table records the values of the components wired to it.",
        "GRAPH", "A graph plots the values of the components wired to it.",
        "SLIDER", "A slider sets a value between its bounds, also while the model runs.",
        "SPINNER", "A spinner sets a value step by step, also while the model runs.",
        "ARROW", "An arrow makes one component's value available to another's expression.",
        "LABEL", "A label is text on the canvas.",
        "PLUGIN", "A plugin is a component class found in the plugins folder or a Plugins jar.",
        "CODECHIP", "A code chip is a reusable piece of program code with inputs and outputs.",
    };

    /**
     * Null until init has filled it; init uses that to run only once, and insertion order keeps
     * primitives ahead of properties and components.
     */
    private static Map<String, String> topics;
    /** Other names of topics: the component tags ("CellMatrix" for "Cell Matrix") */
    private static Map<String, String> aliases;

    public static synchronized void init() {
        if (topics != null) return;
        Map<String, String> map = new LinkedHashMap<String, String>();
        Map<String, String> other = new LinkedHashMap<String, String>();
        for (int i = 0; i < Primops.nameTable.length; i++) {
            for (String name : Primops.nameTable[i]) {
                String where = i < PRIMOP_GROUPS.length ? PRIMOP_GROUPS[i] : "group " + i;
                String old = map.get(name);
                // A repeated name keeps its first text and gains a line; e.g. a name in groups 0
                // and 2 ends with "Also used in a cell matrix."
                map.put(name, old == null ? primopText(name, where) : old + "<br>Also used in " + where + ".");
            }
        }
        for (int i = 0; i < Primops.propNameTable.length; i++) {
            for (String name : Primops.propNameTable[i]) {
                String where = i < PROP_GROUPS.length ? PROP_GROUPS[i] : "group " + i;
                String old = map.get(name);
                // Properties share the map with primitives, so a property that is also a primitive
                // adds a line to the primitive's text instead of replacing it.
                map.put(name, old == null ? "<b>" + name + "</b> is a property of " + where + "." : old + "<br>Also a property of " + where + ".");
            }
        }
        for (int i = 0; i < COMPONENT_TEXT.length; i += 2) {
            SaveMode mode = SaveMode.valueOf(COMPONENT_TEXT[i]);
            String text = "<b>" + mode.info + "</b>: " + COMPONENT_TEXT[i + 1];
            // Keyed by the mode's info text, not the constant name; put replaces any earlier entry
            // under that key.
            map.put(mode.info, text);
            try {
                // Only modes with a DocType constant of the same name get their label as an alias;
                // for the others valueOf throws and the exception is ignored.
                other.put(DocType.valueOf(mode.name()).getLabel(), mode.info);
            } catch (IllegalArgumentException e) {}
        }
        aliases = other;
        // Assigned last, because init takes a non-null topics as the sign that both maps are
        // built.
        topics = map;
    }

    /** Help text (HTML body) for a topic, or null when the topic is unknown */
    public static String describe(String topic) {
        init();
        if (topic == null) return null;
        String text = topics.get(topic.trim());
        // Lookup order: the exact trimmed name, then an alias such as a component tag mapped to
        // its topic.
        if (text == null && aliases.containsKey(topic.trim())) text = topics.get(aliases.get(topic.trim()));
        // Last try: a topic ending in "()" is looked up without those two characters, so "abs()"
        // is looked up as "abs".
        if (text == null && topic.endsWith("()")) text = topics.get(topic.substring(0, topic.length() - 2));
        return text;
    }

    /** All topics with help text, primitives first */
    public static List<String> getTopics() {
        init();
        // A fresh copy, so callers may sort it without changing the map's order.
        return new ArrayList<String>(topics.keySet());
    }

    /** Opens the help site through the Help Site item of the project window the component belongs to */
    public static void openSite(Component parent) {
        // A null parent stays null; a window is used as is; any other component is replaced by its
        // window ancestor. Owners are then followed up to a project window, so a help dialog owned
        // by one still finds it.
        Window w = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        while (w != null && !(w instanceof NVFrame)) w = w.getOwner();
        // With no project window above the component there is no menu action to run, so only a
        // beep is given.
        if (w == null) Toolkit.getDefaultToolkit().beep();
        else new MenuAction((NVFrame) w, SaveMode.HELPSITE, null).actionPerformed(null);
    }

    /** "NAME is a primitive of ...", with the argument types of its host method when it has one */
    private static String primopText(String name, String where) {
        StringBuilder b = new StringBuilder();
        // Names ending in a dot are library prefixes and get a one-line text with no argument
        // list.
        if (name.endsWith(".")) {
            b.append("<b>").append(name).append("</b> is a library prefix usable in ").append(where).append(".");
            return b.toString();
        }
        Method m = hostMethod(name);
        b.append("<b>").append(name).append("(");
        if (m != null) {
            String sep = "";
            for (Class c : m.getParameterTypes()) {
                // A console parameter is left out of the shown signature; e.g. parameters
                // (NSConsole, double, Object) show as "(double, value)".
                if (c == NSConsole.class) continue;
                b.append(sep).append(c == Object.class ? "value" : c.getSimpleName().toLowerCase());
                sep = ", ";
            }
        }
        b.append(")</b> is a primitive function usable in ").append(where).append(".");
        if (m != null) {
            Class r = m.getReturnType();
            b.append("<br>It is computed by the host");
            // A void host method gets no "returns" clause; a double return reads "and returns a
            // double".
            if (r != void.class) b.append(" and returns a ").append(r == Object.class ? "value" : r.getSimpleName().toLowerCase());
            b.append(".");
        } else {
            b.append("<br>It is defined by the script library.");
        }
        return b.toString();
    }

    private static Method hostMethod(String name) {
        for (Method m : Primops.class.getMethods()) {
            // A primitive maps to the public method with its name plus an underscore, e.g. foo
            // looks for foo_; the first match that getMethods reports is used.
            if (m.getName().equals(name + "_") && Modifier.isPublic(m.getModifiers())) return m;
        }
        return null;
    }
}
