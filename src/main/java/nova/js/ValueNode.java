/*
 * Leaf node of the JsNode tree holding one value: visitors reach it through visitLeaf, and print
 * writes it after indent spaces.
 */
package nova.js;

public class ValueNode extends JsNode {

    public Object value;

    public ValueNode(Object value) {
        this.value = value;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitLeaf(this);
    }

    @Override
    public void print(int indent) {
        for (int i = 0; i < indent; i++) System.out.print(" ");
        System.out.println(value);
    }
}
