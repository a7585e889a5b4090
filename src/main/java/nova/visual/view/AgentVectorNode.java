/*
 * Shows an agent vector as a square-celled grid whose size comes from the attached AgentVector.
 * Either constructor attaches the item, and painting reads it back.
 */
package nova.visual.view;

import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.AgentVector;

/**
 * An agent vector: the agents' space, each cell coloured by the agents' values.
 */
public class AgentVectorNode extends AggregateNode {

    /**
     * Makes a fresh AgentVector for this view, while the other constructor wraps one that already
     * exists.
     */
    public AgentVectorNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(new AgentVector(id, base, seqNo, settings, frame));
    }

    public AgentVectorNode(AgentVector doc, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(doc);
    }

    public AgentVector getAgentItem() {
        return (AgentVector) item;
    }

    /**
     * The grid is never hexagonal here. Values are read row by row, so cell (i, j) takes values[i
     * * cols + j].
     */
    protected void paintCells(Graphics2D g, double[] values) {
        AgentVector d = (AgentVector) item;
        paintGrid(g, d.getRows(), d.getCols(), false, values);
    }

}
