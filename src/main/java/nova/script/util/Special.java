package nova.script.util;

/**
 * A component evaluated with arguments (for example a code chip output name or a scope).
 */
public interface Special {

    Object value(Object... args);
}
