package nova.common;

/**
 * How a function value read through a pin is treated: returned as is, called with the query's
 * argument, or called with the time and the query's parameter.
 */
public enum EvalMode {
    NOEVAL,
    EVAL,
    TIMED
}
