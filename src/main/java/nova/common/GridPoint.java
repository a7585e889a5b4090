package nova.common;

/**
 * A cell position in a grid: row first, then column.
 */
public class GridPoint extends IntPair {

    public GridPoint(int row, int col) {
        super(row, col);
    }

    public int getRow() {
        return first;
    }

    public int getCol() {
        return second;
    }
}
