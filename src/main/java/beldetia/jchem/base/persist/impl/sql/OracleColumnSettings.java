/*
 * Builds Oracle DDL fragments: a storage clause for LOB columns, and CREATE SEQUENCE statements
 * either as a template with bracket placeholders or concatenated directly.
 */
package beldetia.jchem.base.persist.impl.sql;

import java.sql.Types;

public enum OracleColumnSettings {
    
    INSTANCE;
    
    public static final String CREATE_SEQUENCE_SQL = "" +
        "CREATE SEQUENCE [SEQUENCENAME] " +
        "INCREMENT BY 1 " +
        "START WITH [STARTWITH]"        
    ;

    /**
     * Returns an empty string for non-LOB types so callers can append the result unconditionally;
     * a CLOB column DOC yields " LOB (DOC) STORE AS SECUREFILE (CACHE)".
     */
    public String getColumnStorageExtension(int colType, String colName) {
        switch (colType) {
            case Types.BLOB:
            case Types.CLOB:
                return " LOB (" + colName + ")"
                        + " STORE AS SECUREFILE (CACHE)";
            default:
                return "";
        }
    }
    
    public String createSequenceString(String sequenceName) {
        return createSequenceString(sequenceName, "1");
    }
    
    /**
     * Concatenates both arguments as given, e.g. ("S", "5") gives CREATE SEQUENCE S INCREMENT BY 1
     * START WITH 5.
     */
    public String createSequenceString(String sequenceName, String startWith) {
        return "CREATE SEQUENCE " + sequenceName + " INCREMENT BY 1 START WITH " + startWith;
    }
    
}
