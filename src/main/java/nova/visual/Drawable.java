package nova.visual;

import java.awt.Graphics2D;

import nova.visual.util.ElementView;

/**
 * Paints one element view; a view hands its painting to the Drawable it is given.
 */
public interface Drawable {

    void draw(Graphics2D g, ElementView view);
}
