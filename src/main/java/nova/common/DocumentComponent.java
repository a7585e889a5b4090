package nova.common;

/**
 * A component of a project document that stands for a whole model (a chip's sub-model).
 */
public interface DocumentComponent extends NamedObject {
    nova.visual.Model getSubModel();
}
