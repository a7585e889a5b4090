package nova.js;

public abstract class NodeVisitor {
    /**
     * Any node that is not a ValueNode is cast to OpNode.
     */
    void dispatch(JsNode node) {
        if (node instanceof ValueNode)
            visitLeaf((ValueNode) node);
        else
            visitOp((OpNode) node);
    }

    abstract void visitLeaf(ValueNode v);

    abstract void visitOp(OpNode op);
}
