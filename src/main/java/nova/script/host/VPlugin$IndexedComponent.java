/*
 * Binds one VPlugin input pin to the component wired to it, together with an optional expression
 * naming what to read from that component. The owning VPlugin stores these by pin index, fills
 * them from its pin map and asks them for values through getInputAt. getValue dispatches on the
 * component's type: a CodeChip evaluates the expression and handles function results according to
 * the query's eval mode, and other providers are asked directly.
 */
package nova.script.host;

import nova.common.EvalMode;
import nova.common.Valued;
import nova.common.ValueQuery;
import nova.script.NSScope;
import nova.script.util.NSUtil;
import nova.script.util.PinnedValueProvider;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class VPlugin$IndexedComponent {
    public NSComponent component;
    public String expression;
    final VPlugin owner;

    public VPlugin$IndexedComponent(VPlugin owner, NSComponent component, String expression) {
        this.owner = owner;
        
        this.component = component;
        this.expression = expression;
    }

    public Object getValue(Double time) {
        return getValue(time, ValueQuery.create());
    }

    public Object getValue(Double time, ValueQuery vq) {
        // For a CodeChip the expression picks what to read; a function result is handled according
        // to the query's eval mode.
        if (component instanceof CodeChip) {

            Object retval = null; 
            NSScope scope = owner.simulator.scope;
            Context cx = Context.enter();
            try{
                retval = ((CodeChip) component).value(expression);

                // Non-function results are returned as they are, without conversion.
                if (!(retval instanceof NativeFunction)) {
                    return retval;
                }
                NativeFunction  fn = (NativeFunction) retval;

                // we need to get it back to its native type if there's
                // been no eval
                
                if (vq.getEvalMode().equals(EvalMode.NOEVAL)) {
                    retval = fn;
                } else if (vq.getEvalMode().equals(EvalMode.EVAL)) {
                    retval = fn.call(cx, scope, scope, new Object[] {NSUtil.javaToJS(vq.getArgument(), scope)});
                } else {
                    retval = fn.call(cx, scope, scope, new Object[] {time, vq.getParameter()});
                }
                retval = ValueQuery.convert(vq.getEvalMode(), retval);
                return retval;

            } finally {
                // Pairs the Context.enter above even when the chip or the call throws.
                Context.exit(); 
            }
        }
        
        // A null component, or one that is neither kind of provider, yields null; a Valued
        // component ignores the expression.
        if (this.component != null) {
            if (this.component instanceof PinnedValueProvider) return ((PinnedValueProvider)this.component).getValue(time, this.expression, vq);
            if (this.component instanceof Valued) return ((Valued)this.component).getValue(time.doubleValue());
        }
        return null;
    }

    public boolean isAlive() {
        return component != null;
    }

    public String toString() {
        return "[" + component + " " + expression + "]";
    }
}
