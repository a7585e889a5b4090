/*
 * Gathers the names declared by each "var" statement into the shared vector.
 */
package nova.js;

import java.util.Vector;

final class VarCollector extends NodeVisitor {
    final Vector vars;

    VarCollector(Vector vars) {
        this.vars = vars;
    }

    @Override
    public void visitLeaf(ValueNode node) {
        return;
    }

    @Override
    public void visitOp(OpNode node) {
        if (node.op.equals("var")) {
            Vector nodes = JSParser.collectSeqNames(node.args[0]);
            // Makes accept skip the declarator list, so the initializers are never walked.
            node.args[0].visited = true;
            vars.addAll(nodes);
        }

        return;
    }
}
