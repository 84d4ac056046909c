package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The option parsing of {@code react}: flags, values, short and long names, positionals left over.
 */
class CommandLineQueryTest {

    @Test
    void optionsAreConsumedAndPositionalsLeftOver() throws Exception {
        CLQ clq = new CLQ(new String[] {"a.smi", "-s", "--format", "sdf", "b.smi", "-p", "-1", "-S", "x"}, null);
        assertEquals("sdf", clq.lookup("-f", "--format", "", 2, false, false).getString());
        assertEquals(-1, clq.lookup("-p", "--pieces", "", 2, false, false).getInt());
        assertEquals(null, clq.lookup("-s", "--reverse", "", 1, false, false).getString());
        assertNull(clq.lookup("-s", "--reverse", "", 1, false, false), "a consumed flag is gone");
        assertNull(clq.lookup("-l", "--single", "", 1, false, false));
        assertEquals("x", clq.lookup("-S", "--standardize", "", 2, false, false).getString());
        assertEquals(List.of("a.smi", "b.smi"), clq.getRemainingArgs());
    }

    @Test
    void missingValueIsAnError() {
        CLQ clq = new CLQ(new String[] {"a.smi", "-o"}, null);
        assertThrows(ArgumentException.class, () -> clq.lookup("-o", "--output", "", 2, false, false));
    }
}
