/*
 * Declares what a selectable, movable view of a document item must provide: selection within an
 * ElementContainer, position and size as Points, visibility, ownership, depth and rotation,
 * relative moves, removal, refresh and a pluggable Drawable.
 */
package nova.visual.util;

import java.awt.Point;

import nova.visual.Drawable;
import nova.visual.ElementContainer;
import nova.visual.doc.DocItem;

/**
 * A selectable view component that represents a document item.
  */
public interface ElementView
{
	/**
	 * Sets the selection state of the element.
	 */
	public void setSelected (boolean sel, ElementContainer w);	
	public boolean isSelected();
		
	public void setLocation (Point p);
	public void setSize (Point p);
	public Point getSize();
	
	public void setVisible(boolean v);
	/**
	 * Takes only a width and a height, unlike the four-argument AWT form; setSize carries the same
	 * pair packed in a Point.
	 */
	public void setBounds (int width, int height);
	
	public void setOwner (ElementContainer w);	
	
	public DocItem getItem();

	public int getX();
	public int getY();
	public Point getLocation();
	public Point getCenter();
	
	public ElementHandle getHandle();
	public int getWidth();
	public int getHeight();
	public int getDepth();
	
	public int getRotation();
	
	public void moveBy (int x, int y);
	
	public void remove();
	
	public void refresh();
		
	public void setDrawable (Drawable d);
}
