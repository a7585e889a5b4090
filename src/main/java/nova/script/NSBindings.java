package nova.script;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

// Bindings object of an NSScope that also sees a Java map (a simulator engine's bindings). Script
// writes stay in this object's own slots, so the two copies an NSScope swaps keep separate values,
// while the map is shared: a binding the engine adds later is seen by both copies.
public class NSBindings extends ScriptableObject {

    public Map map;

    public NSBindings(Map map) {
        this.map = map;
    }

    public NSBindings(Map map, Scriptable parent) {
        this.map = map;
        setParentScope(parent);
    }

    public String getClassName() {
        return "NSBindings";
    }

    public Object get(String name, Scriptable start) {
        Object v = super.get(name, start);
        if (v != NOT_FOUND || !map.containsKey(name)) return v;
        return toJS(map.get(name));
    }

    public boolean has(String name, Scriptable start) {
        return super.has(name, start) || map.containsKey(name);
    }

    public void delete(String name) {
        super.delete(name);
        map.remove(name);
    }

    public Object[] getIds() {
        Set ids = new LinkedHashSet();
        for (Object o : map.keySet()) ids.add(o);
        for (Object o : super.getIds()) ids.add(o);
        return ids.toArray();
    }

    public Object[] getAllIds() {
        Set ids = new LinkedHashSet();
        for (Object o : map.keySet()) ids.add(o);
        for (Object o : super.getAllIds()) ids.add(o);
        return ids.toArray();
    }

    private Object toJS(Object v) {
        if (v == null || v instanceof Scriptable || v instanceof String || v instanceof Number
                || v instanceof Boolean || v instanceof Undefined) return v;
        Scriptable top = getParentScope() != null ? ScriptableObject.getTopLevelScope(this) : Engine.topScope;
        return Context.javaToJS(v, top);
    }

    // A copy over the same map with this object's own slots duplicated.
    public NSBindings clone() {
        NSBindings copy = new NSBindings(map, getParentScope());
        copy.setPrototype(getPrototype());
        for (Object id : super.getAllIds()) {
            if (id instanceof String) copy.put((String) id, copy, super.get((String) id, this));
            else copy.put(((Number) id).intValue(), copy, super.get(((Number) id).intValue(), this));
        }
        return copy;
    }
}
