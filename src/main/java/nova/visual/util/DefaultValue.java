package nova.visual.util;

import nova.common.Value;

/**
 * The value of an item that has no expression: empty text, no errors.
 */
public class DefaultValue implements Value {

    public boolean hasErrors() {
        return false;
    }

    @Override
    public String toString() {
        return "";
    }
}
