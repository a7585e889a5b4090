/*
 * Shows a NetWorld item, either building a fresh item or wrapping an existing one. paintCells
 * draws the node ring with the item's shown links first and then its shown agents, so the agents
 * lie on top. Both use the item's node count.
 */
package nova.visual.view;

import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.NetWorld;

/**
 * A world of agents moving over a node network.
 */
public class NetWorldNode extends AggregateNode {

    public NetWorldNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(new NetWorld(id, base, seqNo, settings, frame));
    }

    public NetWorldNode(NetWorld doc, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(doc);
    }

    protected void paintCells(Graphics2D g, double[] values) {
        NetWorld d = (NetWorld) item;
        paintRing(g, d.getCount(), values, d.getShownLinks());
        paintAgents(g, d.getCount(), d.getShownAgents());
    }

}
