/*
 * Draws a code-model instance as a pale green box with a vertical bar just inside each side and a
 * "{ }" mark near the top. It has pins, and it takes its item either newly made or given.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.CodeChip;

/**
 * An instance of a code model: a box with the code's arguments as input pins and its results as
 * output pins.
 */
public class CodeChipNode extends ViewNode {

    public static final int WIDTH = 80, HEIGHT = 50;
    public static final Color FILL = new Color(230, 240, 225);

    public CodeChipNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        // A width or height of zero or less falls back to the 80 by 50 default.
        super(x, y, w > 0 ? w : WIDTH, h > 0 ? h : HEIGHT, frame);
        attach(new CodeChip(id, base, seqNo, settings, frame));
    }

    /**
     * Unlike the other constructor, w and h are used as given, with no fallback to the default.
     */
    public CodeChipNode(CodeChip chip, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(chip);
    }

    public boolean hasPins() {
        return true;
    }

    protected void paintShape(Graphics2D g) {
        g.setColor(FILL);
        g.fillRect(x, y, width, height);
        g.setColor(LINE_COLOR);
        g.drawRect(x, y, width, height);
        g.drawLine(x + 4, y, x + 4, y + height);
        g.drawLine(x + width - 4, y, x + width - 4, y + height);
        g.setFont(SMALL_FONT);
        g.setColor(Color.gray);
        // The mark is centred across the width, with its baseline 10 pixels below the top.
        drawCentred(g, "{ }", y + 10);
    }

}
