package nova.js;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;

/*
 * Given the parse of a Javascript program, this code will attempt to find free names in
 * the program.  These are names which cannot easily be tracked to their scoping.
 *
 * A free name is one that is a name in lexical scope and is not an argument
 * or a local variable within the enclosing function.
 */

public class FreeNameFinder {

    private JsNode root;
    private Collection excluded;
    /**
     * Names currently in scope. seq and function visits pop back to their starting size when they
     * finish.
     */
    private Stack boundNames = new Stack();

    /**
     * Find all free names under root.
     *
     * @param root top of the parse tree
     * @param excluded exclude addresses that start with any name in this collection
     */
    public FreeNameFinder(JsNode root, Collection excluded) {
        this.root = root;
        // Only the root of each excluded path counts, so "antworld.AGENTS" excludes every name
        // antworld.
        this.excluded = toRootNames(excluded);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Collection toRootNames(Collection names) {
        HashSet nameSet = new HashSet();

        // Elements must be Strings.
        for (String s : (Collection<String>) names) {
            int dot = s.indexOf('.');
            if (dot >= 0) {
                s = s.substring(0, dot);
            }
            nameSet.add(s);
        }

        return nameSet;
    }

    public HashSet findFree() {
        HashSet freeNames = new HashSet();

        visit(root, freeNames);

        return freeNames;
    }

    public void visitAll(JsNode[] nodes, HashSet freeNames) {
        for (JsNode n : nodes) {
            visit(n, freeNames);
        }
    }

    public void visit(JsNode n, HashSet freeNames) {
        // A leaf is a name only under a "name" node; operators, string literals, numbers and
        // property names are other leaves.
        if (n instanceof ValueNode) {
            return;
        }

        OpNode on = (OpNode) n;

        if (on.op.equals("name")) {
            // A for-in over a var holds its declarator, an op named by the variable, in the name.
            String s = on.args[0] instanceof OpNode ? ((OpNode) on.args[0]).op : (String) ((ValueNode) on.args[0]).value;
            if (!boundNames.contains(s) && !excluded.contains(s)) {
                freeNames.add(s);
            }
        } else if (on.op.equals("toplevel")) {
            for (JsNode m : on.args) visit(m, freeNames);
        } else if (on.op.equals("dot")) {
            // The right side should not be considered as a name - it is actually a property
            visit(on.args[0], freeNames);
        } else if (on.op.equals("seq")) {
            // Names declared inside the sequence are dropped when it ends, so a var is scoped to
            // its enclosing seq.
            int base = boundNames.size();
            for (JsNode sub : on.args) visit(sub, freeNames);
            while (boundNames.size() > base) {
                boundNames.pop();
            }
        } else if (on.op.equals("var")) {
            // args[0] is a seq of declarators. Each declarator is an OpNode whose op is the
            // declared name and whose args hold the initializer, if any.
            OpNode var = (OpNode) on.args[0];

            // Register each declared variable, then visit its initializer
            for (JsNode m : var.args) {
                OpNode mvar = (OpNode) m;
                // The name is pushed before its initializer is visited, so in "var x = x" the
                // right-hand x counts as bound.
                boundNames.push(mvar.op);
                visitAll(mvar.args, freeNames);
            }
        } else if (on.op.equals("function")) {
            final int base = boundNames.size();
            // args[0] is the function name and is never visited, so function names are never
            // reported. args[1] is the parameter list, which JsNode.build turns into a seq.
            OpNode parameters = (OpNode) on.args[1];

            for (JsNode m : parameters.args) {
                if (m instanceof ValueNode) {
                    ValueNode vm = (ValueNode) m;
                    if (vm.value instanceof String) {
                        boundNames.push((String) vm.value);
                    }
                } else {
                    // Parameter entries that are not plain values are visited as expressions.
                    visit(m, freeNames);
                }
            }

            // args[2] is the body; the parameters are popped only after it.
            visit(on.args[2], freeNames);
            while (boundNames.size() > base) boundNames.pop();
        } else {
            // Any other op visits all of its arguments in order and leaves the scope unchanged.
            visitAll(on.args, freeNames);
        }
    }
}
