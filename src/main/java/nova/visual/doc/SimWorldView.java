package nova.visual.doc;

import nova.visual.NVFrame;

/**
 * The GUI proxy type of a host SimWorld: cells of a grid with agents moving over them.
 */
public abstract class SimWorldView extends DocumentView {

    protected SimWorldView(int id, String base, int seqNo, NVFrame frame) {
        super(id, base, seqNo, frame);
    }
}
