package nova.script.host;

import java.util.Map;

import nova.script.NSScope;

import org.mozilla.javascript.Context;

/**
 * A state variable whose rate of change is its 'prime' expression, or, when flows lead into it (a
 * stock captured with a single inflow), the value those flows take.
 */
public class Variable extends Stock {

    public String prime = "0";

    public static Variable newVariable(String name, Map props) {
        Variable v = (Variable) setup(new Variable(name), props);
        Object p = props.get("prime");
        if (p != null) v.prime = text(p);
        return v;
    }

    public Variable() {
    }

    public Variable(String name) {
        super(name);
    }

    public String getClassName() {
        return "Variable";
    }

    Object process(Clock clock, NSScope scope) {
        if (!inflows.isEmpty()) return super.process(clock, scope);
        try {
            Context.enter();
            return Context.toNumber(evaluate(getCode(prime), scope));
        } finally {
            Context.exit();
        }
    }

    public Object jsGet_prime() {
        return prime;
    }

    public void jsSet_prime(String exp) {
        prime = exp;
    }
}
