package nova.visual.doc;

/**
 * An item whose expression is an initial value ("Init name = ..." in the equation list).
 */
public interface InitializedItem {
}
