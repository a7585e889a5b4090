package nova.visual;

/**
 * The editing modes a palette can switch the frame into.
 */
public class EditMode {
    public static final Mode NORMAL = Mode.NORMAL;
    public static final Mode INSERT = Mode.INSERT;

    private EditMode() {
    }
}
