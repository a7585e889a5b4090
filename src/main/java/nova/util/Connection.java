/*
 * Holds the two endpoint documents and their port indices, and writes them as an empty connection
 * element through DocumentWriter. The inner Wire paints the link in two passes, the line under the
 * views and the port dots over them. Both passes take fresh pin locations from the endpoints'
 * current views, so moved views and changed indices show on the next paint. Nothing is painted
 * while either endpoint has no view.
 */
package nova.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

import nova.visual.doc.DocItem;
import nova.visual.view.ViewNode;
import nova.xml.DocumentWriter;

/**
 * One wire of a WireSet: from output port sourceIndex of source to input port targetIndex of
 * target, with the graphic that draws it between the two views.
 */
public class Connection {

    public DocItem source;
    public DocItem target;
    public int sourceIndex;
    public int targetIndex;
    /**
     * An inner instance, so it reads the enclosing connection's fields directly rather than
     * copies.
     */
    public final Wire graphic = new Wire();

    public Connection(DocItem source, int sourceIndex, DocItem target, int targetIndex) {
        this.source = source;
        this.sourceIndex = sourceIndex;
        this.target = target;
        this.targetIndex = targetIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    /**
     * Writes the wire as a connection element of a project file.
     */
    public void describe(StringBuffer buf, int indent) {
        // Attributes are given as name, value pairs; the ids come from each document's getId.
        DocumentWriter.writeEmptyTag(buf, indent, "connection", new String[]{
            "sourceId", String.valueOf(source.getId()), "sPin", Integer.toString(sourceIndex),
            "targetId", String.valueOf(target.getId()), "tPin", Integer.toString(targetIndex)});
    }

    public String toString() {
        return source.getName() + "." + sourceIndex + " -> " + target.getName() + "." + targetIndex;
    }

    public class Wire {

        /**
         * Decides both the colour and the line width, 2 instead of 1, in the paint passes.
         */
        boolean selected = false;

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        Point[] ends() {
            ViewNode from = source.getView();
            ViewNode to = target.getView();
            // Null here makes both paint methods return without drawing.
            if (from == null || to == null) return null;
            return new Point[]{ from.getPinLocation(sourceIndex), to.getPinLocation(targetIndex) };
        }

        /**
         * The wire line, drawn beneath the views.
         */
        public void paintUnder(Graphics g, Color selectColour) {
            Point[] p = ends();
            if (p == null) return;
            Graphics2D g2 = (Graphics2D) g;
            // Colour and stroke are restored afterwards so painting of later items is unaffected.
            Color oldColor = g2.getColor();
            Stroke oldStroke = g2.getStroke();
            g2.setColor(selected ? selectColour : Color.darkGray);
            g2.setStroke(new BasicStroke(selected ? 2f : 1f));
            // The line runs horizontally to the midpoint x, vertically, then horizontally again:
            // from (10,20) to (50,80) mx is 30, giving (10,20)-(30,20), (30,20)-(30,80),
            // (30,80)-(50,80).
            int mx = (p[0].x + p[1].x) / 2;
            g2.drawLine(p[0].x, p[0].y, mx, p[0].y);
            g2.drawLine(mx, p[0].y, mx, p[1].y);
            g2.drawLine(mx, p[1].y, p[1].x, p[1].y);
            g2.setStroke(oldStroke);
            g2.setColor(oldColor);
        }

        /**
         * The two port dots, drawn over the views.
         */
        public void paintOver(Graphics g, Color selectColour) {
            Point[] p = ends();
            if (p == null) return;
            Color oldColor = g.getColor();
            g.setColor(selected ? selectColour : Color.darkGray);
            // A 6-pixel dot centred on the pin, so its corner is offset by 3 in each direction.
            g.fillOval(p[0].x - 3, p[0].y - 3, 6, 6);
            g.fillOval(p[1].x - 3, p[1].y - 3, 6, 6);
            g.setColor(oldColor);
        }
    }
}
