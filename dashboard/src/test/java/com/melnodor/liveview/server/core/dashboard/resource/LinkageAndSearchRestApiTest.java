/*
 * Starts one server with an admin user and, before any test, creates three cards, the first tagged
 * "kpi", plus a page holding only the first two. Tests create, query, personalize and delete a
 * linkage between the two cards on the page, check that a linkage naming the third card is
 * refused, and run the full text search with its type, owned, paging and syntax checks. All
 * requests are made as admin.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Page linkages and the full text search, as the privileged user.
 */
class LinkageAndSearchRestApiTest {

    static RunningServer server;
    /**
     * Card on the page used as linkage source.
     */
    static String source;
    static String target;
    /**
     * Card left off the page, used to check refusals.
     */
    static String outsider;
    static String page;

    @BeforeAll
    static void start() throws Exception {
        server = new RunningServer("liveview.users=admin:admin");
        source = create("cards", Map.of("name", "Orders", "tags", "kpi")).get("id").asText();
        target = create("cards", Map.of("name", "Items")).get("id").asText();
        outsider = create("cards", Map.of("name", "Elsewhere")).get("id").asText();
        page = create("pages", Map.of("name", "Sales", "cardIds", List.of(source, target))).get("id").asText();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static JsonNode create(String path, Object body) throws Exception {
        RunningServer.Reply reply = server.call("admin", "POST", path, body);
        assertEquals(201, reply.status, reply.body);
        return reply.json();
    }

    /**
     * Collects the id of each element so results can be compared without regard to order.
     */
    static Set<String> ids(JsonNode array) {
        Set<String> ids = new HashSet<>();
        array.forEach(node -> ids.add(node.get("id").asText()));
        return ids;
    }

    @Test
    void linkageLifecycleKeepsPageSourceTargetName() throws Exception {
        JsonNode linkage = create("pages/" + page + "/linkages", Map.of("sourceCardId", source, "targetCardId", target, "mapping", Map.of("a", "b"),
                "attributes", Map.of("color", "red")));
        String id = linkage.get("id").asText();
        // The name joins page, source card and target card names with underscores: "Sales",
        // "Orders" and "Items" give Sales_Orders_Items.
        assertEquals("Sales_Orders_Items", linkage.get("name").asText());
        String path = "pages/" + page + "/linkages/";

        // Filtering by source finds the linkage, filtering by target with the source's id finds
        // none, and cardId matches the target end.
        assertEquals(Set.of(id), ids(server.call("admin", "GET", path + "?sourcecardid=" + source, null).json()));
        assertEquals(Set.of(), ids(server.call("admin", "GET", path + "?targetcardid=" + source, null).json()));
        assertEquals(Set.of(id), ids(server.call("admin", "GET", path + "?cardId=" + target, null).json()));
        assertEquals(id, server.call("admin", "GET", path + id, null).json().get("id").asText());
        assertEquals("red", server.call("admin", "GET", path + id, null).json().get("attributes").get("color").asText());

        ((ObjectNode) linkage).putObject("mapping").put("c", "d");
        assertEquals(200, server.call("admin", "PUT", path + id, linkage).status);
        // The admin's PUT changes the original too, so it already holds the new mapping.
        assertEquals("d", server.call("admin", "GET", path + id + "/original", null).json().get("mapping").get("c").asText());
        assertEquals(200, server.call("admin", "DELETE", path + id + "/personalization", null).status);
        // Linkage search on "Sales" finds it, since its name starts with the page name.
        assertTrue(server.call("admin", "GET", "linkages?q=Sales", null).body.contains(id));

        assertEquals(200, server.call("admin", "DELETE", path + id, null).status);
        assertEquals(404, server.call("admin", "GET", path + id, null).status);
    }

    @Test
    void linkageToACardOffThePageIsRefused() throws Exception {
        // A card off the page at either end, source or target, gives 400.
        assertEquals(400, server.call("admin", "POST", "pages/" + page + "/linkages", Map.of("sourceCardId", outsider, "targetCardId", target)).status);
        assertEquals(400, server.call("admin", "POST", "pages/" + page + "/linkages", Map.of("sourceCardId", source, "targetCardId", outsider)).status);
    }

    @Test
    void searchFiltersByTypeAndPages() throws Exception {
        JsonNode cards = server.call("admin", "GET", "search?q=Orders&type=card", null).json();
        assertEquals(1, cards.get("total").asInt());
        assertEquals("CARD", cards.get("hits").get(0).get("resourceType").asText());
        assertEquals(0, server.call("admin", "GET", "search?q=Orders&type=page", null).json().get("total").asInt());
        // "kpi" appears only in the first card's tags, so exactly one hit.
        assertEquals(1, server.call("admin", "GET", "search?q=kpi", null).json().get("total").asInt());

        // The three words match the three cards; start=1 with limit=1 skips one hit and returns
        // one, leaving hits both before and after.
        JsonNode second = server.call("admin", "GET", "search?q=Orders%20Items%20Elsewhere&type=card&start=1&limit=1", null).json();
        assertEquals(3, second.get("total").asInt());
        assertEquals(1, second.get("hits").size());
        assertTrue(second.get("hasPrev").asBoolean());
        assertTrue(second.get("hasNext").asBoolean());
        // Results of an owned search carry no shareInfo field.
        assertFalse(server.call("admin", "GET", "search?q=Orders&owned=true", null).body.contains("shareInfo"));
    }

    @Test
    void badSearchParametersAreRefused() throws Exception {
        // Searching dashboards by type is refused, as are non-boolean owned or shared values and
        // unbalanced query syntax such as "name:(".
        assertEquals(400, server.call("admin", "GET", "search?q=x&type=dashboard", null).status);
        assertEquals(400, server.call("admin", "GET", "search?q=x&owned=maybe", null).status);
        assertEquals(400, server.call("admin", "GET", "search?q=x&shared=maybe", null).status);
        assertEquals(400, server.call("admin", "GET", "search?q=name:(", null).status);
    }
}
