package nova.common;

/**
 * Marker for top-level windows that show a project.
 */
public interface FrameView {
}
