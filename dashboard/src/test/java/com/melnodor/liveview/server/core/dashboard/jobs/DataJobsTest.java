/*
 * Starts one server for the whole class with three users. Through the REST API as admin, setup
 * creates two cards, a page holding both, a dashboard holding the page, a linkage between the
 * cards and a share of the page to alice. The tests then run jobs, synchronously or
 * asynchronously, through the JobExecutor bean. The tests share this data and the Shiro subject
 * logged in at the end of setup. The export test switches to reader and back, erases the data, and
 * finishes by importing the exported archive.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnodor.liveview.server.core.dashboard.client.JobExecutor;
import com.melnodor.liveview.server.core.dashboard.client.JobFuture;
import com.melnodor.liveview.server.core.dashboard.models.JobProgress;
import com.melnodor.liveview.server.core.dashboard.resource.RunningServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.UnauthorizedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data jobs through the application's JobExecutor, run as admin (privileged) on data made
 * through the REST API; reader may only read.
 */
class DataJobsTest {

    static RunningServer server;
    static JobExecutor executor;
    static String cardId, pageId, dashboardId, linkageId;

    @BeforeAll
    static void start() throws Exception {
        // Users are given as name:password pairs. Every password equals the user name, which login
        // relies on.
        server = new RunningServer("liveview.users=admin:admin,reader:reader,alice:alice");
        executor = server.context.getBean(JobExecutor.class);
        cardId = create("cards", Map.of("name", "sales")).get("id").asText();
        String otherCardId = create("cards", Map.of("name", "stock")).get("id").asText();
        // The page holds both cards, and the linkage below joins them.
        pageId = create("pages", Map.of("name", "overview", "cardIds", List.of(cardId, otherCardId))).get("id").asText();
        dashboardId = create("dashboards", Map.of("name", "main", "pageIds", List.of(pageId))).get("id").asText();
        linkageId = create("pages/" + pageId + "/linkages", Map.of("sourceCardId", cardId, "targetCardId", otherCardId)).get("id").asText();
        // Grants alice permission value 2 on the page. The import test later checks that this
        // share is restored.
        assertEquals(200, server.call("admin", "PUT", "shares/pages/" + pageId,
                Map.of("resourceId", pageId, "permissions", List.of(Map.of("principal", "alice", "value", 2)))).status);
        // Jobs run as the current Shiro subject, not as the REST caller, so tests act as admin
        // unless they log in as someone else.
        login("admin");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static JsonNode create(String path, Object body) throws Exception {
        RunningServer.Reply reply = server.call("admin", "POST", path, body);
        // Uses the reply body as the failure message, so a failed create shows the server's
        // answer.
        assertEquals(201, reply.status, reply.body);
        return reply.json();
    }

    static void login(String user) {
        // Logging out first ends the previous user's session, so the new login replaces it.
        SecurityUtils.getSubject().logout();
        SecurityUtils.getSubject().login(new UsernamePasswordToken(user, user));
    }

    static <T> T run(String job, Class<T> type, Object... parameters) throws IOException {
        Map<String, Object> map = new HashMap<>();
        // Parameters alternate between name and value: "message", "hi", "repeat", 2 becomes
        // {message=hi, repeat=2}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put((String) parameters[i], parameters[i + 1]);
        }
        return executor.execute_sync(map, job, type);
    }

    @Test
    void echoRepeatsTheMessageOrThrowsTheNamedException() throws Exception {
        // $user is replaced by the logged-in name, and repeat 2 yields a JSON array with two
        // entries.
        assertEquals("[\"hi admin\",\"hi admin\"]", run("echo", String.class, "message", "hi $user", "repeat", 2, "delay", 0));
        assertThrows(IllegalStateException.class, () -> run("echo", String.class, "delay", 0, "exception", IllegalStateException.class.getName()));
        // Without delay, the job fails with a message naming the missing parameter.
        assertEquals("Missing [delay]", assertThrows(IllegalArgumentException.class, () -> run("echo", String.class, "message", "hi")).getMessage());
        assertEquals("Unknown Job", assertThrows(IllegalArgumentException.class, () -> run("no_such_job", String.class)).getMessage());
    }

