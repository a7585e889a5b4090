package nova.visual.doc;

import nova.visual.NVFrame;
import nova.visual.doc.util.UtilItem;

/**
 * The GUI proxy type of a host Flow: a rate expression between two stocks (or clouds).
 */
public abstract class FlowDoc extends UtilItem {

    protected FlowDoc(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }
}
