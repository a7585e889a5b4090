package nova.common;

/**
 * A value source that a graph or table column can show.
 */
public interface Plottable extends Valued {
}
