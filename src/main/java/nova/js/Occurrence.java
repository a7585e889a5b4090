package nova.js;

/**
 * Base class for a located occurrence in the Javascript source
 */
public abstract class Occurrence implements Comparable {
    // This string describes the type of Occurrence
    String label;

    // The first line where this occurrence is found
    int startLine;

    // The last line of the occurrence
    int endLine;

    // The start column of the occurrence
    int startColumn;

    // The end column of the occurrence
    int endColumn;

    // The actual AST node from the entire program
    AstNode node;

    public Occurrence(int startLine, int endLine, int startColumn, int endColumn, String label,
                      AstNode node) {
        this.startLine = startLine;
        this.endLine = endLine;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
        this.label = label;
        this.node = node;
    }

    /**
     * This operator will place the last occurrence first, based on ending coordinates
     */
    public int compareSpan(Occurrence o2) {
        if (endLine > o2.endLine) {
            return -1;
        } else if (endLine < o2.endLine) {
            return 1;
        } else {
            // Now compare the columns at the end
            if (endColumn > o2.endColumn) {
                return -1;
            } else if (endColumn < o2.endColumn) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public String getLabel() { return label; }

    public AstNode getNode() { return node; }

    public String toString() {
        return String.format("[ls:%d le:%d cs:%d ce:%d, k: %s]",
            startLine, endLine, startColumn, endColumn, label);
    }

    /**
     * An argument that is not an Occurrence throws ClassCastException.
     */
    public int compareTo(Object o) {
        return compareSpan((Occurrence) o);
    }
}
