package nova.js;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Uses the Esprima parser to load a Javascript program into an AST format for Java.
 *
 */
public class EsprimaParser {
    /**
     * Sample programs for trying the parser by hand; main only parses sampleSimple.
     */
    static String sampleProgram = "var bingbong = function(a,b,c){return c.tickle + b.funfer + hoohah[a];}," +
                                  " tot = new Object({xxx: 3, yyy:4})," +
                                  " foob = function hurdygirdy(baz,boz,bizze,booze)" +
                                  "{var biz = 8; return biz+baz*bizze-booze};" +
                                  " var agents = antworld.AGENTS(biz); var key; for (var key in agents.n)" +
                                  " tot += agents[key].food;tot/agents.length;";
    static String sampleDeclarations = "var x = N, y = M; const z = Q;";
    static String sampleAssignments = "x = a[b]; y = c.d";
    static String sampleFunctionScope = "var foo = function(a,b){var c = " +
                                        "(function(c, d){return c + e + d*d;})(a, a + c); return c}";
    static String sampleObjectLiteral = "new Object({bazfaz: 'howdy doody', shmuggie: 'boogie'})";
    static String sampleColumns = "'cols * RANDOM()'";

    /**
     * Here y is used before its var declaration. Declarations in a block are visited first, so
     * that use is recorded as bound, while z stays free.
     */
    static String sampleSignum = "var signum = function(x) {return (x < 0) ? -y : (x > 0) ? z : 0;" +
                                 " var y = 1;};";

    static String sampleSimple = "var foo = 27; foo + 3;";

    /**
     * Shared by every instance and created once, when the class is initialised.
     */
    static NativeFunction parseFunction;
    static Scriptable scope;

    static {
        // Initial setup uses Rhino to parse the original program using Esprima
        // Esprima must be loaded as a Javascript program
        Context context = Context.enter();
        scope = context.initStandardObjects();
        // The resource name is relative, so it resolves against the nova/js package. If the
        // resource is absent, the reader constructor throws and class initialisation fails.
        BufferedReader br = new BufferedReader(
            new InputStreamReader(EsprimaParser.class.getResourceAsStream("resources/esprima.js")));
        String line;
        StringBuffer script = new StringBuffer();
        // readLine strips line terminators, so each one is put back. Without it, a // comment in
        // the library would swallow the following line.
        try { do {
                line = br.readLine();
                if (line != null)
                    script.append(line).append("\n");
            } while (line != null);
        } catch (IOException ex) { ex.printStackTrace(); }
        // Evaluating the library defines esprima in scope, so this must run before esprima.parse1
        // is looked up.
        context.evaluateString(scope, script.toString(), "<cmd>", 1, null);
        // Extract the function used for parsing
        parseFunction = (NativeFunction) context.evaluateString(scope, "esprima.parse1", "<cmd>", 1, null);
        // Pairs with Context.enter on this thread. The scope and function stay usable later under
        // a new Context.
        Context.exit();
    }

    // The original Javascript program
    private String source = null;

    // The entire AST for the program
    private AstNode ast = null;

    // The data used by the Java-based rewriting system
    private Vector<IdentifierEntry> identifiers = new Vector<IdentifierEntry>();
    private Vector<LiteralEntry> literals = new Vector<LiteralEntry>();
    private Vector<FunctionEntry> functions = new Vector<FunctionEntry>();
    private Vector<Occurrence> occurrences = new Vector<Occurrence>();

    // The lines as defined in the original program, needed to reproduce the origin program
    private StringBuffer[] lines;

