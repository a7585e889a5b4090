package nova.script.host;

import nova.script.Engine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

// Bridge from scripts to the console's R engine (JRI). Scripts call R.eval, R.assign and R.json
// (through Packages.nova.script.host.R, or the R_EVAL, R_ASSIGN and R_JSON helpers of nova2.js).
// Every call fails with a script error while R is off.
public class R {

    public static Rengine engine = null;

    public static void init(Rengine r) {
        engine = r;
    }

    private static Rengine check() {
        if (engine == null) throw Context.reportRuntimeError("R is not running (choose \"Enable R\" in the console; R and its JRI library must be installed)");
        return engine;
    }

    // Evaluates R code and gives numbers, strings, arrays of them, or null.
    public static Object eval(String code) {
        REXP x = check().eval(code);
        return x == null ? null : toJS(x);
    }

    // R's JSON text of the value of an R expression (RJSONIO or jsonlite, whichever is loaded).
    public static String json(String code) {
        Rengine r = check();
        REXP x = r.eval("if (exists('toJSON')) as.character(toJSON(" + code + ")) else NA");
        return x == null ? null : x.asString();
    }

    public static boolean assign(String name, Object value) {
        Rengine r = check();
        if (value instanceof NativeArray) {
            Object[] a = ((NativeArray) value).toArray();
            boolean numbers = true;
            for (Object o : a) if (!(o instanceof Number)) numbers = false;
            if (numbers) {
                double[] d = new double[a.length];
                for (int i = 0; i < a.length; i++) d[i] = ((Number) a[i]).doubleValue();
                return r.assign(name, d);
            }
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++) s[i] = Context.toString(a[i]);
            return r.assign(name, s);
        }
        if (value instanceof Number) return r.assign(name, new double[] {((Number) value).doubleValue()});
        return r.assign(name, Context.toString(value));
    }

    static Object toJS(REXP x) {
        Object[] items;
        switch (x.getType()) {
        case REXP.XT_NULL:
            return null;
        case REXP.XT_STR:
            return x.asString();
        case REXP.XT_INT:
        case REXP.XT_DOUBLE:
            return x.asDouble();
        case REXP.XT_ARRAY_STR:
            items = x.asStringArray();
            break;
        case REXP.XT_ARRAY_INT:
            int[] ints = x.asIntArray();
            items = new Object[ints.length];
            for (int i = 0; i < ints.length; i++) items[i] = Double.valueOf(ints[i]);
            break;
        case REXP.XT_ARRAY_DOUBLE:
            double[] ds = x.asDoubleArray();
            items = new Object[ds.length];
            for (int i = 0; i < ds.length; i++) items[i] = Double.valueOf(ds[i]);
            break;
        default:
            return x.toString();
        }
        if (items.length == 1) return items[0];
        Context cx = Context.enter();
        try {
            Scriptable top = Engine.topScope;
            return cx.newArray(top, items);
        } finally {
            Context.exit();
        }
    }
}
