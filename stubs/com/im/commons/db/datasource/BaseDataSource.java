// Stand-in for com.im.commons.db.datasource.BaseDataSource of the IJC desktop host's library (absent): the JDBC
// connection pool of a database schema (the in-memory host has none).
package com.im.commons.db.datasource;

public interface BaseDataSource {

    int getPoolSize();

    int getNumActive();
}
