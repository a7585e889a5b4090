package nova.xml.script;

/**
 * Kinds of element listed in a model's aux block, in the order they are written. The name is the
 * aux entry's type. table and graph stay last, in that order: the table entries leave off their
 * final comma only when no graph follows, and the last graph never has one.
 */
public enum ElementKind
{
    stock, variable, sequence, flow, command, term, codechip, chip,
    cellmatrix, nodenetwork, agentvector, simworld, networld,
    plugin, slider, spinner, table, graph
}
