/*
 * Paints the image given to setImage, centred and shrunk to fit but never enlarged. With no image
 * it draws "No preview" in the middle, or nothing when the browser has no selected name.
 */
package nova.modelbrowser;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows the preview image of the selected model, scaled to fit and centred.
 */
public class ImagePanel extends JPanel {

    private final ModelBrowserPanel browser;
    private BufferedImage image;

    public ImagePanel(ModelBrowserPanel browser) {
        this.browser = browser;
        setBackground(Color.white);
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth(), h = getHeight();
        if (image == null) {
            String text = browser.getSelectedName() == null ? "" : "No preview";
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.gray);
            g.drawString(text, (w - fm.stringWidth(text)) / 2, h / 2);
            return;
        }
        // The smaller of the two ratios, capped at 1; e.g. an 800x400 image in a 400x400 panel
        // gives 0.5 and is drawn 400x200 at (0, 100).
        double scale = Math.min(1.0, Math.min(w / (double) image.getWidth(), h / (double) image.getHeight()));
        int iw = (int) Math.round(image.getWidth() * scale);
        int ih = (int) Math.round(image.getHeight() * scale);
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, (w - iw) / 2, (h - ih) / 2, iw, ih, this);
    }
}
