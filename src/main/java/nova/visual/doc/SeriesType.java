package nova.visual.doc;

/**
 * How a graph page plots its curves: against time, or the first curve against the others.
 */
public enum SeriesType {
    TIMESERIES, SCATTER
}
