/*
 * Runs SQL text on a JDBC connection by executing it, preparing it or querying it, after passing
 * it through makeSqlSafe. Bracketed placeholders such as [TABLENAME] are replaced by map values,
 * each turned into an identifier through the driver's enquoteIdentifier; the tableName overloads
 * wrap one name in a singleton map under TABLENAME. Statements used for execution are closed
 * before returning, while a query's statement is left for the caller to close through its
 * ResultSet.
 */
package beldetia.jchem.base.persist.impl.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

public enum SqlInjectionSafe {

    INSTANCE;

    private Map<String, String> getTableNameMap(String tableName) {
        return Collections.singletonMap("TABLENAME", tableName);
    }

    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con,
        String sqlString, String tableName) throws SQLException {
        return createPreparedStatementSqlInjectionSafe(con, sqlString, getTableNameMap(tableName));
    }

    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con,
        String sqlString, Map<String, String> parameters) throws SQLException {
        String safeSqlString = makeSqlSafe(con, sqlString, parameters);
        return createPreparedStatementSqlInjectionSafe(con, safeSqlString);
    }

    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con,
        String sqlString) throws SQLException {
        return con.prepareStatement(makeSqlSafe(con, sqlString));
    }

    public void runStatementSqlInjectionSafe(Connection con,
        String sqlString, String tableName) throws SQLException {
        runStatementSqlInjectionSafe(con, sqlString, getTableNameMap(tableName));
    }

    public void runStatementSqlInjectionSafe(Connection con,
        String sqlString, Map<String, String> parameters) throws SQLException {
        String safeSqlString = makeSqlSafe(con, sqlString, parameters);
        runStatement(con, safeSqlString);
    }

    public void runStatementSqlInjectionSafe(Connection con, String sqlString) throws SQLException {
        runStatement(con, makeSqlSafe(con, sqlString));
    }

    /**
     * Closes the statement even when execute fails; an SQLException passes through unchanged and
     * any other exception is wrapped in a RuntimeException.
     */
    private void runStatement(Connection con, String safeSqlString) throws SQLException {
        try {
            Statement statement = con.createStatement();
            try {
                statement.execute(safeSqlString);
            } finally {
                statement.close();
            }
        } catch (SQLException sqlE) {
            throw sqlE;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ResultSet getResultSetSqlInjectionSafe(Connection con,
            String sqlString) throws SQLException {
        return getResultSet(con, makeSqlSafe(con, sqlString));
    }

    public ResultSet getResultSetSqlInjectionSafe(Connection con,
            String sqlString, String tableName) throws SQLException {
        return getResultSetSqlInjectionSafe(con, sqlString, getTableNameMap(tableName));
    }
    
    public ResultSet getResultSetSqlInjectionSafe(Connection con,
            String sqlString, Map<String, String> parameters) throws SQLException {
        String safeSqlString = makeSqlSafe(con, sqlString, parameters);
        return getResultSet(con, safeSqlString);
    }

    /**
     * On a failed query the statement is closed here before rethrowing, because no ResultSet
     * exists that could close it.
     */
    private ResultSet getResultSet(Connection con,
            String safeSqlString) throws SQLException {
        try {
            Statement statement = con.createStatement();
            try {
                ResultSet rs = statement.executeQuery(safeSqlString);
                // The statement stays open for the caller and closes with the result set.
                statement.closeOnCompletion();
                return rs;
            } catch (Exception e) {
                statement.close();
                throw e;
            }
        } catch (SQLException sqlE) {
            throw sqlE;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces every [KEY] for each map entry in turn, e.g. "SELECT * FROM [TABLENAME]" with
     * TABLENAME mapped to s.t gets the two enquoted parts joined by a dot; keys absent from the
     * text leave it unchanged.
     */
    public String makeSqlSafe(Connection con, String sqlString,
            Map<String, String> parameters) throws SQLException {
        String safeSqlString = makeSqlSafe(con, sqlString);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            safeSqlString = replace(
                    safeSqlString, "[" + parameter.getKey() + "]",
                    getInjectionSafeIdentifier(con, parameter.getValue()));
        }
        return safeSqlString;
    }

    /**
     * Literal replacement of every occurrence, without regular expressions; a source lacking the
     * target is returned as the same object. Example: replace("a[T]b[T]", "[T]", "x") appends "a"
     * plus "x", then "b" plus "x", then the empty tail, giving "axbx".
     */
    public String replace(String source, String target, String replacement) {
        int index = source.indexOf(target);
        if (index < 0) {
            return source;
        }
        int targetLength = target.length();
        // With an empty target the replacement lands before every character and at the end, e.g.
        // "ab" with replacement "x" becomes "xaxbx".
        int stepLength = Math.max(targetLength, 1);
        int sourceLength = source.length();
        // Exact result length when the target occurs once; with more matches it is only an initial
        // capacity and the builder grows as needed.
        int newLenHint = sourceLength - targetLength + replacement.length();
        // If the hint overflows because both are very long then let us fail immediately.
        // Consequently we will never have an int overflow in the next step.
        if (newLenHint < 0) {
            throw new OutOfMemoryError(
                    "We have tried to generate a longer string than what can fit in memory.");
        }
        StringBuilder sb = new StringBuilder(newLenHint);
        int start = 0;
        do {
            sb.append(source, start, index).append(replacement);
            start = index + targetLength;

            // Step at least one character so an empty target does not match the same place again.
        } while (index < sourceLength && (index = source.indexOf(target, index + stepLength)) > 0);
        return sb.append(source, start, sourceLength).toString();
    }

    /**
     * Returns the text unchanged, so only the placeholder substitution in the public overload
     * alters the SQL.
     */
    private String makeSqlSafe(Connection con, String sqlString) throws SQLException {
        return sqlString;
    }

    /**
     * Splits on dots with limit -1 so empty parts, as in "a..b" or a trailing dot, are kept and
     * passed on; enquoteIdentifier with alwaysQuote false leaves plain identifiers as they are and
     * double-quotes the rest. Its SQLException, like one from creating or closing the statement,
     * is rethrown as IllegalArgumentException.
     */
    private String getInjectionSafeIdentifier(Connection con, String inputString) {
        try {
            Statement statement = con.createStatement();
            try {
                String[] parts = inputString.split("\\.", -1);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) {
                        sb.append('.');
                    }
                    sb.append(statement.enquoteIdentifier(parts[i], false));
                }
                return sb.toString();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Invalid identifier: " + inputString, e);
        }
    }
}
