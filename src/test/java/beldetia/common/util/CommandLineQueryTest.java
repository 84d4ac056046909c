/*
 * Builds a CLQ whose last argument is -o with nothing after it and checks that looking that option
 * up throws ArgumentException.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The option parsing of {@code react} where no run of the program reaches it: an option given
 * without its value.
 */
class CommandLineQueryTest {

    @Test
    void missingValueIsAnError() {
        CLQ clq = new CLQ(new String[] {"a.smi", "-o"}, null);
        assertThrows(ArgumentException.class, () -> clq.lookup("-o", "--output", "", 2, false, false));
    }
}
