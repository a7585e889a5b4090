package nova.script;

import java.util.HashMap;
import java.util.Map;

// A map keyed by two names.
public class SimGen$Map2 {

    private final Map map = new HashMap();

    public void put(String a, String b, Object value) {
        Map inner = (Map) map.get(a);
        if (inner == null) map.put(a, inner = new HashMap());
        inner.put(b, value);
    }

    public Object get(String a, String b) {
        Map inner = (Map) map.get(a);
        return inner == null ? null : inner.get(b);
    }

    public void clear() {
        map.clear();
    }
}
