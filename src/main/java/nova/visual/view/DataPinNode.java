package nova.visual.view;

import nova.visual.NVFrame;
import nova.visual.doc.DocItem;

/**
 * A fixed-size pin of the model (data input or output).
 */
public abstract class DataPinNode extends ViewNode {

    public static final int SIZE = 26;

    protected DataPinNode(DocItem d, int x, int y, NVFrame frame) {
        super(x, y, SIZE, SIZE, frame);
        attach(d);
    }

    public boolean isResizable() {
        return false;
    }

}
