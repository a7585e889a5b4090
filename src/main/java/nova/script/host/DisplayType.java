package nova.script.host;

/**
 *
 * Enumeration of display types.
 *
 */
public enum DisplayType {

    RASTER,
    AGENTVIEWERX,
    GRAPH,
    TABLE,
    PLUGIN
}
