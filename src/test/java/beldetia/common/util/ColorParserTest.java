/*
 * Checks that ColorParser accepts names in any case with spaces around them and hex values with or
 * without a leading #, that ColorPrinter writes lower-case #rrggbb, and that malformed input
 * throws IllegalArgumentException.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorParserTest {

    @Test
    void colorsParseAndPrintAsHex() {
        assertEquals("#5c3317", ColorPrinter.toString(ColorParser.parseColor(" Brown ")));
        assertEquals(Color.orange, ColorParser.parseColor("ORANGE"));
        assertEquals("#0a0b0c", ColorPrinter.toString(ColorParser.parseColor("#0A0B0C")));
        assertEquals("#00ff00", ColorPrinter.toString(ColorParser.parseColor("00ff00")));
        // An int with a full alpha byte prints only its red, green and blue parts.
        assertEquals("#123456", ColorPrinter.toString(0xFF123456));
        assertNull(ColorPrinter.toString((Color) null));
    }

    @Test
    void unknownNamesAndBadHexAreRefused() {
        // Five hex digits are too few, a non-hex digit fails the sixth place, and chartreuse is a
        // name the parser does not accept.
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parseColor("#12345"));
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parseColor("#12345g"));
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parseColor("chartreuse"));
        // zzzzzz is neither a known name nor valid hex, so it fails both ways.
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parseColor("zzzzzz"));
    }
}
