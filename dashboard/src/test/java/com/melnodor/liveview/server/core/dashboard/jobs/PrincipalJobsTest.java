/*
 * Calls the principal, permission and resource jobs synchronously through the JobExecutor of one
 * embedded server configured with twelve users, then checks their effect with REST calls made as
 * the user concerned. Before any test, admin creates a card, a page holding it and a dashboard
 * holding the page, and the test thread's Shiro subject is logged in as admin; the listing test
 * switches that login to another user for one job and restores it. Most tests use users of their
 * own so their grants don't change what other tests see, though all share the same card, page and
 * dashboard.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.client.JobExecutor;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.resource.RunningServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The principal, permission and resource jobs through the application's JobExecutor, run as
 * admin on a dashboard > page > card made through the REST API; their effect is checked through
 * the REST API as the users concerned.
 */
class PrincipalJobsTest {

    static RunningServer server;
    static JobExecutor executor;
    /**
     * Ids of the shared card, page and dashboard made in start() and read by several tests.
     */
    static String cardId, pageId, dashboardId;

    @BeforeAll
    static void start() throws Exception {
        server = new RunningServer("liveview.users=admin:admin,alice:alice,bob:bob,carol:carol,dave:dave,erin:erin,frank:frank,gina:gina,hank:hank,ivy:ivy,jack:jack,kate:kate");
        executor = server.context.getBean(JobExecutor.class);
        // Built bottom up: the page lists the card's id and the dashboard lists the page's id, so
        // each must exist first.
        cardId = create("cards", Map.of("name", "sales")).get("id").asText();
        pageId = create("pages", Map.of("name", "overview", "cardIds", List.of(cardId))).get("id").asText();
        dashboardId = create("dashboards", Map.of("name", "main", "pageIds", List.of(pageId))).get("id").asText();
        SecurityUtils.getSubject().login(new UsernamePasswordToken("admin", "admin"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static JsonNode create(String path, Object body) throws Exception {
        RunningServer.Reply reply = server.call("admin", "POST", path, body);
        // The reply body is the failure message, so a refused create shows why.
        assertEquals(201, reply.status, reply.body);
        return reply.json();
    }

    /**
     * Only the status is kept: 200 means the user may read, 403 that it may not.
     */
    static int get(String user, String path) throws Exception {
        return server.call(user, "GET", path, null).status;
    }

    /**
     * Same flat name, value pairing as the request maps elsewhere, but values may be any object,
     * such as Boolean true for override or an InputStream for import; a non-String name throws
     * ClassCastException. The requested type picks the result's form, as export_permissions
     * returns JSON as String and lines as InputStream.
     */
    static <T> T run(String job, Class<T> type, Object... parameters) throws IOException {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put((String) parameters[i], parameters[i + 1]);
        }
        return executor.execute_sync(map, job, type);
    }

    /**
     * Wraps text as a UTF-8 stream for the stream parameter of import_permissions.
     */
    static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void createPrincipalGrantsTheDashboardTreeAndExportsIt() throws Exception {
        // A job that succeeds returns null. A read grant on the dashboard reaches its page and
        // card too, yet gives no create, so POST cards is refused with 403.
        assertNull(run("create_principal", String.class, "user", "bob", "dashboard", dashboardId, "permissions", "read"));
        assertEquals(200, get("bob", "dashboards/" + dashboardId));
        assertEquals(200, get("bob", "cards/" + cardId));
        assertEquals(403, server.call("bob", "POST", "cards", Map.of("name", "x")).status);
        // Creating the same user a second time is refused with a message naming it.
        assertEquals("bob already exists", assertThrows(IllegalArgumentException.class,
                () -> run("create_principal", String.class, "user", "bob", "dashboard", dashboardId, "permissions", "read")).getMessage());
        assertEquals("Missing [dashboard]", assertThrows(IllegalArgumentException.class,
                () -> run("create_principal", String.class, "user", "bob", "permissions", "read")).getMessage());

        // Exported as String the permissions are JSON holding a resourceId for each of dashboard,
        // page and card; as InputStream they are lines of the form type/id=permissions, each
        // ending in a newline.
        JsonNode json = RunningServer.JSON.readTree(run("export_permissions", String.class, "user", "bob"));
        assertTrue(json.findValuesAsText("resourceId").containsAll(List.of(dashboardId, pageId, cardId)), json.toString());
        String text = new String(run("export_permissions", InputStream.class, "user", "bob").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.contains("dashboard/" + dashboardId + "=read\n"), text);
        assertTrue(text.contains("card/" + cardId + "=read\n"), text);
    }

    @Test
    void grantThenRevokePermissions() throws Exception {
        // Permissions are comma separated; a grant on the card alone does not reach its page.
        assertNull(run("grant_permissions", String.class, "user", "carol", "resource", "card/" + cardId, "permissions", "read,update"));
        assertEquals(200, get("carol", "cards/" + cardId));
        assertEquals(403, get("carol", "pages/" + pageId));
        // Revoking only read, while update remains, is enough to refuse GET.
        assertNull(run("revoke_permissions", String.class, "user", "carol", "resource", "card/" + cardId, "permissions", "read"));
        assertEquals(403, get("carol", "cards/" + cardId));
    }

    @Test
    void typeWideGrantReachesEachResourceOfTheType() throws Exception {
        // Stored straight into the server rather than through a job; Permission.ANY_RESOURCE_ID
        // makes the grant apply to every card, and none to pages.
        server.storeCardPermission("jack", Permission.ANY_RESOURCE_ID, Permissions.READ.allow(0));
        assertEquals(200, get("jack", "cards/" + cardId));
        assertEquals(403, get("jack", "pages/" + pageId));
    }

    @Test
    void listingPassesOverTypesWithNothingToShow() throws Exception {
        // The user can read just one card, so listing with the "*" pattern must step over types
        // holding nothing for it and still list the card, whose text starts "Card [id=".
        assertNull(run("grant_permissions", String.class, "user", "kate", "resource", "card/" + cardId, "permissions", "read"));
        SecurityUtils.getSubject().logout();
        SecurityUtils.getSubject().login(new UsernamePasswordToken("kate", "kate"));
        try {
            assertTrue(run("list_resources", String.class, "resource", "*").contains("Card [id=" + cardId));
        } finally {
            // Restored in finally so a failed assertion still leaves later tests running jobs as
            // admin.
            SecurityUtils.getSubject().logout();
            SecurityUtils.getSubject().login(new UsernamePasswordToken("admin", "admin"));
        }
    }

    @Test
    void importPermissionsAddsOrWithOverrideReplaces() throws Exception {
        // Without override the import adds to existing grants; with override true it replaces
        // them, so the earlier card read is lost.
        assertNull(run("import_permissions", String.class, "user", "dave", "stream", text("card/" + cardId + "=read\n")));
        assertEquals(200, get("dave", "cards/" + cardId));
        assertNull(run("import_permissions", String.class, "user", "dave", "stream", text("page/" + pageId + "=read\n"), "override", true));
        assertEquals(200, get("dave", "pages/" + pageId));
        assertEquals(403, get("dave", "cards/" + cardId));
    }

    @Test
    void exportedCreateOnlyPermissionImportsForAnotherUser() throws Exception {
        // Grants only create on the resource written card/-1; the export carries it as a line, and
        // importing that text for a second user lets it POST cards with 201 where it got 403
        // before.
        assertNull(run("grant_permissions", String.class, "user", "hank", "resource", "card/-1", "permissions", "create"));
        String exported = new String(run("export_permissions", InputStream.class, "user", "hank").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(exported.contains("card/-1=create\n"), exported);
        assertEquals(403, server.call("ivy", "POST", "cards", Map.of("name", "ivy's")).status);

        assertNull(run("import_permissions", String.class, "user", "ivy", "stream", text(exported)));
        assertEquals(201, server.call("ivy", "POST", "cards", Map.of("name", "ivy's")).status);
    }

    @Test
    void copyThenDeletePrincipal() throws Exception {
        assertNull(run("grant_permissions", String.class, "user", "erin", "resource", "card/" + cardId, "permissions", "read"));
        // The destination user receives the source user's grants, and deleting the source
        // afterwards leaves the copy in place.
        assertNull(run("copy_principal", String.class, "sourceUser", "erin", "destinationUser", "frank"));
        assertEquals(200, get("frank", "cards/" + cardId));
        assertNull(run("delete_principal", String.class, "user", "erin"));
        assertEquals(403, get("erin", "cards/" + cardId));
        assertEquals(200, get("frank", "cards/" + cardId));
    }

    @Test
    void resetPrincipalDropsPersonalizations() throws Exception {
        // A card of its own, so personalizing it leaves the shared card untouched.
        String id = create("cards", Map.of("name", "costs")).get("id").asText();
        assertNull(run("grant_permissions", String.class, "user", "alice", "resource", "card/" + id, "permissions", "read,personalize"));
        ObjectNode card = (ObjectNode) server.call("alice", "GET", "cards/" + id, null).json();
        card.put("name", "my costs");
        // With personalize, the user's PUT stores a personal version that its GETs return;
        // reset_principal with personalizations true drops it, and GET then gives the stored name
        // again.
        assertEquals(200, server.call("alice", "PUT", "cards/" + id, card).status);
        assertEquals("my costs", server.call("alice", "GET", "cards/" + id, null).json().get("name").asText());

        assertNull(run("reset_principal", String.class, "user", "alice", "personalizations", true));
        assertEquals("costs", server.call("alice", "GET", "cards/" + id, null).json().get("name").asText());
    }

    @Test
    void syncDashboardsCreatesADashboardWithTheReadablePages() throws Exception {
        assertNull(run("grant_permissions", String.class, "user", "gina", "resource", "page/" + pageId, "permissions", "read"));
        // With no dashboards listed, the job creates a dashboard authored by the user that lists
        // the pages it can read, here only the shared page.
        assertNull(run("sync_dashboards", String.class, "user", "gina", "permissions", "read,update"));
        JsonNode dashboards = server.call("gina", "GET", "dashboards/all", null).json();
        assertEquals(1, dashboards.size(), dashboards.toString());
        assertEquals(pageId, dashboards.get(0).get("pageIds").get(0).asText());
        assertEquals("gina", dashboards.get(0).get("author").asText());

        // no listed dashboard is found, so one is created
        assertNull(run("sync_dashboards", String.class, "user", "gina", "dashboards", "no-such-dashboard", "permissions", "read,update"));
        // The second run therefore leaves the user with two dashboards.
        assertEquals(2, server.call("gina", "GET", "dashboards/all", null).json().size());
    }

    @Test
    void touchTransferAndCopyResources() throws Exception {
        String id = create("cards", Map.of("name", "margins")).get("id").asText();
        long modified = server.call("admin", "GET", "cards/" + id, null).json().get("modifiedDate").asLong();
        // A 5 ms pause so the touched modifiedDate is strictly later than the stored one.
        Thread.sleep(5);
        assertNull(run("touch_resources", String.class, "resource", "card/" + id));
        assertTrue(server.call("admin", "GET", "cards/" + id, null).json().get("modifiedDate").asLong() > modified);

        assertEquals(403, server.call("alice", "DELETE", "cards/" + id, null).status);
        // The user may not delete the card until the transfer; afterwards DELETE returns 200.
        assertNull(run("transfer_resources", String.class, "user", "alice", "resource", "card/" + id));
        assertEquals(200, server.call("alice", "DELETE", "cards/" + id, null).status);

        assertNull(run("copy_resources", String.class, "resource", "dashboard/" + dashboardId + "/**/*"));
        List<JsonNode> copies = named("dashboards", "main");
        assertEquals(2, copies.size());
        // The order of the listing isn't assumed: the copy is whichever of the two has an id other
        // than the original's.
        JsonNode copy = copies.get(copies.get(0).get("id").asText().equals(dashboardId) ? 1 : 0);
        String copiedPageId = copy.get("pageIds").get(0).asText();
        assertFalse(copiedPageId.equals(pageId));
        String copiedCardId = server.call("admin", "GET", "pages/" + copiedPageId, null).json().get("cardIds").get(0).asText();
        assertEquals("sales", server.call("admin", "GET", "cards/" + copiedCardId, null).json().get("name").asText());
        assertFalse(copiedCardId.equals(cardId));
    }

    /**
     * Scans the admin's full listing of the type for exact name matches; path() yields a missing
     * node, so elements without a name are skipped rather than throwing.
     */
    static List<JsonNode> named(String type, String name) throws Exception {
        List<JsonNode> named = new ArrayList<>();
        for (JsonNode element : server.call("admin", "GET", type + "/all", null).json()) {
            if (name.equals(element.path("name").asText())) {
                named.add(element);
            }
        }
        return named;
    }

    @Test
    void copyResourcesCopiesEveryMatch() throws Exception {
        create("cards", Map.of("name", "first of two"));
        create("cards", Map.of("name", "second of two"));
        assertNull(run("copy_resources", String.class, "resource", "card/*"));
        assertEquals(2, named("cards", "first of two").size());
        assertEquals(2, named("cards", "second of two").size());
    }
}
