/*
 * Runs SqlInjectionSafe against a fresh in-memory H2 database in each test. Statements carry
 * bracketed placeholders such as [TABLENAME], filled from caller values given either singly or as
 * a map from placeholder name to value. The tests show that a value becomes a quoted identifier,
 * with a schema prefix left unquoted. Values that would end the identifier or add a statement are
 * refused, and the table they aim at survives. The last test checks the OracleColumnSettings
 * sequence and LOB storage strings, running the sequence statements on H2.
 */
package beldetia.jchem.base.persist.impl.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqlInjectionSafeTest {

    private static final SqlInjectionSafe SAFE = SqlInjectionSafe.INSTANCE;

    private Connection con;

    @BeforeEach
    void open() throws SQLException {
        // An unnamed in-memory URL gives each connection its own database, discarded on close, so
        // tests never see each other's tables.
        con = DriverManager.getConnection("jdbc:h2:mem:");
    }

    @AfterEach
    void close() throws SQLException {
        con.close();
    }

    @Test
    void tableNamedByCallerIsCreatedFilledAndRead() throws SQLException {
        // "my table" contains a space, so these statements work only if the name is quoted as an
        // identifier.
        SAFE.runStatementSqlInjectionSafe(con, "CREATE TABLE [TABLENAME] (ID INT, NAME VARCHAR(20))", "my table");
        try (PreparedStatement ps = SAFE.createPreparedStatementSqlInjectionSafe(con,
                "INSERT INTO [TABLENAME] VALUES (?, ?)", "my table")) {
            ps.setInt(1, 1);
            ps.setString(2, "benzene");
            ps.executeUpdate();
        }

        ResultSet rs = SAFE.getResultSetSqlInjectionSafe(con, "SELECT NAME FROM [TABLENAME]", "my table");
        assertTrue(rs.next());
        assertEquals("benzene", rs.getString(1));
        // The statement is taken before the result set is closed so it can be checked afterwards;
        // closing the helper's result set must close the statement it was made from too.
        Statement statement = rs.getStatement();
        rs.close();
        assertTrue(statement.isClosed());
    }

    @Test
    void placeholderValuesBecomeQuotedIdentifiersOnly() throws SQLException {
        // The dot separates schema from table: only the part after it is quoted, so the space
        // stays inside one identifier.
        assertEquals("DROP TABLE PUBLIC.\"my tab\"",
                SAFE.makeSqlSafe(con, "DROP TABLE [TABLENAME]", Map.of("TABLENAME", "PUBLIC.my tab")));

        SAFE.runStatementSqlInjectionSafe(con, "CREATE TABLE VICTIM (ID INT)");
        // Both values try to end the name and append a DROP; each must fail with SQLException, and
        // counting VICTIM afterwards shows it was never dropped.
        assertThrows(SQLException.class,
                () -> SAFE.runStatementSqlInjectionSafe(con, "DROP TABLE [TABLENAME]", "X; DROP TABLE VICTIM"));
        assertThrows(SQLException.class,
                () -> SAFE.getResultSetSqlInjectionSafe(con, "SELECT * FROM [T]", Map.of("T", "VICTIM\"; DROP TABLE VICTIM; --")));
        assertTrue(SAFE.getResultSetSqlInjectionSafe(con, "SELECT COUNT(*) FROM VICTIM").next());

        // A value starting with a double quote is refused with IllegalArgumentException before any
        // statement is built.
        assertThrows(IllegalArgumentException.class,
                () -> SAFE.makeSqlSafe(con, "SELECT * FROM [T]", Map.of("T", "\"open")));
    }

    @Test
    void oracleSequenceAndLobStorage() throws SQLException {
        // SEQ_A gets a start value and returns 5 first; SEQ_B uses the default start and returns
        // 1.
        SAFE.runStatementSqlInjectionSafe(con, OracleColumnSettings.INSTANCE.createSequenceString("SEQ_A", "5"));
        SAFE.runStatementSqlInjectionSafe(con, OracleColumnSettings.INSTANCE.createSequenceString("SEQ_B"));
        try (ResultSet rs = SAFE.getResultSetSqlInjectionSafe(con, "SELECT NEXT VALUE FOR SEQ_A, NEXT VALUE FOR SEQ_B")) {
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }

        // LOB columns get a storage clause naming the column, and other types get an empty string,
        // so the result can always be appended to a column definition.
        assertEquals(" LOB (DATA) STORE AS SECUREFILE (CACHE)",
                OracleColumnSettings.INSTANCE.getColumnStorageExtension(Types.BLOB, "DATA"));
        assertEquals(" LOB (TXT) STORE AS SECUREFILE (CACHE)",
                OracleColumnSettings.INSTANCE.getColumnStorageExtension(Types.CLOB, "TXT"));
        assertEquals("", OracleColumnSettings.INSTANCE.getColumnStorageExtension(Types.VARCHAR, "NAME"));
    }
}
