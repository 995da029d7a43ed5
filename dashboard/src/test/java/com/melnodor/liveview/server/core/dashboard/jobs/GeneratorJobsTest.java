/*
 * Runs the plugin generator jobs synchronously through the JobExecutor of one embedded server
 * started for the whole class, unzips each returned archive into a folder and reads the
 * META-INF/plugin.json descriptor from it. The server gets a temporary project home and a 200 ms
 * plugin reload interval, so the last test can unzip a plugin under that home's lv-web/plugins
 * folder and poll GET plugins until it is served. The test thread's Shiro subject is logged in as
 * admin once, before any job runs.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnodor.liveview.server.core.dashboard.client.JobExecutor;
import com.melnodor.liveview.server.core.dashboard.resource.RunningServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plugin generator jobs through the application's JobExecutor; a generated plugin unzipped
 * into the project's plugins folder is served by GET plugins.
 */
class GeneratorJobsTest {

    /**
     * Temporary project home handed to the server; generated plugins dropped beneath it are picked
     * up by the server.
     */
    static Path project;
    static RunningServer server;
    static JobExecutor executor;

    @BeforeAll
    static void start() throws Exception {
        project = Files.createTempDirectory("lvweb-project");
        // The 200 ms reload interval matches the 200 ms pause in the polling loop of the last
        // test.
        server = new RunningServer("liveview.users=admin:admin", "liveview.project.home=" + project,
                "liveview.web.plugins.reload.interval=200");
        // The executor bean comes from the running server's own context, so jobs run against that
        // server's state.
        executor = server.context.getBean(JobExecutor.class);
        // The login stays in place for every test in the class; nothing logs out.
        SecurityUtils.getSubject().login(new UsernamePasswordToken("admin", "admin"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Runs the job and returns its zip's plugin.json; the zip is unzipped into the folder. */
    static JsonNode generate(File folder, String job, String... parameters) throws Exception {
        // Parameters arrive as flat name, value pairs: ("pluginName", "my.action", "actionName",
        // "My Action") becomes two map entries. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        JobOutput output = executor.execute_sync(map, job, JobOutput.class);
        // parameters[1] must be the plugin name, since the archive is expected to be named after
        // it: "my.action" gives "my.action.zip".
        assertEquals(parameters[1] + ".zip", output.getName());
        try (ZipInputStream zip = new ZipInputStream((InputStream) output.getEntity(MediaType.APPLICATION_OCTET_STREAM_TYPE))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entry names are resolved under the given folder exactly as the archive lists
                // them.
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created for each file because an archive may list files without
                    // separate directory entries.
                    file.getParentFile().mkdirs();
                    // Files.copy reads only the current entry from the ZipInputStream and fails if
                    // the file already exists, so each call needs an empty folder, which temp()
                    // supplies.
                    Files.copy(zip, file.toPath());
                }
            }
        }
        // Throws if the archive holds no META-INF/plugin.json.
        return RunningServer.JSON.readTree(new File(folder, "META-INF/plugin.json"));
    }

    /**
     * Each call makes a new, empty directory; nothing deletes it afterwards.
     */
    static File temp() throws Exception {
        return Files.createTempDirectory("plugin").toFile();
    }

    @Test
    void actionPlugin() throws Exception {
        JsonNode plugin = generate(temp(), "generate_action_plugin", "pluginName", "my.action", "actionName", "My Action", "actionType", "my.action.Go");
        assertEquals("action", plugin.get("type").asText());
        assertEquals("my.action.Go", plugin.get("subType").asText());
    }

    @Test
    void visualizationPluginWithAndWithoutMigrator() throws Exception {
        File folder = temp();
        JsonNode plugin = generate(folder, "generate_visualization_plugin", "pluginName", "my.viz", "visualizationName", "My Viz",
                "visualizationType", "my.viz.Chart", "generateMigrator", "true", "migratorCode", "configuration.migrated = true;");
        // The first migrator entry is a path relative to the plugin root, so it is resolved
        // against the unzipped folder to read the script.
        String migrator = plugin.get("migrators").get(0).asText();
        assertTrue(Files.readString(new File(folder, migrator).toPath()).contains("configuration.migrated = true;"));
        // Without generateMigrator the descriptor has no migrators key at all, not an empty array.
        assertFalse(generate(temp(), "generate_visualization_plugin", "pluginName", "my.viz2", "visualizationName", "My Viz",
                "visualizationType", "my.viz2.Chart").has("migrators"));
    }

    @Test
    void headerDecoratorPlugin() throws Exception {
        // The type is lowered before comparing, so "HEADER_DECORATOR" passes as well as
        // "header_decorator".
        assertEquals("header_decorator", generate(temp(), "generate_header_decorator_plugin", "pluginName", "my.header",
                "decoratorName", "Header", "decoratorType", "my.header.H").get("type").asText().toLowerCase());
    }

    @Test
    void multiContributionPlugin() throws Exception {
        // Contributions go in as a JSON array string; only the first asks for a migrator.
        JsonNode plugin = generate(temp(), "generate_multi_contribution_plugin", "pluginName", "my.multi", "contributions",
                "[{\"name\":\"Chart\",\"type\":\"VISUALIZATION\",\"subType\":\"my.multi.Chart\",\"generateMigrator\":true},"
                        + "{\"name\":\"Go\",\"type\":\"ACTION\",\"subType\":\"my.multi.Go\"}]");
        assertEquals(2, plugin.get("contributions").size());
        assertEquals("my.multi.Chart", plugin.get("contributions").get(0).get("subType").asText());
        // Here the migrators array sits inside the contribution rather than at the descriptor's
        // top level.
        assertEquals(1, plugin.get("contributions").get(0).get("migrators").size());
    }

    @Test
    void badNamesAndContributionsAreRefused() throws Exception {
        // The executor surfaces the job's IllegalArgumentException, with the missing parameter
        // named in brackets.
        assertEquals("Missing [pluginName]", assertThrows(IllegalArgumentException.class,
                () -> generate(temp(), "generate_action_plugin", "actionName", "A", "actionType", "a.A")).getMessage());
        // A plugin name carrying a "../" path segment is refused.
        assertThrows(IllegalArgumentException.class,
                () -> generate(temp(), "generate_action_plugin", "pluginName", "../escaped", "actionName", "A", "actionType", "a.A"));
        // Truncated contributions JSON is reported as IllegalArgumentException too.
        assertThrows(IllegalArgumentException.class,
                () -> generate(temp(), "generate_multi_contribution_plugin", "pluginName", "my.bad", "contributions", "[{\"name\":"));
    }

    @Test
    void generatedPluginIsServedFromTheProjectPlugins() throws Exception {
        // The plugin folder is named after the plugin and sits directly under lv-web/plugins of
        // the project home.
        File plugins = project.resolve("lv-web/plugins/my.served").toFile();
        generate(plugins, "generate_visualization_plugin", "pluginName", "my.served", "visualizationName", "Served",
                "visualizationType", "my.served.Chart");
        String body = "";
        // Up to 50 polls 200 ms apart, about 10 seconds, stopping once the subtype appears; body
        // starts empty so at least one call is made.
        for (int i = 0; i < 50 && !body.contains("my.served.Chart"); i++) {
            Thread.sleep(200);
            body = server.call("admin", "GET", "plugins", null).body;
        }
        // The served body is the failure message, so a timeout shows what was listed.
        assertTrue(body.contains("\"my.served\""), body);
        assertTrue(body.contains("my.served.Chart"), body);
    }
}
