package nova.common;

/**
 * The index of a right-hand side pushed with a dynamic.
 */
public class RhsIndex {

    private final int index;

    public RhsIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return Integer.toString(index);
    }
}
