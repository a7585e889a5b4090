/*
 * Holds a script expression, by default "0", that reset compiles and exec runs in a given scope.
 * The factory reads "when" and "exp" from the property map: postProc is true unless "when" equals
 * "pre" in any case. setChanger wraps a statement body in an immediately called function and
 * clears the compiled script.
 */
package nova.script.host;

import java.util.Map;

import nova.script.Engine;
import nova.script.NSScope;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

/**
 *
 * Non-rated state variable update ('command').
 *
 */
public class Command extends NSComponent {

    private static NativeFunction newCommandFunction =
            (NativeFunction) Engine.evalGlobal("newCommand");

    public static Command newCommand(String name, Map props) {
        Command result;
        String changer = (String) props.get("when");
        // For example "PRE" gives false, while "post" or a missing "when" gives true.
        boolean postProc = changer == null || !"pre".equalsIgnoreCase(changer);
        result = (Command) newCommandFunction.call(Context.getCurrentContext(),
                Engine.scope, Engine.scope, new Object[]{
                name,
                postProc
        });
        Object exp = props.get("exp");
        if (exp != null) result.expression = exp.toString();
        return result;
    }

    public String expression = "0";
    private Script compiled;
    private boolean postProc = false;

    public Command() {
        super();
    }

    public Command(String name, Boolean postProc) {
        super(name);
        this.postProc = postProc;
    }

    @Override
    public boolean reset(Clock clock, NSScope scope) {
        super.reset(clock);
        // Compiles only when nothing is compiled, so changing expression directly takes effect
        // only after setChanger clears compiled.
        if (compiled == null) compiled = getCode(expression);
        return true;
    }

    @Override
    public String getClassName() {
        return "Command";
    }

    public void exec(NSScope scope) {
        // Needs a prior reset, so compiled is set, and a current Rhino context.
        compiled.exec(Context.getCurrentContext(), scope);
    }

    public Object jsGet_exp() {
        return expression;
    }

    public void setChanger(String changer) {
        // Add function wrapper so script doesn't return value
        expression = String.format("(function(){%s})()", changer);
        compiled = null;
    }

    public boolean isPostProc() {
        return postProc;
    }

    @Override
    public Double currentValue() {
        return 0.0;
    }
}
