// Stand-in for the host server's class com.melnodor.liveview.server.core.EmbeddedH2DB: an H2
// database in the data directory ("liveview.data.dir", else the working directory), with one
// shared connection and the host's SYSTEMINFO(KEY, VALUE) table.
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class EmbeddedH2DB {

    private static EmbeddedH2DB instance;

    private Connection connection;

    private EmbeddedH2DB() {
    }

    public static synchronized EmbeddedH2DB getInstance() {
        if (instance == null) {
            instance = new EmbeddedH2DB();
        }
        return instance;
    }

    /**
     * Opens the database on first use, and again after stop or after a caller closed it.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            String dir = Util.isEmpty(LiveViewProperties.H2Service.DB_DIR_PROPERTY) ? "." : LiveViewProperties.H2Service.DB_DIR_PROPERTY;
            String path = new File(dir, "h2" + File.separator + "liveview").getAbsolutePath();
            // KEY and VALUE are keywords of H2 2.x; the host's SQL uses them as column names.
            connection = DriverManager.getConnection("jdbc:h2:" + path + ";NON_KEYWORDS=KEY,VALUE", "sa", "");
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS SYSTEMINFO (KEY VARCHAR(256) PRIMARY KEY, VALUE VARCHAR(4096))");
            }
        }
        return connection;
    }

    public synchronized void stop() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
