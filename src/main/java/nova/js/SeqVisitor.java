package nova.js;

import java.util.Vector;

/**
 * Collects the names of a declaration list: each entry of the seq is an op named by its variable.
 * The entries' initializers are not walked.
 */
final class SeqVisitor extends NodeVisitor {
    final Vector nodes;

    SeqVisitor(Vector nodes) {
        this.nodes = nodes;
    }

    @Override
    public void visitLeaf(ValueNode node) {
        return;
    }

    @Override
    public void visitOp(OpNode node) {
        if (node.op.equals("seq")) {
            for (JsNode n : node.args) if (n instanceof OpNode) nodes.add(((OpNode) n).op);
            node.visited = true;
        }

        return;
    }
}
