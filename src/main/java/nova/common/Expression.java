/*
 * Wraps the text in a function declaration and parses it with Rhino's Parser in recovery and IDE
 * mode, recording each syntax error with a "line N:" prefix when the line is known. Free names are
 * found only when the parse succeeds. A visitor collects the names read and the names declared,
 * and the difference is narrowed by JSParser's own free-name finder, or used as is when that
 * finder throws. getUnknownNames filters the free names against the symbols given at construction.
 * renameIdentifier reuses the same wrapping to find a name's positions in the text.
 */
package nova.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.BreakStatement;
import org.mozilla.javascript.ast.CatchClause;
import org.mozilla.javascript.ast.ContinueStatement;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.VariableInitializer;

import nova.js.JSParser;

/**
 * An item's expression or code text, checked as JavaScript when it is made. The text is parsed as
 * the body of a function (so `return` is allowed); syntax errors are kept with their line numbers
 * and the free names (the names the text reads but does not declare) are found. When a list of
 * known symbols is given, free names that are not symbols are reported by getUnknownNames().
 */
public class Expression implements Value {

    /**
     * These words are dropped from JSParser's result, because its finder reports them as names.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
        "break", "case", "catch", "continue", "default", "delete", "do", "else", "finally", "for",
        "function", "if", "in", "instanceof", "new", "return", "switch", "this", "throw", "try",
        "typeof", "var", "void", "while", "with", "true", "false", "null", "undefined", "arguments"));
    /**
     * The wrapper function's own name is recorded as declared by NameFinder, so it never shows up
     * as a free name.
     */
    private static final String WRAP = "__expression__";

    private final String text;
    private final String name;
    private final String[] symbols;
    /**
     * Filled by the Reporter and by the catch blocks in parse; any entry means free names were not
     * computed.
     */
    private final List<String> errors = new ArrayList<String>();
    /**
     * Insertion order gives the first-use order that getFreeNames returns.
     */
    private final Set<String> freeNames = new LinkedHashSet<String>();

    public Expression(String text, String name) {
        this(text, name, null);
    }

    public Expression(String text, String name, String[] symbols) {
        // Null text becomes "", and blank text is never parsed, so it has no errors and no free
        // names.
        this.text = text == null ? "" : text;
        this.name = name;
        this.symbols = symbols;
        if (this.text.trim().length() > 0) parse();
    }

    private void parse() {
        CompilerEnvirons env = new CompilerEnvirons();
        // 180 selects JavaScript 1.8.
        env.setLanguageVersion(180);
        env.setRecordingComments(false);
        // Recovery lets parsing go on past an error, so one parse can report more than one error
        // through the Reporter.
        env.setRecoverFromErrors(true);
        env.setIdeMode(true);
        Reporter reporter = new Reporter();
        env.setErrorReporter(reporter);
        AstRoot root = null;
        try {
            root = new Parser(env, reporter).parse("function " + WRAP + "(){\n" + text + "\n}",
                    name == null ? "expression" : name, 0);
        } catch (EvaluatorException e) {
            // Kept only when the reporter has recorded nothing, so the same error is not listed
            // twice.
            if (errors.isEmpty()) errors.add(format(e.details(), e.lineNumber()));
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            errors.add(String.valueOf(e.getMessage()));
        }
        // Free names are searched only in text that parsed without errors.
        if (!errors.isEmpty() || root == null) return;
        NameFinder finder = new NameFinder();
        root.visit(finder);
        Set<String> free = new LinkedHashSet<String>();
        // Declaration anywhere in the text removes a name, whatever the scope: "var a = b + a;"
        // gives used {a, b} and declared {__expression__, a}, so the only free name is b.
        for (String n : finder.used)
            if (!finder.declared.contains(n)) free.add(n);
        // JSParser's result, cut down to this set, wins when it works; otherwise this set is used
        // directly.
        if (!findWithJSParser(free)) freeNames.addAll(free);
    }

    /**
     * Free names through nova.js.JSParser, keeping only names that the syntax tree shows as used
     * identifiers (its finder also reports this, true, null and the like); false when it fails on
     * the text.
     */
    private boolean findWithJSParser(Set<String> identifiers) {
        try {
            Collection found = new JSParser().findFreeNames(text, new ArrayList());
            for (Object o : found) {
                String s = String.valueOf(o);
                // A name is kept only when both finders report it and it is not a reserved word.
                if (!RESERVED.contains(s) && identifiers.contains(s)) freeNames.add(s);
            }
            return true;
        } catch (Throwable t) {
            // Clears any names added before the failure, so the fallback in parse starts from an
            // empty set.
            freeNames.clear();
            return false;
        }
    }

    private static String format(String message, int line) {
        return (line > 0 ? "line " + line + ": " : "") + message;
    }

    private class Reporter implements ErrorReporter {
        public void warning(String message, String source, int line, String lineSource, int offset) {
        }
        public void error(String message, String source, int line, String lineSource, int offset) {
            // Once an error is recorded, later messages containing "function body" are dropped;
            // the first error is always kept.
            if (!errors.isEmpty() && message.indexOf("function body") >= 0) return;
            errors.add(format(message, line));
        }
        public EvaluatorException runtimeError(String message, String source, int line,
                String lineSource, int offset) {
            // The exception is returned, not thrown; the parser throws it, and parse catches it as
            // an EvaluatorException.
            return new EvaluatorException(message, source, line, lineSource, offset);
        }
    }

