package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A worker that changes the storage's schema; it receives the JDBC connection that StorageMigrator
 * was given, which may be null.
 */
public abstract class SchemaMigrationWorker extends StorageMigrationWorker {

    private Connection connection;

    protected SchemaMigrationWorker(Version version) {
        super(version);
    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }
}
