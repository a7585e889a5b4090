/*
 * Draws a free text label whose font, background and foreground live on the view, while the text
 * is read from and written to the attached Label item. The box is sized to the text by measuring
 * each newline-separated line with the label's font. setText refits at once, and complete refits
 * only when the stored size is not positive. Painting fills the background if one is set and draws
 * the lines clipped to the box. An empty label is outlined in light gray, since it draws no text.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Label;

/**
 * A free text label on the canvas, with its own font and colours. The text lives in the Label item.
 */
public class LabelView extends ViewNode {

    public static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);

    private Font font = DEFAULT_FONT;
    private Color background = null;
    private Color foreground = Color.black;

    public LabelView(int id, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w, h, frame);
        // The new Label item gets a null base name and sequence number 0.
        attach(new Label(id, null, 0, settings, frame));
    }

    public LabelView(Label label, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(label);
    }

    public Label getLabelItem() {
        return (Label) item;
    }

    public String getText() {
        return getLabelItem().getText();
    }

    public void setText(String text) {
        getLabelItem().setText(text);
        fit();
    }

    public String getName() {
        return null;
    }

    public void setLabelFont(Font f) {
        font = f;
    }

    public Font getLabelFont() {
        return font;
    }

    public void setBackgroundColor(Color c) {
        background = c;
    }

    public Color getBackgroundColor() {
        return background;
    }

    public void setForegroundColor(Color c) {
        foreground = c;
    }

    public Color getForegroundColor() {
        return foreground;
    }

    // Called once font and colours are read; gives a label without a size one that fits its text.
    public void complete() {
        // A label loaded or created with width or height 0 gets its size from fit; a stored
        // positive size is kept.
        if (width <= 0 || height <= 0) fit();
    }

    // Sizes the box to the text.
    public void fit() {
        // A 1x1 scratch image supplies a Graphics2D for font metrics when no paint context is at
        // hand, and it is disposed at the end.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        String[] lines = lines();
        int w = 20;
        // The width is at least 20, or else the widest line plus 8 pixels (4 on each side,
        // matching the x + 4 text offset). For example, a 50-pixel line gives 58.
        for (String l : lines) w = Math.max(w, fm.stringWidth(l) + 8);
        width = w;
        // With two lines at a line height of 15, the height is 2 * 15 + 4 = 34, but never less
        // than MIN_SIZE.
        height = Math.max(MIN_SIZE, lines.length * fm.getHeight() + 4);
        g.dispose();
    }

    private String[] lines() {
        String t = getText();
        // Null or empty text counts as one empty line, so fit still gives a one-line height.
        // Trailing empty lines are dropped by split, so "a\n" is one line.
        return t == null || t.length() == 0 ? new String[] { "" } : t.split("\n");
    }

    public java.awt.Rectangle getPaintBounds() {
        java.awt.Rectangle r = getBounds();
        // The repaint area is 3 pixels larger than the box on every side.
        r.grow(3, 3);
        return r;
    }

    protected void paintShape(Graphics2D g) {
        if (background != null) {
            g.setColor(background);
            g.fillRect(x, y, width, height);
        }
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // A null foreground falls back to black.
        g.setColor(foreground == null ? Color.black : foreground);
        String[] lines = lines();
        java.awt.Shape clip = g.getClip();
        // The clip is the box plus one pixel, and the previous clip is restored once the lines are
        // drawn.
        g.clipRect(x, y, width + 1, height + 1);
        // The baseline of line i is y + 2 + ascent + i * line height, so lines stack at the font's
        // line height.
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], x + 4, y + 2 + fm.getAscent() + i * fm.getHeight());
        g.setClip(clip);
        if (getText() == null || getText().length() == 0) {
            g.setColor(Color.lightGray);
            g.drawRect(x, y, width, height);
        }
    }

}
