package nova.visual.doc;

/**
 * A use of a code model (a code chip) as counted by the ComponentRegistry.
 */
public interface CodeComponent {
    String getName();
    CodeModel getModel();
    int getCount();
    void rename(String name, int count);
}
