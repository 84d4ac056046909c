/*
 * Reorders a field list in place so that CLOB fields follow all non-LOB fields and BLOB fields
 * come last.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import java.sql.Types;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SqlModificationHelper {
    
    /**
     * Collections.sort is stable, so fields of equal rank keep their order: [BLOB a, INTEGER b,
     * CLOB c, VARCHAR d] becomes [b, d, c, a]; the list must be modifiable.
     */
    static void changeFieldOrderToMoveLobsToTheEnd(List<SqlCollectionFieldType> fieldList) {
        Collections.sort(fieldList, new Comparator<SqlCollectionFieldType>() {
            @Override
            public int compare(SqlCollectionFieldType o1, SqlCollectionFieldType o2) {
                int order1 = getOrder(o1.getSqlType());
                int order2 = getOrder(o2.getSqlType());
                return order1 - order2;
            }
        });
    }

    /**
     * Ranks stay within 0 to 2, so subtracting them in compare cannot overflow.
     */
    private static int getOrder(int sqlType) {
        switch (sqlType) {
            case Types.BLOB:
                return 2;
            case Types.CLOB:
                return 1;
            default:
                return 0;
        }
    }
    
}
