/*
 * Checks the JavaScript analysis helpers on short sources. It covers EsprimaParser's bound and
 * free identifiers, renaming, functions and literals, JSParser's free and declared names, and
 * PowerRewriter's handling of ^.
 */
package nova.js;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JsToolsTest {

    @Test
    void esprimaFindsBoundAndFreeNamesAndRenames() {
        EsprimaParser p = new EsprimaParser("var f = function(x) { return x + y; }; f(2);");
        Vector<IdentifierEntry> xs = p.identifiersNamed("x");
        assertFalse(xs.isEmpty());
        // Every x here is the function parameter or a use of it, so all of them are bound.
        assertTrue(xs.stream().allMatch(IdentifierEntry::isBound));
        // y is declared nowhere, so it stays free.
        assertFalse(p.identifiersNamed("y").get(0).isBound());
        assertEquals(1, p.getFunctions().size());
        assertEquals("2", p.getLiterals().get(0).getRawText());
        // Only the bound x changes, and the free y and the rest of the text are kept.
        assertEquals("var f = function(x) { return z + y; }; f(2);", p.renameIdentifier("x", "z").trim());
    }

    @Test
    void namedFunctionBindsItsParametersAndKeepsItsLocals() {
        EsprimaParser p = new EsprimaParser("function f(a) { var b = a; return b; }\nb + a;");
        // Each name yields a free entry and then a bound one; the free one is its use after the
        // function.
        assertEquals(Arrays.asList(false, true), p.identifiersNamed("a").stream().map(IdentifierEntry::isBound).collect(Collectors.toList()));
        assertEquals(Arrays.asList(false, true), p.identifiersNamed("b").stream().map(IdentifierEntry::isBound).collect(Collectors.toList()));
    }

    @Test
    void jsParserReportsFreeAndCollectedNames() {
        JSParser p = new JSParser();
        Collection free = p.findFreeNames("var t = 0; t = a.b + c;", new HashSet());
        assertTrue(free.contains("a"));
        assertTrue(free.contains("c"));
        // t is declared with var, so it is not free.
        assertFalse(free.contains("t"));
        // freeNames keeps the undeclared t, keeps dotted a.b as one name, and keeps source order.
        assertEquals(Arrays.asList("t", "a.b", "c"), Arrays.asList(p.freeNames("t = a.b + c;")));
    }

    @Test
    void freeNamesLeaveOutOperatorsAndStringText() {
        JSParser p = new JSParser();
        // Called names such as Math and TIME count, and Math.sin contributes only Math.
        assertEquals(Set.of("k", "Hot", "Cold", "Math", "TIME", "dt"), p.findFreeNames("k*(Hot-Cold)+Math.sin(TIME())/dt", new HashSet()));
        // Text inside quotes adds no names.
        assertEquals(Set.of("label"), p.findFreeNames("label + 'cm'", new HashSet()));
    }

    @Test
    void collectVarNamesGivesEveryVarDeclared() {
        JsNode root = new JSParser().parseToNode("var a = 1, b; function f(x){ var c = x; }");
        // c, declared in the nested function, is included, while the parameter x is not.
        assertEquals(Arrays.asList("a", "b", "c"), JSParser.collectVarNames(root));
    }

    @Test
    void emptyParameterListDoesNotLeakIntoTheNextArray() {
        Collection free = new JSParser().findFreeNames("var g = function(){}; h(1);", new HashSet());
        assertFalse(free.contains("stat"), free.toString());
        assertTrue(free.contains("h"));
    }

    @Test
    void powersBecomeMathPow() {
        assertEquals("Math.pow(x, 2) + y", PowerRewriter.rewritePowers("x^2 + y"));
    }
}