    @Test
    void asyncEchoShowsProgressAndLogsThenItsOutput() throws Exception {
        // With three repeats and delay 300, after a 450 ms sleep the job is expected mid-way:
        // status RUNNING, progress strictly between 0 and 1, and at least one "tick" log.
        JobFuture future = executor.execute_async(Map.of("message", "tick", "repeat", 3, "delay", 300), "echo", List.class);
        Thread.sleep(450);
        JobProgress progress = future.getProgress();
        assertEquals("RUNNING", progress.getStatus());
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < 1, String.valueOf(progress.getProgress()));
        assertTrue(future.getUnreadProgressLogs().stream().anyMatch(log -> "tick".equals(log.getMessage())));
        // With 1L the output is still null while the job runs. With null the call returns the
        // finished list, after which the status reads COMPLETED.
        assertNull(future.getOutput(1L));
        assertEquals(List.of("tick", "tick", "tick"), future.getOutput(null));
        assertEquals("COMPLETED", future.getProgress().getStatus());
    }

    @Test
    void dbInfoAndListResources() throws Exception {
        JsonNode info = run("db_info", JsonNode.class);
        // db_info reports the schema version and the count per type: setup created two cards and
        // one linkage.
        assertEquals("1.4.0", info.get("version").asText());
        assertEquals(2, info.get("contents").get("CARD").asInt());
        assertEquals(1, info.get("contents").get("LINKAGE").asInt());

        // With showchildren, the page is nested under the dashboard. Requested as a String, the
        // same listing puts each child on a new line indented by a tab.
        JsonNode listing = run("list_resources", JsonNode.class, "resource", "dashboard/*", "showchildren", true);
        assertTrue(listing.get(0).get("resource").asText().contains("name=main"));
        assertTrue(listing.get(0).get("children").get(0).get("resource").asText().contains("name=overview"));
        assertTrue(run("list_resources", String.class, "resource", "dashboard/*", "showchildren", true).contains("\n\tPage [id=" + pageId));
    }

    @Test
    void exportEraseAndImportBringBackEverything() throws Exception {
        login("reader");
        // Export is refused for reader with UnauthorizedException, and admin is restored before
        // the export is written to a temporary zip.
        assertThrows(UnauthorizedException.class, () -> run("export_db", InputStream.class));
        login("admin");
        File zip = Files.createTempFile("lvw-db", ".zip").toFile();
        try (InputStream in = run("export_db", InputStream.class)) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // The result counts per type: both cards are reported deleted, and two permission records
        // are reported skipped.
        JsonNode erased = run("erase_db", JsonNode.class, "preservePrivilegedUsers", true);
        assertEquals(2, erased.get("CARD").get("deleted").asInt());
        assertEquals(2, erased.get("PERMISSION").get("skipped").asInt());
        assertEquals(404, server.call("admin", "GET", "cards/" + cardId, null).status);
        assertEquals(0, run("db_info", JsonNode.class).get("contents").get("DASHBOARD").asInt());

        // import_db returns null. Afterwards the original ids resolve again, so the archive
        // restores them unchanged.
        assertNull(run("import_db", String.class, "file", zip));
        assertEquals("main", server.call("admin", "GET", "dashboards/" + dashboardId, null).json().get("name").asText());
        assertEquals("sales", server.call("admin", "GET", "cards/" + cardId, null).json().get("name").asText());
        // The restored linkage is named "overview_sales_stock", built from the page name and both
        // card names.
        assertEquals("overview_sales_stock", server.call("admin", "GET", "pages/" + pageId + "/linkages/" + linkageId, null).json().get("name").asText());
        assertEquals("alice", server.call("admin", "GET", "shares/pages/" + pageId, null).json().get("permissions").get(0).get("principal").asText());
        // After import, reader can read the card again.
        assertEquals(200, server.call("reader", "GET", "cards/" + cardId, null).status);
    }
}
