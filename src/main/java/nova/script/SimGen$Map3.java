/*
 * Stores values in nested hash maps, component to simulator to property; put creates any missing
 * inner map, and get returns null as soon as a level is absent, so an unset key reads like a
 * stored null.
 */
package nova.script;

import java.util.HashMap;
import java.util.Map;

// A map keyed by three names: component, simulator and property.
public class SimGen$Map3 {

    private final Map map = new HashMap();

    public void put(String c, String s, String p, Object value) {
        Map bySim = (Map) map.get(c);
        if (bySim == null) map.put(c, bySim = new HashMap());
        Map byProp = (Map) bySim.get(s);
        if (byProp == null) bySim.put(s, byProp = new HashMap());
        byProp.put(p, value);
    }

    public Object get(String c, String s, String p) {
        Map bySim = (Map) map.get(c);
        if (bySim == null) return null;
        Map byProp = (Map) bySim.get(s);
        return byProp == null ? null : byProp.get(p);
    }

    /**
     * Clearing the outer map drops every inner map with it.
     */
    public void clear() {
        map.clear();
    }
}
