/*
 * Starts one embedded server for the class with an admin user, a read-only reader user and the UI
 * proxy setting on, then drives the core REST endpoints through RunningServer.call. One test walks
 * a card from creation through update, a stale update, an id mismatch, its original and
 * personalization to deletion; another builds a dashboard holding a page holding a card to check
 * children, the default dashboard and owned search; the last checks what the reader and
 * unauthenticated callers get back.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The core REST API with users configured: admin is privileged, reader read-only.
 */
class CoreRestApiTest {

    static RunningServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new RunningServer("liveview.users=admin:admin,reader:reader", "liveview.web.ui.proxy=true");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Besides 201, the Location header must end with type/id, for example cards/<id> for a new
     * card.
     */
    static JsonNode create(String type, Object body) throws Exception {
        RunningServer.Reply reply = server.call("admin", "POST", type, body);
        assertEquals(201, reply.status, reply.body);
        JsonNode created = reply.json();
        assertTrue(reply.location.endsWith(type + "/" + created.get("id").asText()));
        return created;
    }

    @Test
    void versionAndConfig() throws Exception {
        assertEquals("1.4.0", server.call("admin", "GET", "version", null).json().get("version").asText());
        // Reports proxy true because the server was started with the ui.proxy property set.
        assertEquals(true, server.call("admin", "GET", "config", null).json().get("proxy").asBoolean());
    }

    @Test
    void cardLifecycle() throws Exception {
        JsonNode card = create("cards", Map.of("name", "revenue", "desc", "monthly revenue"));
        String id = card.get("id").asText();
        assertEquals("admin", card.get("author").asText());

        assertEquals("revenue", server.call("admin", "GET", "cards/" + id, null).json().get("name").asText());
        assertEquals(404, server.call("admin", "GET", "cards/unknown", null).status);
        assertTrue(server.call("admin", "GET", "cards/all", null).body.contains(id));

        ((ObjectNode) card).put("name", "revenue 2");
        RunningServer.Reply updated = server.call("admin", "PUT", "cards/" + id, card);
        assertEquals(200, updated.status);
        assertEquals("revenue 2", updated.json().get("name").asText());

        ((ObjectNode) card).put("name", "stale");
        // The local JSON still holds the card as created, so after the first update it is stale:
        // the PUT gets 409, and the reply carries the stored card, still named "revenue 2".
        RunningServer.Reply stale = server.call("admin", "PUT", "cards/" + id, card);
        assertEquals(409, stale.status);
        assertEquals("revenue 2", stale.json().get("name").asText());

        ((ObjectNode) card).put("id", "another");
        // An id in the body that differs from the path id gives 400.
        assertEquals(400, server.call("admin", "PUT", "cards/" + id, card).status);

        // The original is the stored version without personalization; its name carries the first
        // update.
        assertEquals("revenue 2", server.call("admin", "GET", "cards/" + id + "/original", null).json().get("name").asText());
        assertEquals(200, server.call("admin", "DELETE", "cards/" + id + "/personalization", null).status);
        assertEquals(200, server.call("admin", "DELETE", "cards/" + id, null).status);
        assertEquals(404, server.call("admin", "GET", "cards/" + id, null).status);
    }

    @Test
    void dashboardChildrenDefaultAndSearch() throws Exception {
        String cardId = create("cards", Map.of("name", "inventory levels")).get("id").asText();
        String pageId = create("pages", Map.of("name", "stock", "cardIds", List.of(cardId))).get("id").asText();
        String dashboardId = create("dashboards", Map.of("name", "warehouse", "pageIds", List.of(pageId))).get("id").asText();

        JsonNode children = server.call("admin", "GET", "dashboards/" + dashboardId + "/children", null).json();
        // Children come grouped under a key per type, here "PAGE".
        assertEquals(pageId, children.get("PAGE").get(0).get("id").asText());
        assertNotNull(server.call("admin", "GET", "dashboards/default", null).json().get("id"));

        // owned=true finds the admin's own card; owned=false finds nothing because the only match
        // belongs to the admin.
        JsonNode hits = server.call("admin", "GET", "cards?q=inventory&owned=true", null).json();
        assertEquals(1, hits.get("total").asInt());
        assertEquals(cardId, hits.get("hits").get(0).get("resource").get("id").asText());
        assertEquals(0, server.call("admin", "GET", "cards?q=inventory&owned=false", null).json().get("total").asInt());
        // A term matching nothing gives total 0, not an error.
        assertEquals(0, server.call("admin", "GET", "cards?q=nothinglikethis", null).json().get("total").asInt());
    }

    @Test
    void readOnlyPrincipalReadsButCannotWriteAndAnonymousIsRefused() throws Exception {
        JsonNode card = create("cards", Map.of("name", "shared numbers"));
        String id = card.get("id").asText();

        assertEquals(200, server.call("reader", "GET", "cards/" + id, null).status);
        assertEquals(403, server.call("reader", "POST", "cards", Map.of("name", "mine")).status);
        assertEquals(403, server.call("reader", "PUT", "cards/" + id, card).status);
        // No user and an unknown user both get 401, whereas the known reader gets 403 for writes.
        assertEquals(401, server.call(null, "GET", "cards/all", null).status);
        assertEquals(401, server.call("nobody", "GET", "cards/all", null).status);
    }
}
