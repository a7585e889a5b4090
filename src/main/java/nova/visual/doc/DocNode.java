package nova.visual.doc;

import nova.visual.NVFrame;

/**
 * A diagram node with an expression (stock, term, command).
 */
public abstract class DocNode extends Document {

    protected DocNode(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }
}
