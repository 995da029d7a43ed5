package com.melnodor.liveview.server.core.dashboard.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plugins under <project>/lv-web: folders, a jar and the theme, rescanned every 200 ms.
 */
class PluginsRestApiTest {

    static Path lvWeb;
    static RunningServer server;

    /** Writes the whole file at once (a rescan never reads it half written). */
    static void write(String path, String text) throws IOException {
        Files.createDirectories(lvWeb.resolve(path).getParent());
        Path written = Files.writeString(lvWeb.resolve("written.tmp"), text);
        Files.move(written, lvWeb.resolve(path), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static String plugin(String name, String priority, String core) {
        return "{\"name\":\"" + name + "\"," + priority + "\"module\":{\"core\":[\"" + core + "\"]}}";
    }

    /** A jar as the jar tool makes it: META-INF/MANIFEST.MF comes first, folders have entries. */
    static void writeJar(String priority) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(lvWeb.resolve("world.tmp").toFile()), new Manifest())) {
            jar.putNextEntry(new ZipEntry("META-INF/"));
            jar.putNextEntry(new ZipEntry("js/"));
            jar.putNextEntry(new ZipEntry("META-INF/plugin.json"));
            jar.write(plugin("world", priority, "js/*.js").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new ZipEntry("js/world.js"));
            jar.write("lv.register({type: 'action', subType: 'world.Mail'});".getBytes(StandardCharsets.UTF_8));
        }
        Files.move(lvWeb.resolve("world.tmp"), lvWeb.resolve("plugins/world.jar"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @BeforeAll
    static void start() throws Exception {
        Path project = Files.createTempDirectory("lvweb-project");
        lvWeb = project.resolve("lv-web");
        write("plugins/hello/META-INF/plugin.json", plugin("hello", "", "*.js"));
        write("plugins/hello/hello.js", "lv.register({type: 'visualization', subType: 'hello.Chart'});");
        writeJar("");
        write("theme/META-INF/plugin.json", plugin("mytheme", "", "theme.css"));
        write("theme/theme.css", "body {}");
        write("plugins/old/META-INF/plugin.json", plugin("old", "", "old.js"));
        write("plugins/broken/META-INF/plugin.json", "{\"name\": ");
        // the same contribution declared twice in the sources
        write("plugins/dup/META-INF/plugin.json", plugin("dup", "", "*.js"));
        write("plugins/dup/a.js", "x({type: 'action', subType: 'dup.A'});");
        write("plugins/dup/b.js", "y({type: 'action', subType: 'dup.A'});");
        // a plugin of the server level, and one of the same name on the project level that replaces it
        write("../sb/liveview/server/lv-web/plugins/shared/META-INF/plugin.json", plugin("shared", "\"priority\":1,", "server.js"));
        write("../sb/liveview/server/lv-web/plugins/shared/server.js", "x();");
        write("plugins/shared/META-INF/plugin.json", plugin("shared", "\"priority\":5,", "project.js"));
        write("plugins/shared/project.js", "y();");
        // the same sub folder under each of two folders
        write("plugins/nested/META-INF/plugin.json", plugin("nested", "", "*/lib/*.js"));
        write("plugins/nested/a/lib/a.js", "a();");
        write("plugins/nested/b/lib/b.js", "b();");
        server = new RunningServer("liveview.project.home=" + project, "streambase.home=" + project.resolve("sb"),
                "liveview.web.plugins.reload.interval=200");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static Map<String, JsonNode> plugins() throws Exception {
        Map<String, JsonNode> byName = new TreeMap<>();
        for (JsonNode plugin : server.call(null, "GET", "plugins", null).json()) {
            byName.put(plugin.get("name").asText(), plugin);
        }
        return byName;
    }

    @Test
    void foldersJarAndThemeAreServedWithTheirDeploymentPaths() throws Exception {
        Map<String, JsonNode> plugins = plugins();
        assertEquals("plugins/hello/hello.js", plugins.get("hello").get("module").get("core").get(0).asText());
        assertEquals("plugins/world/js/world.js", plugins.get("world").get("module").get("core").get(0).asText());
        assertEquals("plugins/mytheme/theme.css", plugins.get("mytheme").get("module").get("core").get(0).asText());
        assertEquals(null, plugins.get("broken"));
        assertEquals(null, plugins.get("dup"));
        assertEquals("plugins/shared/project.js", plugins.get("shared").get("module").get("core").get(0).asText());
        assertEquals(5, plugins.get("shared").get("priority").asInt());
        Set<String> nested = new TreeSet<>();
        plugins.get("nested").get("module").get("core").forEach(url -> nested.add(url.asText()));
        assertEquals(Set.of("plugins/nested/a/lib/a.js", "plugins/nested/b/lib/b.js"), nested);
    }

    @Test
    void addedChangedAndDeletedPluginsShowAfterTheReloadInterval() throws Exception {
        write("plugins/added/META-INF/plugin.json", plugin("added", "", "added.js"));
        write("plugins/hello/META-INF/plugin.json", plugin("hello", "\"priority\":7,", "*.js"));
        writeJar("\"priority\":8,");
        write("theme/META-INF/plugin.json", plugin("mytheme", "\"priority\":3,", "theme.css"));
        Files.walk(lvWeb.resolve("plugins/old")).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());

        String expected = "[added, hello 7, mytheme 3, nested, shared 5, world 8]";
        String seen = null;
        for (int i = 0; i < 50 && !expected.equals(seen); i++) {
            Thread.sleep(100);
            seen = plugins().values().stream().map(p -> (p.get("name").asText() + " " + p.get("priority").asText()).replace(" 2147483647", ""))
                    .toList().toString();
        }
        assertEquals(expected, seen);
    }
}
