package nova.script.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import nova.script.Engine;
import nova.script.SimGen;
import nova.script.host.Project;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;

// Conversions between script values and Java values used by the generators and host classes.
public class NSUtil {

    public static boolean nullValue(Object o) {
        return o == null || o instanceof Undefined || o == UniqueTag.NOT_FOUND || o == UniqueTag.NULL_VALUE;
    }

    public static Object undefToNull(Object o) {
        return nullValue(o) ? null : o;
    }

    // A schema as a Map: an object is used as is, a SimGen is passed through, a name is looked up in
    // the project's schemas and then in the global __classreg__.
    public static Object toScenario(Object source, Project project) {
        if (nullValue(source)) return null;
        if (source instanceof SimGen || source instanceof Map) return source;
        if (source instanceof NativeJavaObject) return toScenario(((NativeJavaObject) source).unwrap(), project);
        if (source instanceof CharSequence) {
            String name = source.toString();
            Object found = null;
            if (project != null) found = project.schemas.get(name);
            if (found == null && project == null && Project.current != null) found = Project.current.schemas.get(name);
            if (found == null) {
                Object reg = Engine.getGlobal("__classreg__");
                if (reg instanceof Map) found = ((Map) reg).get(name);
            }
            if (found == null) throw Context.reportRuntimeError("No schema named '" + name + "'");
            return found;
        }
        return source;
    }

