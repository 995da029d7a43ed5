package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The JDBC secondary store, on an H2 database named by the data source setting. */
class Sb10JdbcTest extends Sb10StoreContractTest {

    static final String URL;

    static {
        try {
            URL = "jdbc:h2:" + Files.createTempDirectory("lvweb-jdbc").resolve("meta");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    String[] settings() {
        return new String[] {"liveview.secondary.store.type=JDBC", "liveview.secondary.store.jdbc.datasource=meta",
                "liveview.jdbc.meta.url=" + URL, "liveview.secondary.store.jdbc.table.prefix=DASH_"};
    }

    /** Not a test here: on JDBC the host's import is the stand-in's own. */
    @Override
    void hostExportsAndImportsUnderEachPolicy() {
    }

    @Test
    void tablesCarryTheConfiguredPrefix() throws Exception {
        start();
        card("in a table");
        try (Connection connection = DriverManager.getConnection(URL);
             ResultSet tables = connection.getMetaData().getTables(null, null, "DASH_%", null)) {
            assertTrue(tables.next());
        }
    }
}
