/*
 * Holds the raw source text of a literal, such as a number or a quoted string, with its location
 * and label.
 */
package nova.js;

/**
 * Stores information about literals (numbers and quoted strings) in the Javascript code
 */
public class LiteralEntry extends Occurrence {
    public String rawText;

    public LiteralEntry(String rawText, int startLine, int endLine, int startColumn, int endColumn,
                        String k, AstNode node) {
        super(startLine, endLine, startColumn, endColumn, k, node);
        this.rawText = rawText;
    }

    public String getRawText() { return rawText; }

    /**
     * Prints as, for example, "[27: ls:1 le: 1 cs:10 ce:12, k: init]".
     */
    public String toString() {
        return String.format("[%s: ls:%d le: %d cs:%d ce:%d, k: %s]",
            rawText, startLine, endLine, startColumn, endColumn, label);
    }
}
