/*
 * Shows a Stock item as a rectangle filled light blue with a LINE_COLOR border. A fresh stock gets
 * 50 by 35 when the given width or height is not positive.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics2D;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Stock;

/**
 * A stock: a filled box; flows attach to its sides.
 */
public class StockNode extends ViewNode {

    public static final int WIDTH = 50, HEIGHT = 35;
    public static final Color FILL = new Color(215, 230, 250);

    public StockNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w > 0 ? w : WIDTH, h > 0 ? h : HEIGHT, frame);
        attach(new Stock(id, base, seqNo, settings, frame));
    }

    /**
     * Wrapping an existing stock uses w and h as given, with no default for zero.
     */
    public StockNode(Stock stock, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(stock);
    }

    public Stock getStockItem() {
        return (Stock) item;
    }

    protected void paintShape(Graphics2D g) {
        g.setColor(FILL);
        g.fillRect(x, y, width, height);
        g.setColor(LINE_COLOR);
        g.drawRect(x, y, width, height);
    }

}
