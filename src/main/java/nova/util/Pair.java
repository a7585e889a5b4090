package nova.util;

/**
 * Two values. first/second and a/b name the same two values.
 */
public class Pair {

    public Object first;
    public Object second;
    public Object a;
    public Object b;

    public Pair(Object first, Object second) {
        this.first = this.a = first;
        this.second = this.b = second;
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
