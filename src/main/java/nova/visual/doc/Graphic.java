package nova.visual.doc;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Something painted over or under the diagram (wires, overlays added with NVFrame.addGraphic).
 */
public interface Graphic {
    void paintOver(Graphics g, Color selectColour);
    void paintUnder(Graphics g, Color selectColour);
}
