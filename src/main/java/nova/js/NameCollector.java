/*
 * Walks a JsNode tree and adds each plain name, and each dotted path such as "a.b.c", to the
 * shared vector.
 */
package nova.js;

import java.util.Vector;

final class NameCollector extends NodeVisitor {
    final Vector found;

    NameCollector(Vector found) {
        this.found = found;
    }

    @Override
    public void visitLeaf(ValueNode node) {
        return;
    }

    @Override
    public void visitOp(OpNode node) {
        if (node.op.equals("name")) {
            // A for-in over a var puts the declarator op, which carries the variable's name, in
            // place of a value.
            if (node.args[0] instanceof OpNode) {
                found.add(((OpNode) node.args[0]).op);
            } else {
                found.add((String) ((ValueNode) node.args[0]).value);
            }
        } else if (node.op.equals("dot")) {
            // dottedName marks this node visited, so accept skips its children and the left-hand
            // name is not added a second time.
            found.add(JSParser.dottedName(node));
        }

        return;
    }
}