    /**
     * Parses the source, then builds the identifier, literal, function and combined occurrence
     * lists. Every list is sorted last-first by end position.
     */
    public EsprimaParser(String source) {
        this.source = source;
        // Save the original program, line-by-line
        String[] lineArray = source.split("\n");
        lines = new StringBuffer[lineArray.length];
        for (int i = 0; i < lines.length; i++) {
            // Puts back the newline removed by split on every line but the last, so render() only
            // concatenates. Example: "a\nb" gives ["a\n", "b"].
            lines[i] = new StringBuffer(lineArray[i] + (i < lines.length - 1 ? "\n" : ""));
        }

        // Create the AST
        Map astMap = parse(source);
        // AstNode needs a loc on every node that has a type.
        ast = new AstNode(astMap);

        // The most basic structure is identifiers (variables + new symbols)
        // These are tracked with an exact string match, so care is needed with this approach
        // Collect the identifiers from the program, and sort them
        collectIdentifiers(ast);
        IdentifierEntry[] identifierArray = identifiers.toArray(new IdentifierEntry[0]);
        // Last-first order means edits applied in list order never shift the columns of entries
        // still waiting to be edited on the same line.
        Arrays.sort(identifierArray);

        // To make the structure easier to handle, rewrite the array as a Vector
        identifiers.clear();
        identifiers.addAll(Arrays.asList(identifierArray));

        // Similarly, collect the literals (numbers and quoted strings) and sort them
        collectLiterals(ast);
        LiteralEntry[] literalArray = literals.toArray(new LiteralEntry[0]);
        Arrays.sort(literalArray);

        // Store the literals in a Vector
        literals.clear();
        literals.addAll(Arrays.asList(literalArray));

        // Collect any functions starts, and stores them in a sorted Vector
        collectFunctions(ast);
        FunctionEntry[] functionArray = functions.toArray(new FunctionEntry[0]);
        Arrays.sort(functionArray);
        functions.clear();
        functions.addAll(Arrays.asList(functionArray));

        // Combine all of this information into one sorted Vector
        Vector<Occurrence> all = new Vector<Occurrence>();
        // Arrays.sort is stable for objects, so entries with equal ends keep this order:
        // identifiers, then literals, then functions.
        all.addAll(identifiers);
        all.addAll(literals);
        all.addAll(functions);
        Occurrence[] occurrenceArray = all.toArray(new Occurrence[0]);
        Arrays.sort(occurrenceArray);
        occurrences.clear();
        occurrences.addAll(Arrays.asList(occurrenceArray));
    }

    /**
     * Uses the Esprima Javascript parser to encode the original Javascript in an AST format
     */
    public Map parse(String source) {
        // Use the parser on the Javascript program
        Context context = Context.enter();

        // The parser call for Esprima returns an Object that is readable in Java
        // It represents an AST where every node is a NativeObject,
        // and is converted to a HashMap
        NativeObject result;
        try {
            result = (NativeObject) parseFunction.call(context, scope, scope, new Object[]{source});
        } finally {
            // Don't need this once the parsing is complete, or once it has failed
            Context.exit();
        }

        // Make the program's parse tree available
        return (Map) toJava(result);
    }

    /**
     * Recursive function to convert AST nodes to HashMaps and NativeArrays to Object[]
     */
    private Object toJava(Object o) {
        // NativeObject becomes a HashMap and NativeArray becomes an Object[]; other values are
        // returned unchanged. Recursion leaves no Rhino containers in the result.
        if (o instanceof NativeObject) {
            NativeObject result = (NativeObject) o;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Object k : result.keySet()) {
                Object v = result.get(k);
                // Keys are assumed to be strings.
                map.put((String)k, toJava(v));
            }
            return map;
        } else if (o instanceof NativeArray) {
            // The elements of this new array are converted in place.
            Object[] a = ((NativeArray)o).toArray();
            for (int i = 0; i < a.length; i++) {
                a[i] = toJava(a[i]);
            }
            return a;
        }

