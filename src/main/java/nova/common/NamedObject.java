package nova.common;

/**
 * Anything with a name that can be shown and looked up (diagram items, wire ends).
 */
public interface NamedObject {
    String getName();
}
