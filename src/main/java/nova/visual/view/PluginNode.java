package nova.visual.view;

import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.doc.DocComponent;

/**
 * The view of a plug-in element: the plug-in paints itself into the view's box; its pins are the
 * plug-in's input and output labels.
 */
public class PluginNode extends ViewNode {

    public PluginNode(DocComponent component, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w > 0 ? w : 80, h > 0 ? h : 60, frame);
        attach(component);
    }

    public DocComponent getComponentItem() {
        return (DocComponent) item;
    }

    public boolean hasPins() {
        return getInputNames().length + getOutputNames().length > 0;
    }

    protected void paintShape(Graphics2D g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            getComponentItem().paint(g2, getBounds());
        } finally {
            g2.dispose();
        }
    }

}