    /**
     * Ignores scope: a parameter of an inner function counts as declared for the whole text.
     */
    private static class NameFinder implements NodeVisitor {
        final Set<String> used = new LinkedHashSet<String>();
        final Set<String> declared = new HashSet<String>();

        public boolean visit(AstNode node) {
            if (node instanceof FunctionNode) {
                FunctionNode f = (FunctionNode) node;
                if (f.getFunctionName() != null) declared.add(f.getFunctionName().getIdentifier());
                for (AstNode p : f.getParams())
                    if (p instanceof Name) declared.add(((Name) p).getIdentifier());
            } else if (node instanceof VariableInitializer) {
                AstNode t = ((VariableInitializer) node).getTarget();
                if (t instanceof Name) declared.add(((Name) t).getIdentifier());
            } else if (node instanceof CatchClause) {
                Name v = ((CatchClause) node).getVarName();
                if (v != null) declared.add(v.getIdentifier());
            } else if (node instanceof Name) {
                AstNode parent = node.getParent();
                // Names that are not reads are left out: the property after a dot, object literal
                // keys, break and continue labels, and a function's own name.
                boolean skip = (parent instanceof PropertyGet && ((PropertyGet) parent).getProperty() == node)
                    || (parent instanceof ObjectProperty && ((ObjectProperty) parent).getLeft() == node)
                    || parent instanceof BreakStatement || parent instanceof ContinueStatement
                    || (parent instanceof FunctionNode && ((FunctionNode) parent).getFunctionName() == node);
                if (!skip) used.add(((Name) node).getIdentifier());
            }
            // Returning false stops the visitor from descending into error nodes.
            return node.getType() != Token.ERROR;
        }
    }

    /**
     * The text with every free use of the name oldName replaced by newName (property names after
     * a dot and object keys are left alone). Text that does not parse is returned unchanged.
     */
    public static String renameIdentifier(String text, String oldName, String newName) {
        // Null arguments, or text that does not contain oldName at all, return the text unchanged
        // without parsing.
        if (text == null || oldName == null || newName == null || text.indexOf(oldName) < 0) return text;
        // This prefix has the same form as the one in parse; its length is subtracted from node
        // positions to get offsets into the text.
        String prefix = "function " + WRAP + "(){\n";
        CompilerEnvirons env = new CompilerEnvirons();
        env.setLanguageVersion(180);
        env.setIdeMode(true);
        final List<Integer> starts = new ArrayList<Integer>();
        try {
            // No error recovery is set here, so a syntax error throws and the text comes back
            // unchanged.
            AstRoot root = new Parser(env).parse(prefix + text + "\n}", "rename", 0);
            root.visit(new NodeVisitor() {
                public boolean visit(AstNode node) {
                    if (node instanceof Name && ((Name) node).getIdentifier().equals(oldName)) {
                        AstNode parent = node.getParent();
                        boolean skip = (parent instanceof PropertyGet && ((PropertyGet) parent).getProperty() == node)
                            || (parent instanceof ObjectProperty && ((ObjectProperty) parent).getLeft() == node);
                        // Unlike NameFinder, declarations, parameters and labels are renamed too;
                        // only property names and object keys are skipped.
                        if (!skip) starts.add(Integer.valueOf(node.getAbsolutePosition() - prefix.length()));
                    }
                    return true;
                }
            });
        } catch (RuntimeException e) {
            return text;
        }
        StringBuilder b = new StringBuilder(text);
        // Replacing from the last offset backward keeps the earlier offsets valid when newName's
        // length differs: renaming a to bb in "a+a" (offsets 0 and 2) gives "a+bb", then "bb+bb".
        java.util.Collections.sort(starts);
        for (int i = starts.size() - 1; i >= 0; i--) {
            int at = starts.get(i).intValue();
            // A position is replaced only when it is in range and the text there really is
            // oldName.
            if (at >= 0 && at + oldName.length() <= b.length() && b.substring(at, at + oldName.length()).equals(oldName))
                b.replace(at, at + oldName.length(), newName);
        }
        return b.toString();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** Error messages, one per line. */
    public String getErrors() {
        StringBuffer b = new StringBuffer();
        // Each error ends with a newline; with no errors the result is "".
        for (String e : errors) b.append(e).append("\n");
        return b.toString();
    }

    public String getErrorMessages() {
        return getErrors();
    }

    /** The names the text reads without declaring them, in order of first use. */
    public Set<String> getFreeNames() {
        // A copy, so callers cannot change the stored set.
        return new LinkedHashSet<String>(freeNames);
    }

    /** Free names that are not among the known symbols (empty when no symbols were given). */
    public Set<String> getUnknownNames() {
        Set<String> unknown = new LinkedHashSet<String>();
        // Without a symbol list, no name is checked or reported.
        if (symbols == null) return unknown;
        Set<String> known = new HashSet<String>(Arrays.asList(symbols));
        for (String n : freeNames)
            if (!known.contains(n) && !n.equals(name)) unknown.add(n);
        return unknown;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return text;
    }
}
