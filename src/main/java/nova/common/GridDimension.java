/*
 * Holds a grid's row and column counts; a null count reads as 0, and toString gives "rowsxcols",
 * for example 3x4.
 */
package nova.common;

/**
 * The size of a grid in rows and columns.
 */
public class GridDimension {

    private final Integer rows;
    private final Integer cols;

    public GridDimension(Integer rows, Integer cols) {
        this.rows = rows;
        this.cols = cols;
    }

    public int getRows() {
        return rows == null ? 0 : rows.intValue();
    }

    public int getCols() {
        return cols == null ? 0 : cols.intValue();
    }

    @Override
    public String toString() {
        return getRows() + "x" + getCols();
    }
}
