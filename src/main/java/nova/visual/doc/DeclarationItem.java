package nova.visual.doc;

/**
 * An item whose expression is a declaration ("name: ..." in the equation list).
 */
public interface DeclarationItem {
}
