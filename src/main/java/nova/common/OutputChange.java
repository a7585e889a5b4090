package nova.common;

/**
 * One changed output value of an aggregate element: when it changed, which element (its id) and the new value.
 */
public class OutputChange {

    public final double time;
    public final Integer key;
    public final Object value;

    public OutputChange(double time, Integer key, Object value) {
        this.time = time;
        this.key = key;
        this.value = value;
    }

    public double getTime() {
        return time;
    }

    public Integer getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "[" + time + " " + key + " " + value + "]";
    }
}
