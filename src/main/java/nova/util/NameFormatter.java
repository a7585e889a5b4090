package nova.util;

/**
 * Turns a project or model name into the form used for file names: trimmed, inner white space
 * runs replaced by one underscore.
 */
public class NameFormatter {

    public static String format(String name) {
        if (name == null) return null;
        return name.trim().replaceAll("\\s+", "_");
    }
}
