package nova.visual.doc;

/**
 * How a plug-in behaves in a run: STATEFUL plug-ins keep state between runs and are copied per
 * instance; DISPLAY plug-ins only show values. The ordinal orders plug-ins.
 */
public enum DocMode {
    STATEFUL, DISPLAY
}
