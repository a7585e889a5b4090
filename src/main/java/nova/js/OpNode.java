/*
 * Operator node whose children are visited after the node itself.
 */
package nova.js;

public class OpNode extends JsNode {

    public String op;
    public JsNode[] args;

    public OpNode(String op, JsNode... args) {
        this.op = op;
        this.args = args;
    }

    /**
     * When visitOp sets visited, the children are skipped and the flag is cleared, so the next
     * traversal walks them again.
     */
    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitOp(this);

        if (visited) {
            visited = false;
            return;
        }

        for (JsNode n : args) n.accept(visitor);
    }

    @Override
    public void print(int indent) {
        for (int i = 0; i < indent; i++) System.out.print(" ");
        System.out.println(op);

        for (JsNode n : args) n.print(indent + 3);
    }
}
