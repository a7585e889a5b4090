package nova.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nova.script.NSScope;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A request for a value from an aggregate or a plug-in pin: what is asked (the query type), about which
 * element (the argument: an id, or a GridPoint for a cell), and how a function result is treated.
 */
public class ValueQuery {

    public enum QueryType {
        AGGTYPE, CHANGES, DATA, VECTORDATA, MATRIXDATA, NETWORKDATA, GRIDDIMENSION, LAYOUT, VIEWUPDATER,
        AGENTCOUNT, AGENTIDS, AGENTLIST, AGENTBIRTHS, AGENTDEATHS, AGENTAGE, COMPONENT, VECTORCOMPONENT,
        NODECOUNT, NODELIST
    }

    private static final Map<String, QueryType> ALIASES = new HashMap<String, QueryType>();

    static {
        for (QueryType t : QueryType.values()) ALIASES.put(t.name(), t);
        ALIASES.put("COUNT", QueryType.AGENTCOUNT);
        ALIASES.put("IDS", QueryType.AGENTIDS);
        ALIASES.put("LIST", QueryType.AGENTLIST);
        ALIASES.put("BIRTHS", QueryType.AGENTBIRTHS);
        ALIASES.put("DEATHS", QueryType.AGENTDEATHS);
        ALIASES.put("AGE", QueryType.AGENTAGE);
        ALIASES.put("VECTOR", QueryType.VECTORDATA);
        ALIASES.put("MATRIX", QueryType.MATRIXDATA);
        ALIASES.put("NETWORK", QueryType.NETWORKDATA);
    }

    private QueryType type;
    private Object argument;
    private EvalMode evalMode = EvalMode.NOEVAL;

    public ValueQuery(QueryType type, Object argument) {
        this.type = type == null ? QueryType.DATA : type;
        this.argument = argument;
    }

    public static ValueQuery create() {
        return new ValueQuery(QueryType.DATA, null);
    }

    /**
     * kind names a query type, ignoring case (also the short forms count, ids, list, births, deaths, age,
     * vector, matrix, network); null or an unknown kind asks for DATA. key is the element: a number becomes
     * an Integer when whole, a [row, col] array or {row, col} object becomes a GridPoint.
     */
    public static ValueQuery create(String kind, Object key) {
        return new ValueQuery(typeOf(kind), toKey(key));
    }

    public static ValueQuery parse(String kind, Object key) {
        return create(kind, key);
    }

    public static QueryType typeOf(String kind) {
        if (kind == null) return QueryType.DATA;
        QueryType t = ALIASES.get(kind.trim().replace(" ", "").toUpperCase(Locale.ROOT));
        return t == null ? QueryType.DATA : t;
    }

    /**
     * Turns a Java result into a script value: collections and arrays become JS arrays, enums their name.
     */
    public static Object convert(String kind, Object result, NSScope scope) {
        return toJS(result, scope);
    }

    public static Object toResult(String kind, Object result, NSScope scope) {
        return toJS(result, scope);
    }

    /**
     * NOEVAL keeps the value as is (a function stays a function); the other modes turn the script result
     * into Java: undefined becomes null, wrapped objects are unwrapped, arrays become Object[].
     */
    public static Object convert(EvalMode mode, Object value) {
        if (mode == EvalMode.NOEVAL) return value;
        return toJava(value);
    }

    public static Object toJava(Object value) {
        if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) return null;
        if (value instanceof Wrapper) return ((Wrapper) value).unwrap();
        if (value instanceof ConsString) return value.toString();
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            Object[] result = new Object[(int) array.getLength()];
            for (int i = 0; i < result.length; i++) result[i] = toJava(array.get(i, array));
            return result;
        }
        return value;
    }

    public static Object toJS(Object value, Scriptable scope) {
        if (value == null) return null;
        if (value instanceof Enum) return ((Enum) value).name();
        if (value instanceof Collection) value = ((Collection) value).toArray();
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            Object[] js = new Object[items.length];
            for (int i = 0; i < items.length; i++) js[i] = toJS(items[i], scope);
            if (scope == null) return js;
            Context cx = Context.getCurrentContext();
            boolean entered = cx == null;
            if (entered) cx = Context.enter();
            try {
                return cx.newArray(scope, js);
            } finally {
                if (entered) Context.exit();
            }
        }
        if (value instanceof Number || value instanceof String || value instanceof Boolean
                || value instanceof Scriptable) return value;
        return scope == null ? value : Context.javaToJS(value, scope);
    }

    private static Object toKey(Object key) {
        key = toJava(key);
        if (key instanceof Number) {
            double d = ((Number) key).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return Integer.valueOf((int) d);
            return Double.valueOf(d);
        }
        if (key instanceof Object[]) {
            Object[] pair = (Object[]) key;
            if (pair.length == 2 && pair[0] instanceof Number && pair[1] instanceof Number)
                return new GridPoint(((Number) pair[0]).intValue(), ((Number) pair[1]).intValue());
        }
        if (key instanceof Scriptable) {
            Scriptable s = (Scriptable) key;
            Object row = ScriptableObject.getProperty(s, "row"), col = ScriptableObject.getProperty(s, "col");
            if (row instanceof Number && col instanceof Number)
                return new GridPoint(((Number) row).intValue(), ((Number) col).intValue());
        }
        return key;
    }

    public QueryType getType() {
        return type;
    }

    public QueryType getQueryType() {
        return type;
    }

    public Object getArgument() {
        return argument;
    }

    public Object getKey() {
        return argument;
    }

    public Object getParameter() {
        return argument;
    }

    public EvalMode getEvalMode() {
        return evalMode;
    }

    public void setEvalMode(EvalMode evalMode) {
        this.evalMode = evalMode == null ? EvalMode.NOEVAL : evalMode;
    }

    /**
     * A plug-in position (x, y) asks about the cell at row y, column x.
     */
    public void setPosition(IntPair position) {
        if (position == null || position instanceof GridPoint) argument = position;
        else argument = new GridPoint(position.getSecond(), position.getFirst());
    }

    public void setIndex(int index) {
        argument = Integer.valueOf(index);
    }

    @Override
    public String toString() {
        return "[ValueQuery " + type + " " + argument + " " + evalMode + "]";
    }
}
