package nova.js;

/**
 * Every visit returns without effect, but accept still walks the whole tree.
 */
final class SeqVisitor extends NodeVisitor {
    SeqVisitor() { }

    @Override
    public void visitLeaf(ValueNode node) {
        return;
    }

    @Override
    public void visitOp(OpNode node) {
        if (node.op.equals("seq")) {
        }

        return;
    }
}
