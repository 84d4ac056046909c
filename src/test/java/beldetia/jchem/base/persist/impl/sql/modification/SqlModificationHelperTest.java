/*
 * Checks that changeFieldOrderToMoveLobsToTheEnd reorders the list in place: VARCHAR and INTEGER
 * keep their relative order at the front, and the CLOB and BLOB follow them, the CLOB first even
 * though the BLOB came first in the input.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlModificationHelperTest {

    @Test
    void lobColumnsMoveToTheEndInStableOrder() {
        SqlCollectionFieldType blob = () -> Types.BLOB;
        SqlCollectionFieldType name = () -> Types.VARCHAR;
        SqlCollectionFieldType clob = () -> Types.CLOB;
        SqlCollectionFieldType id = () -> Types.INTEGER;
        List<SqlCollectionFieldType> fields = new ArrayList<>(List.of(blob, name, clob, id));

        SqlModificationHelper.changeFieldOrderToMoveLobsToTheEnd(fields);

        assertEquals(List.of(name, id, clob, blob), fields);
    }
}
