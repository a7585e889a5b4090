/*
 * Holds two ints with value equality; a subclass such as GridPoint compares equal to any IntPair
 * with the same two numbers.
 */
package nova.common;

/**
 * An immutable pair of ints.
 */
public class IntPair {

    protected final int first;
    protected final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntPair)) return false;
        IntPair p = (IntPair) o;
        return p.first == first && p.second == second;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2) hashes to 31*1+2 = 33, the same as (0, 33); equals still tells them
        // apart.
        return 31 * first + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