    // A mutable copy of a script object (or a Map), keeping the key order; null for no value.
    public Map toMap(Object o) {
        if (nullValue(o)) return null;
        if (o instanceof Wrapper) o = ((Wrapper) o).unwrap();
        Map result = new LinkedHashMap();
        if (o instanceof Scriptable) {
            Scriptable s = (Scriptable) o;
            for (Object id : s.getIds()) {
                Object v = id instanceof Number ? ScriptableObject.getProperty(s, ((Number) id).intValue())
                        : ScriptableObject.getProperty(s, id.toString());
                result.put(id.toString(), toJavaValue(v));
            }
        } else if (o instanceof Map) {
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                result.put(e.getKey(), toJavaValue(e.getValue()));
            }
        } else {
            throw Context.reportRuntimeError(o + " is not an object");
        }
        return result;
    }

    public Vector toVector(NativeArray a) {
        Vector v = new Vector();
        if (a == null) return v;
        for (int i = 0; i < (int) a.getLength(); i++) v.add(toJavaValue(a.get(i, a)));
        return v;
    }

    // Strings become java.lang.String, wrapped Java objects are unwrapped, missing values are null;
    // script objects and functions stay as they are.
    public static Object toJavaValue(Object v) {
        if (nullValue(v)) return null;
        if (v instanceof Wrapper) return ((Wrapper) v).unwrap();
        if (v instanceof CharSequence) return v.toString();
        return v;
    }

    public static String argsToList(Collection c) {
        StringBuffer b = new StringBuffer();
        for (Object o : c) {
            if (b.length() > 0) b.append(", ");
            b.append(o);
        }
        return b.toString();
    }

    // A string holding an array literal ("[...]") becomes a Java array; any other string is kept.
    public static Object stringToArray(String s) {
        String t = s.trim();
        if (!(t.startsWith("[") && t.endsWith("]"))) return s;
        Context cx = Context.enter();
        try {
            Object v = cx.evaluateString(Engine.topScope, "(" + t + ")", "<array>", 1, null);
            return v instanceof NativeArray ? new NSUtil().toVector((NativeArray) v).toArray() : s;
        } catch (RuntimeException e) {
            return s;
        } finally {
            Context.exit();
        }
    }

    public static Object javaToJSArray(Scriptable scope, Object[] items) {
        Context cx = Context.enter();
        try {
            Scriptable top = scope == null ? Engine.topScope : ScriptableObject.getTopLevelScope(scope);
            Object[] js = new Object[items.length];
            for (int i = 0; i < items.length; i++) js[i] = javaToJS(items[i], top);
            return cx.newArray(top, js);
        } finally {
            Context.exit();
        }
    }

    public static Object javaToJS(Object o, Scriptable scope) {
        if (o == null || o instanceof Scriptable || o instanceof String || o instanceof Number
                || o instanceof Boolean || o instanceof Undefined) return o;
        if (o instanceof CharSequence) return o.toString();
        if (o instanceof Object[]) return javaToJSArray(scope, (Object[]) o);
        if (o instanceof Collection) return javaToJSArray(scope, ((Collection) o).toArray());
        Scriptable top = scope == null ? Engine.topScope : ScriptableObject.getTopLevelScope(scope);
        return Context.javaToJS(o, top);
    }

    public static Double toDouble(Object o) {
        o = toJavaValue(o);
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Context.toNumber(o);
    }

    public static Integer toInteger(Object o) {
        Double d = toDouble(o);
        return d == null ? null : Integer.valueOf((int) Math.floor(d + 1e-9));
    }

    public static Object[][] jsToJavaMatrix(NativeArray a) {
        Object[][] m = new Object[(int) a.getLength()][];
        for (int i = 0; i < m.length; i++) {
            Object row = toJavaValue(a.get(i, a));
            if (row instanceof NativeArray) {
                NativeArray r = (NativeArray) row;
                m[i] = new Object[(int) r.getLength()];
                for (int j = 0; j < m[i].length; j++) m[i][j] = toJavaValue(r.get(j, r));
            } else if (row instanceof Object[]) {
                m[i] = (Object[]) row;
            } else {
                m[i] = new Object[] {row};
            }
        }
        return m;
    }

    // Row and column from either an object {row, col} (or an array [row, col]) or two numbers.
    public static Integer[] coordsOrInts(Object a, Object b, String who) {
        Object[] p = pairOf(a, b, "row", "col", "row and column", who);
        return new Integer[] {toInteger(p[0]), toInteger(p[1])};
    }

    // x and y from either an object {x, y} (or an array [x, y]) or two numbers.
    public static Double[] locationOrDoubles(Object a, Object b, String who) {
        Object[] p = pairOf(a, b, "x", "y", "x and y", who);
        return new Double[] {toDouble(p[0]), toDouble(p[1])};
    }

    // The two values from either an object {k1, k2} (or an array) in a, or a and b themselves.
    private static Object[] pairOf(Object a, Object b, String k1, String k2, String what, String who) {
        a = toJavaValue(a);
        if (a instanceof Scriptable && nullValue(b)) {
            Scriptable s = (Scriptable) a;
            Object p, q;
            if (a instanceof NativeArray) {
                p = s.get(0, s);
                q = s.get(1, s);
            } else {
                p = ScriptableObject.getProperty(s, k1);
                q = ScriptableObject.getProperty(s, k2);
            }
            if (nullValue(p) || nullValue(q))
                throw Context.reportRuntimeError(who + ": expected {" + k1 + ", " + k2 + "}, not " + Context.toString(a));
            return new Object[] {p, q};
        }
        if (nullValue(a) || nullValue(b)) throw Context.reportRuntimeError(who + ": " + what + " expected");
        return new Object[] {a, b};
    }

    // Wraps onto 0 .. n-1 (a positive remainder): wrap(-1, 10) is 9.
    public static Integer wrap(Integer v, Integer n) {
        if (v == null || n == null || n.intValue() <= 0) return v;
        int r = v.intValue() % n.intValue();
        return r < 0 ? r + n.intValue() : r;
    }

    public static Double wrap(Double v, Integer n) {
        if (v == null || n == null || n.intValue() <= 0) return v;
        double r = v.doubleValue() % n.intValue();
        return r < 0 ? r + n.intValue() : r;
    }

    // An (x, y) pair wrapped onto the grid: x by the columns, y by the rows.
    public static Double[] wrap(Double[] xy, Integer rows, Integer cols) {
        return new Double[] {wrap(xy[0], cols), wrap(xy[1], rows)};
    }
}
