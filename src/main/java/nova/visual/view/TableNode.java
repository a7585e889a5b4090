/*
 * Paints a Table item's current page as a grid. A heading row holds the time column and one column
 * per heading, and below it come as many of the newest recorded rows as fit. Columns come from the
 * page's displays, while headings may instead come from the table's own column names. Cells are
 * formatted by the table with the column's precision. Drawing is clipped to the content area and
 * the previous clip is restored at the end.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.List;

import nova.visual.NVFrame;
import nova.visual.SettingsStore;
import nova.visual.doc.Table;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.Displays;
import nova.visual.view.display.IndexedDisplay;

/**
 * A table: a time column and one column per display of the page; the newest rows recorded during
 * a run are shown at the bottom.
 */
public class TableNode extends TableView {

    public static final int WIDTH = 220, HEIGHT = 130;

    public TableNode(int id, String base, int seqNo, int x, int y, int w, int h, SettingsStore settings, NVFrame frame) {
        super(x, y, w > 0 ? w : WIDTH, h > 0 ? h : HEIGHT, frame);
        attach(new Table(id, base, seqNo, settings, frame));
    }

    public TableNode(Table table, int x, int y, int w, int h, NVFrame frame) {
        super(x, y, w, h, frame);
        attach(table);
    }

    public Table getTableItem() {
        return (Table) item;
    }

    public Displays getDisplays() {
        return getTableItem().getDisplays();
    }

    protected void paintShape(Graphics2D g) {
        int top = paintFrame(g);
        DisplayInfo info = getCurrentDisplay();
        List cols = columns(info);
        Table t = getTableItem();
        // With no current page there are no names and no rows; only the frame and the time heading
        // are drawn.
        int nrows = info == null ? 0 : t.getRowCount(page);
        g.setFont(SMALL_FONT);
        FontMetrics fm = g.getFontMetrics();
        int lh = fm.getHeight();
        // headings: the page's columns, or the names the running script gave when they differ
        String[] names = info == null ? new String[0] : t.getColumnNames(page);
        if (names == null) names = new String[0];
        String[] heads = new String[Math.max(cols.size(), names.length)];
        // The names win for every index they cover only when their count differs from the column
        // count. Example: 3 columns and 2 names give name0, name1, label2; 2 columns and 3 names
        // give the three names. Equal counts use the column labels.
        for (int c = 0; c < heads.length; c++)
            heads[c] = names.length != cols.size() && c < names.length ? names[c]
                : c < cols.size() ? columnLabel((IndexedDisplay) cols.get(c)) : names[c];
        int ncol = heads.length + 1;
        // The width is shared evenly by the headings plus the time column, at least 20 each. Width
        // 220 with 3 headings gives (218) / 4 = 54.
        int cw = Math.max(20, (width - 2) / ncol);
        java.awt.Shape clip = g.getClip();
        g.clipRect(x + 1, top + 1, width - 1, height - TAB_HEIGHT - 1);
        int ty = top + lh;
        g.setColor(new Color(240, 240, 240));
        g.fillRect(x + 1, top + 1, width - 1, lh + 1);
        g.setColor(LINE_COLOR);
        String head0 = t.getHead0();
        g.drawString(head0 == null || head0.length() == 0 ? "time" : head0, x + 3, ty);
        for (int c = 0; c < heads.length; c++) g.drawString(heads[c] == null ? "" : heads[c], x + 3 + (c + 1) * cw, ty);
        g.setColor(Color.lightGray);
        g.drawLine(x, ty + 3, x + width, ty + 3);
        for (int c = 1; c < ncol; c++) g.drawLine(x + c * cw, top, x + c * cw, y + height);
        int visible = Math.max(0, (y + height - ty - 4) / lh);
        // Starting at nrows - visible keeps the newest rows at the bottom. With 100 rows and 6
        // visible, rows 94..99 are shown.
        int first = Math.max(0, nrows - visible);
        g.setColor(Color.black);
        for (int r = first; r < nrows; r++) {
            ty += lh;
            Object[] row;
            try {
                row = t.getRow(page, r);
            } catch (IndexOutOfBoundsException e) {
                break; // the rows were cleared by a reset meanwhile
            }
            // A null row still uses a line, because ty has already moved down, so it shows as a
            // blank line.
            if (row == null) continue;
            for (int c = 0; c < row.length && c < ncol; c++) {
                // The time column (c 0) and any cell beyond the page's columns use precision 2.
                int prec = c == 0 || c > cols.size() ? 2 : ((IndexedDisplay) cols.get(c - 1)).getPrecision();
                g.drawString(t.format(row[c], prec), x + 3 + c * cw, ty);
            }
        }
        g.setClip(clip);
    }

}
