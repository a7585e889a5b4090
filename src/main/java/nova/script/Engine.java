package nova.script;

import java.util.HashMap;
import java.util.Map;

import nova.script.host.Simulator;
import nova.script.rhino.Global;
import nova.script.rhino.RhinoShell;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

// Script engine of one simulator: the bindings it puts are visible to the scripts run in that
// simulator's scope (newNSScope wraps them). The static scopes all point at the Global of the
// shell that was built last; RhinoShell sets them before any host class loads.
public class Engine extends ScriptableObject {

    public static Scriptable scope, topScope, globalScope, sharedScope, topLevelScope;

    static {
        RhinoShell.installFactory();
    }

    public Map bindings = new HashMap();

    public Engine(Simulator owner) {
    }

    public String getClassName() {
        return "Engine";
    }

    public static void setScopes(Scriptable global) {
        scope = topScope = globalScope = sharedScope = topLevelScope = global;
    }

    public void put(String name, Object value) {
        bindings.put(name, value);
    }

    // Script code reads "bindings" as the Java map (newNSScope passes it on), and any bound name
    // directly.
    public Object get(String name, Scriptable start) {
        if ("bindings".equals(name)) return bindings;
        if (bindings.containsKey(name)) return bindings.get(name);
        return super.get(name, start);
    }

    public boolean has(String name, Scriptable start) {
        return "bindings".equals(name) || bindings.containsKey(name) || super.has(name, start);
    }

    // Evaluates source in the global scope and returns the raw script value.
    public static Object evalGlobal(String src) {
        if (topScope == null) throw new IllegalStateException("No script interpreter has been started");
        Context cx = Context.enter();
        try {
            return cx.evaluateString(topScope, src, "<global>", 1, null);
        } finally {
            Context.exit();
        }
    }

    // The Java value of a global: wrapped objects unwrapped, missing or undefined as null.
    public static Object getGlobal(String name) {
        if (topScope == null) return null;
        Context.enter();
        try {
            return NSUtil.toJavaValue(ScriptableObject.getProperty(topScope, name));
        } finally {
            Context.exit();
        }
    }

    // Evaluates source in the given shell's Global on the calling thread: script strings come back
    // as Java strings, undefined as null, anything else raw. Script errors go to that shell's
    // output and give null.
    public static Object eval(String src, Global g) {
        Context cx = Context.enter();
        RhinoShell shell = g == null ? null : g.shell;
        if (shell != null) RhinoShell.setCurrent(shell);
        try {
            Object v = cx.evaluateString(g != null ? g : topScope, src, "<console>", 1, null);
            if (NSUtil.nullValue(v)) return null;
            return v instanceof CharSequence ? v.toString() : v;
        } catch (RhinoException e) {
            RhinoShell.pushError(RhinoShell.errorText(e));
            return null;
        } finally {
            Context.exit();
        }
    }

    // Compiles without binding to a scope; the script is run later with exec(cx, scope).
    public static Script compile(String src) {
        Context cx = Context.enter();
        try {
            return cx.compileString(src, "<code>", 1, null);
        } finally {
            Context.exit();
        }
    }

    // The value a name has where a function was defined (its scope chain), or null; so a global
    // helper handed a callback can reach the caller's bindings (CELLS, AGENTS ...).
    public static Object lookup(Object from, String name) {
        if (!(from instanceof Scriptable)) return null;
        for (Scriptable s = ((Scriptable) from).getParentScope(); s != null; s = s.getParentScope()) {
            Object v = ScriptableObject.getProperty(s, name);
            if (v != Scriptable.NOT_FOUND && !(v instanceof Undefined)) return v;
        }
        return null;
    }
}
