/*
 * Starts a server with the file store and its disk scan on, creates a card, rewrites that card's
 * JSON record on disk and polls GET up to 50 times, 100 ms apart, until the edited name is served.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileScanRestApiTest {

    @Test
    void recordEditedOnDiskShowsInTheNextGet() throws Exception {
        try (RunningServer server = new RunningServer("liveview.web.pstore.type=FILE", "liveview.web.pstore.file.scan.enabled=true")) {
            String id = server.call(null, "POST", "cards", Map.of("name", "on disk")).json().get("id").asText();
            // Each card is one JSON file named by its id under lv-metadata/dbcards in the data
            // directory.
            Path record = Path.of(System.getProperty("liveview.data.dir"), "lv-metadata", "dbcards", id + ".json");
            Files.writeString(record, Files.readString(record).replace("on disk", "edited"));

            String name = null;
            for (int i = 0; i < 50 && !"edited".equals(name); i++) {
                Thread.sleep(100);
                name = server.call(null, "GET", "cards/" + id, null).json().get("name").asText();
            }
            assertEquals("edited", name);
        }
    }
}
