/*
 * Builds an older H2 layout by hand (a DBCARDS table with a DESC column and a SYSTEMINFO row at
 * version 1.0.0), runs StorageMigrator over it, and checks the result. The test expects a
 * DESCRIPTION column afterwards, the card still loadable by id with its name and description, the
 * quotes around $x and $y gone from both data-source queries, and the stored version at 1.4.0.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.EmbeddedH2DB;
import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

class H2SchemaMigrationTest {
    static {
        StoreContractTest.configure("H2");
    }

    @Test
    void olderH2SchemaIsMigratedAndDataStaysReadable() throws Exception {
        Card legacy = StoreContractTest.card("legacy", "ann");
        legacy.setId("old-1");
        // ds2 wraps its parameter in single quotes and ds3 in double quotes; the assertions below
        // expect both forms unquoted after migration.
        legacy.addData("ds2", Map.of("query", "select * from t where a = '$x'", "parameters", Map.of("x", "1")));
        legacy.addData("ds3", Map.of("query", "select * from t where b = \"$y\"", "parameters", Map.of("y", "2")));
        Connection connection = EmbeddedH2DB.getInstance().getConnection();
        try (Statement statement = connection.createStatement()) {
            // DESC is quoted because it is an SQL keyword; the seven columns follow the order of
            // the seven placeholders in the insert below.
            statement.execute("CREATE TABLE DBCARDS (ID VARCHAR(36) PRIMARY KEY, AUTHOR VARCHAR(256), CREATEDDATE BIGINT, "
                    + "MODIFIEDDATE BIGINT, NAME VARCHAR(256), \"DESC\" VARCHAR(256), DATA CLOB)");
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO DBCARDS VALUES (?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement version = connection.prepareStatement("INSERT INTO SYSTEMINFO (KEY, VALUE) VALUES (?, ?)")) {
            insert.setString(1, legacy.getId());
            insert.setString(2, legacy.getAuthor());
            insert.setLong(3, legacy.getCreatedDate());
            insert.setLong(4, legacy.getModifiedDate());
            insert.setString(5, legacy.getName());
            insert.setString(6, legacy.getDesc());
            // The whole card goes into DATA as Jackson JSON, while the other columns repeat its
            // system fields.
            insert.setString(7, new ObjectMapper().writeValueAsString(legacy));
            insert.execute();
            // Records the data as version 1.0.0; after migration the stored version must read
            // 1.4.0.
            version.setString(1, "LiveViewWebVersion");
            version.setString(2, "1.0.0");
            version.execute();
        }

        // Before migrating, a page that lists old-1 and a dashboard that lists that page are
        // created through the stores.
        PersistentStoreFactory factory = StoreContractTest.factory();
        Page page = new Page();
        page.setAuthor("ann");
        page.addCardId("old-1");
        page = (Page) factory.getPersistentStore(ResourceType.PAGE).create(page);
        Dashboard dashboard = new Dashboard();
        dashboard.setAuthor("ann");
        dashboard.addPageId(page.getId());
        factory.getPersistentStore(ResourceType.DASHBOARD).create(dashboard);

        StorageMigrator migrator = new StorageMigrator();
        migrator.setPersistentStoreFactory(factory);
        migrator.start();

        // H2 keeps unquoted identifiers in upper case, so the metadata lookup uses DBCARDS and
        // DESCRIPTION.
        try (ResultSet columns = connection.getMetaData().getColumns(null, null, "DBCARDS", "DESCRIPTION")) {
            assertTrue(columns.next());
        }
        Card loaded = (Card) factory.getPersistentStore(ResourceType.CARD).loadById("old-1");
        assertEquals("legacy", loaded.getName());
        assertEquals("about legacy", loaded.getDesc());
        assertEquals("select * from t where a = $x", ((Map<?, ?>) loaded.getData("ds2")).get("query"));
        assertEquals("select * from t where b = $y", ((Map<?, ?>) loaded.getData("ds3")).get("query"));
        assertEquals("1.4.0", StoredVersionUtils.getStoredVersion(factory).getVersion());
    }
}