        return o;
    }

    public String toString() { return ast.toString(); }

    /**
     * This code uses recursion with an AstNode compatible with the Esprima AST work
     * Variables are considered to be all the identifiers in a program that exactly match
     * Those identifiers bound in function parameters and var declarations are marked as bound
     * The net result is that some matches are incorrect
     *
     * For example, consider the code
     * var x = 5; x.move(5,6) - there are four occurrences of x
     *
     * Rewriting x to x1 would require four changes to match the new variable
     * It is quite possible to mistakenly change an object call to another object with a Find / Replace
     */
    public void collectIdentifiers(AstNode ast) {
        // The bound set starts empty at the root, and "Top" labels entries found directly under
        // it.
        visitIdentifiers(ast, "Top", new HashSet<String>());
    }

    /**
     * Records every Identifier along with whether its name is bound at the moment it is reached,
     * so visiting order decides boundness. Declarations add to the bound set passed in; functions
     * work on a copy.
     */
    private void visitIdentifiers(AstNode node, String parentKey, Collection<String> bound) {
        // Optional children, such as a missing init or an empty array slot, arrive as null.
        if (node == null) return;

        if (node.type != null) {
            if (node.type.equals("Identifier")) {
                String name = (String) node.get("name");
                boolean b = bound.contains(name);
                identifiers.add(new IdentifierEntry(name, node.startLine, node.endLine,
                                                    node.startColumn, node.endColumn,
                                                    parentKey, node, b));
                return;
            } else if (node.type.equals("FunctionExpression") || node.type.equals("FunctionDeclaration")) {
                // A copy, so parameters and locals declared in the body do not leak out of this
                // function.
                Collection<String> functionBound = new HashSet<String>();
                functionBound.addAll(bound);
                // Parameter names only become bound. The parameters and the function name are
                // never recorded themselves; only the body is visited.
                final Object[] params = (Object[]) node.get("params");

                for (Object o : params) {
                    AstNode id = (AstNode) o;
                    functionBound.add((String) id.get("name"));
                }

                AstNode body = (AstNode) node.get("body");
                visitIdentifiers(body, "body", functionBound);
                return;
            } else if (node.type.equals("VariableDeclarator")) {
                // init is visited before the name is bound, so in "var x = x + 1" the right-hand x
                // is free unless x was bound earlier. The declared name is not recorded as an
                // identifier.
                AstNode init = (AstNode) node.get("init");

                // To make the binding work correctly, we don't add this symbol to the bindings, until
                // after the assignment.  This reasonable since we are not evaluating this code
                visitIdentifiers(init, "init", bound);
                AstNode id = (AstNode) node.get("id");
                bound.add((String) id.get("name"));
                return;
            } else if (node.type.equals("BlockStatement") || node.type.equals("Program")) {
                Collection<String> blockBound = new HashSet<String>();
                blockBound.addAll(bound);

                final Object[] body = (Object[]) node.get("body");

                Vector<AstNode> children = new Vector<AstNode>();
                // Copied into a Vector so declarations can be removed during the first pass and
                // not visited twice.
                children.addAll((Collection) Arrays.asList(body));

                // Go through all the statements, and visit the declarations first
                for (Iterator<AstNode> iter = children.iterator(); iter.hasNext(); ) {
                    AstNode child = iter.next();

                    // Untyped statements stay in the list and are visited in the second pass.
                    if (child.type == null) continue;

                    if (child.type.equals("VariableDeclaration")) {
                        visitIdentifiers(child, "body", bound);
                        iter.remove();
                    }
                }

                // Visit all the remaining statements in the block
                for (AstNode child : children) {
                    visitIdentifiers(child, "body", bound);
                }

                return;
            }
        }

        // Visit all the children of the current node
        for (String k : (Set<String>) node.keySet()) {
            Object el = node.get(k);

            if (el instanceof AstNode) {
                visitIdentifiers((AstNode) el, k, bound);
            } else if (el instanceof Object[]) {
                Object[] a = (Object[]) el;

                for (Object o : a) {
                    // Array elements must be AstNodes or null; null is handled by the check at the
                    // top.
                    AstNode child = (AstNode) o;
                    visitIdentifiers(child, k, bound);
                }
            }
        }
    }

    public void collectLiterals(AstNode ast) {
        visitLiterals(ast, "Top");
    }

    /**
     * Records each Literal and does not look inside it. Null children fail instanceof, and array
     * elements that are not AstNodes are skipped. The root itself must not be null.
     */
    private void visitLiterals(AstNode node, String parentKey) {
        if (node.type != null && node.type.equals("Literal")) {
            Object obj = node.get("raw");
            // raw is the literal as spelled in the source, so a string keeps its quotes.
            String rawText = obj.toString();
            literals.add(new LiteralEntry(rawText, node.startLine, node.endLine,
                                          node.startColumn, node.endColumn,
                                          parentKey, node));
        } else {
            // Visit all the children of the current node
            for (String k : (Set<String>) node.keySet()) {
                Object el = node.get(k);

                if (el instanceof AstNode) {
                    visitLiterals((AstNode) el, k);
                } else if (el instanceof Object[]) {
                    Object[] a = (Object[]) el;

                    for (Object o : a) {
                        if (o instanceof AstNode) {
                            AstNode child = (AstNode) o;
                            visitLiterals(child, k);
                        }
                    }
                }
            }
        }
    }

    public void collectFunctions(AstNode ast) {
        visitFunctions(ast, "Top");
    }

    /**
     * Records each function, then searches only its body. Nested functions are labelled
     * "FunctionDeclaration" whatever their own type.
     */
    private void visitFunctions(AstNode node, String parentKey) {
        if (node.type != null && (node.type.equals("FunctionDeclaration") ||
                                  node.type.equals("FunctionExpression"))) {
            functions.add(new FunctionEntry(node.startLine, node.endLine,
                                            node.startColumn, node.endColumn,
                                            parentKey, node));

            // The function's id and params are not searched.
            AstNode body = (AstNode) node.get("body");
            visitFunctions(body, "FunctionDeclaration");
        } else {
            // Visit all the children of the current node
            for (String k : (Set<String>) node.keySet()) {
                Object el = node.get(k);

                if (el instanceof AstNode) {
                    visitFunctions((AstNode) el, k);
                } else if (el instanceof Object[]) {
                    Object[] a = (Object[]) el;

                    for (Object o : a) {
                        if (o instanceof AstNode) {
                            AstNode child = (AstNode) o;
                            visitFunctions(child, k);
                        }
                    }
                }
            }
        }
    }

    // Reassemble the (possibly modified) source from its lines
    public String render() {
        // Each line already carries its own newline, so no separator is added.
        StringBuffer source = new StringBuffer(lines[0].toString());

        // Combine all the lines after the first one
        for (int i = 1; i < lines.length; i++)
            source.append(lines[i]);

        return source.toString();
    }

    /**
     * Replaces the text in the occurrence line.  To perform a correct string replacement, the
     * system makes use of the start and end columns for safety
     */
    public String replaceOccurrence(Occurrence occur, String newText) {
        // Lines are 1-based and columns are 0-based offsets. Only startLine is edited, and
        // endColumn is applied within that same line. Recorded positions later on this line become
        // stale by the change in length, so apply edits last-first.
        lines[occur.startLine - 1].replace(occur.startColumn, occur.endColumn, newText);
        return render();
    }

    /**
     * Inserts text at the beginning of the AstNode
     */
    public String insertAtStart(AstNode node, String text) {
        // Text later on this line shifts right by text.length(); recorded positions are not
        // updated.
        lines[node.startLine - 1].insert(node.startColumn, text);
        return render();
    }

    /**
     * Inserts text at the end of the identifier, based on the occurrence
     */
    public String insertAtEnd(Occurrence occur, String text) {
        // Same indexing as replaceOccurrence, with the end line and end column.
        lines[occur.endLine - 1].insert(occur.endColumn, text);
        return render();
    }

    /**
     * Renames all the instances of name
     *
     *  Note this is a very dangerous rename (no global binding, no analysis, etc.)
     */
    public String renameIdentifier(String name, String newName) {
        // Matches come back last-first, so each replacement leaves the columns of the remaining
        // matches valid. Example: renaming x to abc in "x + x" edits columns 4..5, then 0..1,
        // giving "abc + abc".
        Vector<IdentifierEntry> versions = identifiersNamed(name);
        for (IdentifierEntry entry : versions) {
            // Bound and free occurrences are both renamed. The stored entries keep their old
            // columns afterwards.
            lines[entry.startLine - 1].replace(entry.startColumn, entry.endColumn, newName);
        }
        return render();
    }

    /**
     * Exact string match, returned in the same last-first order as identifiers.
     */
    public Vector<IdentifierEntry> identifiersNamed(String name) {
        Vector<IdentifierEntry> result = new Vector<IdentifierEntry>();

        for (IdentifierEntry entry : identifiers) {
            if (entry.identifier.equals(name)) result.add(entry);
        }

        return result;
    }

    /**
     * These return the internal Vectors, so changes made through them affect this parser.
     */
    public Vector<IdentifierEntry> getIdentifiers() { return identifiers; }
    public Vector<LiteralEntry> getLiterals() { return literals; }
    public Vector<FunctionEntry> getFunctions() { return functions; }
    public Vector<Occurrence> getOccurrences() { return occurrences; }

    public String getSource() { return source; }

    public AstNode getAst() { return ast; }

    public static void main(String[] args) {
        EsprimaParser ep = new EsprimaParser(sampleSimple);

        System.out.println(ep);

        for (IdentifierEntry entry : ep.getIdentifiers()) System.out.println(entry);
        System.out.println();
    }
}
