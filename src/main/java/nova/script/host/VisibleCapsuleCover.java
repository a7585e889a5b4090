package nova.script.host;

/**
 * A view that shows the reflected page of the visible capsule of a world.
 */
public interface VisibleCapsuleCover {

    void showCover(String html);
}
