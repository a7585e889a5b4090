package nova.visual;

/**
 * An entry of a model's chip list: an instance of another model placed in this one.
 */
public interface ChipEntry {

    String getChipName();
}
