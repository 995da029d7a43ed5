package com.melnodor.liveview.server.core.dashboard.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Shares, personal permissions, personalization, the admin views and the template principal, with
 * users configured: admin is privileged, tmpl is the template principal.
 */
class SharingAndPersonalizationRestApiTest {

    static RunningServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new RunningServer("liveview.users=admin:admin,bob:bob,carl:carl,tmpl:tmpl,newbie:newbie",
                "liveview.web.template.principal=tmpl");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String card(String name) throws Exception {
        RunningServer.Reply reply = server.call("admin", "POST", "cards", Map.of("name", name));
        assertEquals(201, reply.status, reply.body);
        return reply.json().get("id").asText();
    }

    static RunningServer.Reply share(String user, String id, Object permissions) throws Exception {
        return server.call(user, "PUT", "shares/cards/" + id, Map.of("resourceId", id, "permissions", permissions));
    }

    @Test
    void sharedCardIsSeenByTheOtherUser() throws Exception {
        String id = card("shared with bob");
        assertEquals(403, server.call("bob", "GET", "cards/" + id, null).status);

        assertEquals(200, share("admin", id, List.of(Map.of("principal", "bob", "value", 2))).status);
        assertEquals("shared with bob", server.call("bob", "GET", "cards/" + id, null).json().get("name").asText());
        assertEquals(2, server.call("admin", "GET", "shares/cards/" + id, null).json().get("permissions").get(0).get("value").asInt());
        assertTrue(server.call("admin", "GET", "shares/cards", null).body.contains(id));
        assertTrue(server.call("bob", "GET", "permissions/READ/CARD/" + id, null).body.contains("\"principal\":\"bob\""));
    }

    @Test
    void sharesListingHoldsEachSharedCardWithItsPrincipals() throws Exception {
        String one = card("for carl"), two = card("for carl and bob");
        share("admin", one, List.of(Map.of("principal", "carl", "value", 2)));
        share("admin", two, List.of(Map.of("principal", "carl", "value", 2), Map.of("principal", "bob", "value", 2)));

        Map<String, Integer> principalsById = new HashMap<>();
        for (JsonNode share : server.call("admin", "GET", "shares/cards", null).json()) {
            principalsById.put(share.get("resourceId").asText(), share.get("permissions").size());
        }
        assertEquals(1, principalsById.get(one));
        assertEquals(2, principalsById.get(two));
    }

    @Test
    void childrenLeaveOutTheCardsTheUserMayNotRead() throws Exception {
        String readable = card("readable"), hidden = card("hidden");
        String page = server.call("admin", "POST", "pages", Map.of("name", "both", "cardIds", List.of(readable, hidden))).json().get("id").asText();
        share("admin", readable, List.of(Map.of("principal", "carl", "value", 2)));
        server.call("admin", "PUT", "shares/pages/" + page, Map.of("resourceId", page, "permissions", List.of(Map.of("principal", "carl", "value", 2))));

        JsonNode cards = server.call("carl", "GET", "pages/" + page + "/children", null).json().get("CARD");
        assertEquals(1, cards.size());
        assertEquals(readable, cards.get(0).get("id").asText());
    }

    @Test
    void invalidSharesAreRefused() throws Exception {
        String id = card("guarded");
        assertEquals(400, server.call("admin", "PUT", "shares/cards/" + id, Map.of("permissions", List.of())).status);
        assertEquals(400, server.call("admin", "PUT", "shares/cards/" + id, Map.of("resourceId", "other", "permissions", List.of())).status);
        assertEquals(400, share("admin", id, List.of(Map.of("principal", " ", "value", 2))).status);
        assertEquals(400, share("admin", id, List.of(Map.of("principal", "admin", "value", 2))).status);
        assertEquals(400, share("admin", id, List.of(Map.of("principal", "bob"))).status);
        assertEquals(400, share("admin", id, List.of(Map.of("principal", "bob", "value", 2), Map.of("principal", "bob", "value", 66))).status);

        assertEquals(200, share("admin", id, List.of(Map.of("principal", "bob", "value", 2))).status);
        assertEquals(403, share("bob", id, List.of(Map.of("principal", "carl", "value", 2))).status);
        assertEquals(400, server.call("bob", "GET", "permissions/FOO", null).status);
        assertEquals(400, server.call("bob", "GET", "permissions/READ/NOTHING", null).status);
    }

    @Test
    void personalizingUserGetsAPrivateCopyThatResetRemoves() throws Exception {
        String id = card("original");
        share("admin", id, List.of(Map.of("principal", "carl", "value", 2 | 64)));

        JsonNode copy = server.call("carl", "GET", "cards/" + id, null).json();
        ((ObjectNode) copy).put("name", "carl's");
        assertEquals(200, server.call("carl", "PUT", "cards/" + id, copy).status);

        assertEquals("carl's", server.call("carl", "GET", "cards/" + id, null).json().get("name").asText());
        assertEquals("original", server.call("admin", "GET", "cards/" + id, null).json().get("name").asText());
        assertEquals("original", server.call("carl", "GET", "cards/" + id + "/original", null).json().get("name").asText());
        assertTrue(server.call("admin", "GET", "admin/personalizations/carl", null).body.contains(id));
        assertTrue(server.call("admin", "GET", "admin/users?personalizations=true", null).body.contains("\"name\":\"carl\""));

        assertEquals(200, server.call("carl", "DELETE", "cards/" + id + "/personalization", null).status);
        assertEquals("original", server.call("carl", "GET", "cards/" + id, null).json().get("name").asText());
    }

    @Test
    void deletingAPersonalizedCardDropsThePrivateCopy() throws Exception {
        String id = card("to drop");
        share("admin", id, List.of(Map.of("principal", "carl", "value", 2 | 64)));
        ObjectNode copy = (ObjectNode) server.call("carl", "GET", "cards/" + id, null).json();
        copy.put("name", "carl's dropped copy");
        assertEquals(200, server.call("carl", "PUT", "cards/" + id, copy).status);

        assertEquals(200, server.call("carl", "DELETE", "cards/" + id, null).status);
        RunningServer.Reply all = server.call("carl", "GET", "cards/all", null);
        assertEquals(200, all.status);
        assertFalse(all.body.contains("carl's dropped copy"));
    }

    @Test
    void adminUsersFiltersOnPrivilege() throws Exception {
        // a narrower permission stored after admin's full rights
        server.storeCardPermission("admin", card("read by admin"), 2);

        String privileged = server.call("admin", "GET", "admin/users?priviledged=true", null).body;
        assertTrue(privileged.contains("\"name\":\"admin\""));
        assertFalse(privileged.contains("\"name\":\"bob\""));
    }

    @Test
    void newUserStartsWithTheTemplateUsersResources() throws Exception {
        String id = card("for the template");
        share("admin", id, List.of(Map.of("principal", "tmpl", "value", 2)));

        assertTrue(server.call("newbie", "GET", "cards/all", null).body.contains(id));
    }
}
