package beldetia.common.util;

import static beldetia.common.util.TernaryBoolean.FALSE;
import static beldetia.common.util.TernaryBoolean.TRUE;
import static beldetia.common.util.TernaryBoolean.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TernaryBooleanTest {

    @Test
    void kleeneTruthTables() {
        TernaryBoolean[] v = {TRUE, UNKNOWN, FALSE};
        TernaryBoolean[][] and = {{TRUE, UNKNOWN, FALSE}, {UNKNOWN, UNKNOWN, FALSE}, {FALSE, FALSE, FALSE}};
        TernaryBoolean[][] or = {{TRUE, TRUE, TRUE}, {TRUE, UNKNOWN, UNKNOWN}, {TRUE, UNKNOWN, FALSE}};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(and[i][j], v[i].and(v[j]));
                assertEquals(or[i][j], v[i].or(v[j]));
            }
            assertEquals(v[2 - i], v[i].not());
        }
        assertEquals(FALSE, UNKNOWN.and(false));
        assertEquals(TRUE, UNKNOWN.or(true));
        assertTrue(UNKNOWN.canBeTrue() && UNKNOWN.canBeFalse());
        assertFalse(FALSE.canBeTrue() || TRUE.canBeFalse() || UNKNOWN.isTrue() || UNKNOWN.isFalse());
    }
}
