package nova.js;

/**
 * Stores information about Function definitions on the starting line of a Javascript function
 */
public class FunctionEntry extends Occurrence {
    /**
     * k is the property the function was found under, or "FunctionDeclaration" for a nested
     * function.
     */
    public FunctionEntry(int startLine, int endLine, int startColumn, int endColumn,
                         String k, AstNode node) {
        super(startLine, endLine, startColumn, endColumn, k, node);
    }
}
