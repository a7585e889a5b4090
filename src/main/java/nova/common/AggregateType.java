package nova.common;

/**
 * The kind of element an aggregate pin belongs to.
 */
public enum AggregateType {
    AGENT,
    CELL,
    NET
}
