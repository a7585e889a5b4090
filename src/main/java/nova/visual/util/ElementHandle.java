package nova.visual.util;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * The resize square at the bottom-right corner of an element view.
 */
public class ElementHandle {

    public static final int SIZE = 6;

    private final ElementView owner;

    public ElementHandle(ElementView owner) {
        this.owner = owner;
    }

    public Rectangle getBounds() {
        return new Rectangle(owner.getX() + owner.getWidth() - SIZE, owner.getY() + owner.getHeight() - SIZE, SIZE, SIZE);
    }

    public boolean contains(Point p) {
        return p != null && getBounds().contains(p);
    }
}
