package com.melnodor.liveview.server.core.dashboard.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * At start, the migrators of a plugin's visualization contribution, and those of the system plugins
 * (system-plugins-migrators.json on the test classpath), change the stored cards.
 */
class PluginMigrationRestApiTest {

    @Test
    void migratorsChangeTheStoredCardsAtStart() throws Exception {
        // a card stored by an earlier run of the FILE store, at the current storage version
        Path data = Files.createTempDirectory("lvweb-data");
        Files.writeString(Files.createDirectories(data.resolve("lv-metadata/dbversion")).resolve("v.json"),
                "{\"id\":\"v\",\"author\":\"Dashboard Server\",\"createdDate\":1,\"modifiedDate\":1,\"version\":\"1.4.0\"}");
        Files.writeString(Files.createDirectories(data.resolve("lv-metadata/dbcards")).resolve("c1.json"),
                "{\"id\":\"c1\",\"author\":\"admin\",\"createdDate\":1,\"modifiedDate\":1,\"version\":\"1.4.0\",\"name\":\"sales\","
                        + "\"visualizations\":[{\"type\":\"hello.Chart\",\"title\":\"sales\"},{\"type\":\"sys.Gauge\"},{\"type\":\"other\",\"title\":\"kept\"}]}");

        Path project = Files.createTempDirectory("lvweb-project");
        Path plugin = Files.createDirectories(project.resolve("lv-web/plugins/hello/META-INF")).getParent();
        // no type and subtype: the migrator is for the one contribution found in the sources
        Files.writeString(plugin.resolve("META-INF/plugin.json"), "{\"name\":\"hello\",\"module\":{\"core\":[\"*.js\"]},\"migrators\":[\"up.js\"]}");
        Files.writeString(plugin.resolve("hello.js"), "lv.register({type: 'visualization', subType: 'hello.Chart'});");
        Files.writeString(plugin.resolve("up.js"), "(function(version, config) { config.title = config.title.toUpperCase(); return config; })");

        try (RunningServer server = new RunningServer("liveview.data.dir=" + data, "liveview.web.pstore.type=FILE", "liveview.project.home=" + project)) {
            JsonNode visualizations = server.call(null, "GET", "cards/c1", null).json().get("visualizations");
            assertEquals("SALES", visualizations.get(0).get("title").asText());
            assertEquals(100, visualizations.get(1).get("max").asInt());
            assertEquals("kept", visualizations.get(2).get("title").asText());
        }
    }
}
