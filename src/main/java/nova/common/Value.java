package nova.common;

/**
 * The stored value of an item's property: its text (toString) and whether it has errors.
 */
public interface Value {
    boolean hasErrors();
    String toString();
}
