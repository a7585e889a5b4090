package nova.js;

/**
 * Stores an Identifier occurrence in the Javascript program
 * Things such as function and var keywords are not considered to be identifiers
 * Function parameters and var assignments are "bound"
 * For example, in function (a,b,c){var foo = 3; return a+foo+bar;}
 * parameters a, b,c, and variable foo are bound, and bar is not
 */
public class IdentifierEntry extends Occurrence {
    public String identifier;
    /**
     * True when a parameter or var declaration bound the name at visit time. Declarations later in
     * the same block count as well.
     */
    public boolean bound;

    /**
     * type is the parent property name and is stored as the label.
     */
    public IdentifierEntry(String identifier, int startLine, int endLine, int startColumn, int endColumn,
                           String type, AstNode node, boolean bound) {
        super(startLine, endLine, startColumn, endColumn, type, node);
        this.identifier = identifier;
        this.bound = bound;
    }

    public String getIdentifier() { return identifier; }

    public boolean isBound() { return bound; }

    public String toString() {
        return String.format("[%s: ls:%d le:%d cs:%d ce:%d, k: %s, %s]",
            identifier, startLine, endLine, startColumn, endColumn, label, (bound ? "bound" : "free"));
    }
}
