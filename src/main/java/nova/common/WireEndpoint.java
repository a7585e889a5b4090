package nova.common;

/**
 * Marks an item whose wires are linked into the item at the other end (WireSet.connect calls
 * linkWire/unlinkWire on the target when the source is a WireEndpoint).
 */
public interface WireEndpoint extends NamedObject {
}
