package nova.js;

public abstract class JsNode {
    public boolean visited = false;

    /**
     * Static, so one build's "function" affects how the next array is read.
     */
    public static boolean insideFunction = false;

    /*
     * Convert an object to a JsNode.  The object may be either a value, or
     * an array whose first element may name the operation; all elements are converted recursively.
     */
    public static JsNode build(Object o) {
        // Non-arrays, meaning strings, numbers and null, become leaves.
        if (!(o instanceof Object[])) {
            return new ValueNode(o);
        }

        Object[] on = (Object[]) o;
        // An empty array becomes a seq with no arguments.
        if (on.length == 0) {
            insideFunction = false;
            return new OpNode("seq");
        }

        int start = 0;
        boolean skipFirstNode = false;

        String op;
        // A leading string names the op: ["name","x"] becomes name(x). Right after "function" the
        // flag is on, so the next array is read as a seq even if it starts with a string. The
        // parameter list ["a","b"] therefore becomes seq(a, b), not op a with argument b.
        if (on[0] instanceof String && !insideFunction) {
            op = (String) on[0];

            // After a function operator, the next array (its parameter list) is read as a sequence
            if (op.equals("function")) insideFunction = true;

            start = 1;
            skipFirstNode = true;
        } else {
            // Clear the function flag
            if (insideFunction) insideFunction = false;

            // This is a synthesized operation used for a sequence of operations
            op = "seq";
        }

        // The op string is not an argument, so ["name","x"] has one argument.
        JsNode[] args = new JsNode[on.length - (skipFirstNode ? 1 : 0)];
        for (int i = start; i < on.length; i++) {
            args[i - (skipFirstNode ? 1 : 0)] = build(on[i]);
        }

        return new OpNode(op, args);
    }

    public abstract void accept(NodeVisitor v);

    public abstract void print(int indent);
}
