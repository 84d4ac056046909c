package beldetia.jchem.base.persist.impl.sql.modification;

/**
 * A column of a collection table, as far as its SQL type goes.
 */
public interface SqlCollectionFieldType {

    /**
     * Returns the {@link java.sql.Types} code of the column.
     */
    int getSqlType();
}
