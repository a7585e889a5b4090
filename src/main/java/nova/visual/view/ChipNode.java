package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;

import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Chip;

/**
 * An instance of a sub-model: a box with the sub-model's input pins on the left and output pins
 * on the right.
 */
public class ChipNode extends ViewNode {

    public static final int WIDTH = 80, HEIGHT = 50;
    public static final Color FILL = new Color(225, 225, 225);

    public ChipNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w > 0 ? w : WIDTH, h > 0 ? h : HEIGHT, frame);
        attach(new Chip(id, base, seqNo, settings, frame));
    }

    public ChipNode(Chip chip, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(chip);
    }

    public Chip getChipItem() {
        return (Chip) item;
    }

    // Sets the sub-model this chip instantiates (null when it is not loaded).
    public void setModel(Model model) {
        getChipItem().setSubModel(model);
    }

    public Model getModel() {
        return getChipItem().getSubModel();
    }

    public boolean hasPins() {
        return true;
    }

    protected void paintShape(Graphics2D g) {
        g.setColor(FILL);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(LINE_COLOR);
        g.drawRoundRect(x, y, width, height, 10, 10);
        Model m = getModel();
        if (m != null) {
            g.setFont(SMALL_FONT);
            g.setColor(Color.gray);
            drawCentred(g, m.getDisplayName(), y + 10);
        }
    }

}
