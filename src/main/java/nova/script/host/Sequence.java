package nova.script.host;

import java.util.Map;

import nova.script.NSScope;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Wrapper;

/**
 * A discrete state: each step its value becomes what its 'next' expression gave at the step
 * before. The value may be any script value, not only a number.
 */
public class Sequence extends Stock {

    public String next = null;

    public static Sequence newSequence(String name, Map props) {
        Sequence s = (Sequence) setup(new Sequence(name), props);
        Object n = props.get("next");
        if (n != null) s.next = text(n);
        return s;
    }

    public Sequence() {
    }

    public Sequence(String name) {
        super(name);
    }

    public String getClassName() {
        return "Sequence";
    }

    /**
     * Without a 'next' expression the value stays as it is.
     */
    Object process(Clock clock, NSScope scope) {
        if (next == null) return current;
        try {
            Context.enter();
            return normalize(evaluate(getCode(next), scope));
        } finally {
            Context.exit();
        }
    }

    Object normalize(Object v) {
        if (v instanceof Wrapper) v = ((Wrapper) v).unwrap();
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v;
    }

    public Double currentValue() {
        return current instanceof Number ? ((Number) current).doubleValue() : Context.toNumber(current);
    }

    public Object jsGet_next() {
        return next;
    }

    public void jsSet_next(String exp) {
        next = exp;
    }
}
