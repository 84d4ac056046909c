// Stand-in for com.beldetia.dif.db.api.schema.DBSchemaImpl of the IJC desktop host (absent): a schema stored in a
// database, reached through a JDBC connection pool. The in-memory host never makes one.
package com.beldetia.dif.db.api.schema;

import com.im.df.api.ddl.DFSchema;

import javax.sql.DataSource;

public abstract class DBSchemaImpl implements DFSchema {

    public abstract DatabasePlatform getDatabasePlatform();

    /** The database of the schema. */
    public interface DatabasePlatform {

        /** Returns the connection pool, a {@code com.im.commons.db.datasource.BaseDataSource}. */
        DataSource getDataSource();
    }
}
