/*
 * Base for views that show one page of a Displays collection at a time; subclasses supply the
 * collection and paint the content. paintFrame draws the white box and title strip. When there is
 * more than one page, it draws a row of tabs with the current one filled white, then returns where
 * content starts. mousePressed repeats the same tab-width sums with SMALL_FONT on a scratch image
 * to find the tab hit, then calls setPage. getCurrentDisplay resets page to 0 when it is out of
 * range; setPage and displaysLoaded repaint.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Collections;
import java.util.List;

import nova.visual.NVFrame;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.Displays;
import nova.visual.view.display.IndexedDisplay;

/**
 * Base of the display views (table and graph): a titled frame showing one page of the item's
 * displays at a time; a tab strip switches pages.
 */
public abstract class TableView extends ViewNode {

    public static final int TAB_HEIGHT = 16;
    public static final Color TITLE_FILL = new Color(225, 230, 240);

    /**
     * setPage does not range-check this index; an out-of-range value is set back to 0 the next
     * time getCurrentDisplay runs.
     */
    protected int page = 0;

    protected TableView(int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
    }

    public abstract Displays getDisplays();

    // Called when every page has been read from the file.
    public void displaysLoaded() {
        page = 0;
        refresh();
    }

    public int getPage() {
        return page;
    }

    public void setPage(int p) {
        page = p;
        refresh();
    }

    public int getPageCount() {
        Displays d = getDisplays();
        // A null Displays counts as zero pages.
        return d == null ? 0 : d.size();
    }

    public DisplayInfo getCurrentDisplay() {
        Displays d = getDisplays();
        if (d == null || d.size() == 0) return null;
        // This side effect also changes which tab paintFrame fills and what getPage returns
        // afterwards.
        if (page >= d.size() || page < 0) page = 0;
        return d.getDisplay(page);
    }

    // The columns (IndexedDisplay or GraphDisplay) of a page.
    protected static List columns(DisplayInfo info) {
        List l = info == null ? null : info.getDisplays();
        // Never returns null: a missing page or list gives Collections.EMPTY_LIST, which is
        // immutable.
        return l == null ? Collections.EMPTY_LIST : l;
    }

    protected static String columnLabel(IndexedDisplay d) {
        return d.getLabel();
    }

    // Paints the frame and title strip; returns the top of the content area.
    protected int paintFrame(Graphics2D g) {
        g.setColor(Color.white);
        g.fillRect(x, y, width, height);
        g.setColor(TITLE_FILL);
        g.fillRect(x, y, width, TAB_HEIGHT);
        g.setColor(LINE_COLOR);
        g.drawRect(x, y, width, height);
        g.drawLine(x, y + TAB_HEIGHT, x + width, y + TAB_HEIGHT);
        g.setFont(SMALL_FONT);
        FontMetrics fm = g.getFontMetrics();
        int n = getPageCount();
        // With one page or none, only a single title is drawn and there are no tabs.
        if (n > 1) {
            int tx = x + 2;
            for (int i = 0; i < n; i++) {
                String t = pageTitle(i);
                // Tabs are the text width plus 8 and sit 2 pixels apart from x + 2. Titles 30 and
                // 40 wide give tabs at x + 2..40 and x + 42..90.
                int w = fm.stringWidth(t) + 8;
                if (i == page) {
                    g.setColor(Color.white);
                    g.fillRect(tx, y + 2, w, TAB_HEIGHT - 2);
                }
                g.setColor(LINE_COLOR);
                g.drawRect(tx, y + 2, w, TAB_HEIGHT - 2);
                g.drawString(t, tx + 4, y + TAB_HEIGHT - 4);
                tx += w + 2;
            }
        } else {
            g.setColor(LINE_COLOR);
            g.drawString(pageTitle(0), x + 4, y + TAB_HEIGHT - 4);
        }
        return y + TAB_HEIGHT;
    }

    protected String pageTitle(int i) {
        Displays d = getDisplays();
        String t = d == null || i >= d.size() || d.getDisplay(i) == null ? null : d.getDisplay(i).getTitle();
        // Without a title, the view's name is used, with " 2", " 3" and so on for later pages. A
        // null name gives "" for page 0 and " 2" for page 1.
        return t == null || t.length() == 0 ? (getName() == null ? "" : getName()) + (i > 0 ? " " + (i + 1) : "") : t;
    }

    // A click on a tab selects that page.
    public boolean mousePressed(Point p) {
        int n = getPageCount();
        // Only the title strip of a view with two or more pages reacts; otherwise false is
        // returned and the press falls through.
        if (n < 2 || p.y < y || p.y > y + TAB_HEIGHT) return false;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        FontMetrics fm = g.getFontMetrics(SMALL_FONT);
        int tx = x + 2;
        for (int i = 0; i < n; i++) {
            // These widths must match those in paintFrame for a click to land on the tab that is
            // drawn; both use SMALL_FONT and pageTitle.
            int w = fm.stringWidth(pageTitle(i)) + 8;
            if (p.x >= tx && p.x <= tx + w) {
                g.dispose();
                setPage(i);
                return true;
            }
            tx += w + 2;
        }
        g.dispose();
        return false;
    }

}
