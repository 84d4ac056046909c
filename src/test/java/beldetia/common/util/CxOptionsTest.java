/*
 * Exercises CxOptions parsing: a list of allowed names looked up without regard to case, options
 * that may repeat into a value list, a sep= prefix that chooses the separator, and a toString
 * output that parses back to the same values.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CxOptionsTest {

    @Test
    void optionStringIsParsedAndRebuilt() {
        // The sep=; prefix splits entries on semicolons, so the empty entry between the two
        // semicolons is skipped; only the first colon separates name from value, so label:a:1
        // keeps the value a:1.
        CxOptions o = new CxOptions(new String[] {"Width", "bg", "label"}, new String[] {"label"},
                "sep=; width:200;;BG:#ff0000;label:a:1;label:b", " ", ':');
        assertEquals(200, o.getIntValue("WIDTH", 0));
        assertEquals("#ff0000", o.getStringValue("bg"));
        assertEquals(List.of("a:1", "b"), o.getValueList("label"));
        // A name that is absent returns the given default.
        assertEquals("none", o.getStringValue("h", "none"));

        CxOptions again = new CxOptions(new String[] {"width", "bg", "label"}, new String[] {"label"},
                o.toString(), " ", ':');
        assertEquals("200", again.getStringValue("width"));
        assertEquals(List.of("a:1", "b"), again.getValueList("label"));
    }

    @Test
    void anyNameWithoutAllowedListAndBooleanValues() {
        // With no allowed list any name is accepted; y and N read as booleans in any case, and :z
        // yields an option whose name is empty.
        CxOptions o = new CxOptions("  a:y  b:N c:x:y :z");
        assertTrue(o.getBoolValue("A", false));
        assertFalse(o.getBoolValue("b", true));
        assertTrue(o.getBoolValue("missing", true));
        assertEquals("x:y", new String(o.getValue("c")));
        assertTrue(o.containsOptionName(""));
        // Set and remove change the options in place, and lookups still ignore case.
        o.setOptionValue("d", "1");
        o.removeOption("a");
        assertNull(o.getStringValue("a"));
        assertEquals("1", o.getStringValue("D"));
    }

    @Test
    void badOptionsAreRefused() {
        // Each malformed string or name shown here throws, as does a boolean value that is neither
        // yes nor no.
        assertThrows(IllegalArgumentException.class, () -> new CxOptions(new String[] {"a"}, "a:1 b:2"));
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("a:1 b"));
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("sep=;"));
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("a:maybe").getBoolValue("a", true));
        CxOptions o = new CxOptions(new String[] {"l"}, new String[] {"l"}, "l:1", " ", ':');
        // Setting a single value on the list option, here named in another case, throws, and so
        // does asking for the value list of a name that was never declared.
        assertThrows(IllegalArgumentException.class, () -> o.setOptionValue("L", "2"));
        assertThrows(IllegalArgumentException.class, () -> o.getValueList("m"));
        // An entry with an empty name is tolerated in this form and a stays unset, so the default
        // 0 comes back.
        assertEquals(0, new CxOptions(new String[] {"a"}, "  :x ").getIntValue("a", 0));
    }
}
