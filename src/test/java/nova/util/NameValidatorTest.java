/*
 * Checks NameValidator.isValid: plain identifiers, names with inner spaces and a keyword in
 * another case pass, while null, empty, a leading digit, '-', '.', edge spaces and reserved words
 * fail.
 */
package nova.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NameValidatorTest {

    @Test
    void namesMustBecomeScriptIdentifiers() {
        for (String ok : new String[] {"Water", "_x1", "$v", "sea level", "new model", "Var"})
            assertTrue(NameValidator.isValid(ok), ok);
        for (String bad : new String[] {null, "", "2x", "x-y", " x", "x ", "a.b", "var", "null", "this", "new"})
            assertFalse(NameValidator.isValid(bad), String.valueOf(bad));
    }
}
