/*
 * Runs the same scenarios for each subclass's secondary store settings. Every test calls start
 * itself, and stop closes the server after each test. start puts a fixed host version and an admin
 * user before the subclass settings. Once any application has run in this JVM, start also restarts
 * the store factory first. One scenario drives cards through REST create, update, conflict,
 * search, delete and a restart. The other exports cards and pages through the host factory and
 * re-imports them under the ABORT, SKIP and OVERRIDE policies.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider.DATA_POLICY;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.RunningServer;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactoryProvider;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.util.SpringUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The REST jobs, a restart and the host's export and import on the storage bridge for host
 * version 10; subclasses choose the host's secondary store type.
 */
abstract class Sb10StoreContractTest {

    /** Whether an application ran in this JVM: the host then restarts the stopped storage. */
    static boolean restart;

    /**
     * Set by start; each test must call start before it ends, since stop closes this server.
     */
    RunningServer server;

    abstract String[] settings();

    /**
     * The static flag is set only after the check, so the first start in the JVM skips the factory
     * restart and every later one performs it.
     */
    RunningServer start() throws Exception {
        if (restart) {
            PersistentStoreFactoryProvider.getInstance().getObject().start();
        }
        restart = true;
        String[] settings = settings();
        // Two slots are reserved for the fixed settings; with the DTM subclass's one setting, all
        // has three entries: host version, users, then the store type.
        String[] all = new String[settings.length + 2];
        all[0] = "liveview.host.version=10.4.0";
        all[1] = "liveview.users=admin:admin";
        System.arraycopy(settings, 0, all, 2, settings.length);
        server = new RunningServer(all);
        return server;
    }

    @AfterEach
    void stop() {
        server.close();
    }

    JsonNode card(String name) throws Exception {
        RunningServer.Reply reply = server.call("admin", "POST", "cards", Map.of("name", name));
        // The reply body is the assertion message, so a failed creation shows the server's answer.
        assertEquals(201, reply.status, reply.body);
        return reply.json();
    }

    @Test
    void restJobsAndDataAcrossARestart() throws Exception {
        start();
        JsonNode card = card("bridged");
        String id = card.get("id").asText();

        ((ObjectNode) card).put("name", "bridged twice");
        assertEquals(200, server.call("admin", "PUT", "cards/" + id, card).status);
        // The same body, already applied once, is sent again and must be refused with 409.
        assertEquals(409, server.call("admin", "PUT", "cards/" + id, card).status);
        assertEquals("bridged twice", server.call("admin", "GET", "cards/" + id, null).json().get("name").asText());
        // Only the renamed card contains "twice", so the search index must already hold the new
        // name.
        assertEquals(1, server.call("admin", "GET", "search?q=twice", null).json().get("total").asInt());
        String gone = card("short lived").get("id").asText();
        assertEquals(200, server.call("admin", "DELETE", "cards/" + gone, null).status);
        assertEquals(404, server.call("admin", "GET", "cards/" + gone, null).status);

        // The second start sees restart set, restarts the store factory and builds a new server
        // over the same storage; the read checks the renamed card survived.
        server.close();
        start();
        assertEquals("bridged twice", server.call("admin", "GET", "cards/" + id, null).json().get("name").asText());
    }

    @Test
    void hostExportsAndImportsUnderEachPolicy() throws Exception {
        start();
        String page = server.call("admin", "POST", "pages", Map.of("name", "exported page")).json().get("id").asText();
        String id = card("exported").get("id").asText();
        // The host's factory is taken to be the last one registered.
        List<BasePersistentStoreFactory> registered = SpringUtil.getLiveViewServer().getPersistentStoreFactories();
        BasePersistentStoreFactory host = registered.get(registered.size() - 1);
        LDM_LVWebResourceType cards = LDM_LVWebResourceType.getLDMResourceTypeFor(ResourceType.CARD);
        LDM_LVWebResourceType pages = LDM_LVWebResourceType.getLDMResourceTypeFor(ResourceType.PAGE);

        // The result is keyed by the LDM resource types passed in, which are also used for lookup
        // below.
        Map<com.melnodor.liveview.server.persistence.ResourceType, JsonNode> exported = host.exportMetaData(Set.of(cards, pages));
        assertTrue(exported.get(cards).toString().contains(id));
        assertTrue(exported.get(pages).toString().contains(page));

        // The card still exists, so importing it under ABORT reports ABORT for cards.
        assertEquals(DataStatus.STATUS.ABORT, host.importMetaData(Map.of(cards, exported.get(cards)), DATA_POLICY.ABORT).get(cards).getStatus());
        // The exported nodes are changed in place, so each later import sends the name "imported
        // over".
        for (JsonNode exportedCard : exported.get(cards)) {
            ((ObjectNode) exportedCard).put("name", "imported over");
        }
        // SKIP reports success yet keeps the stored card, so its name stays "exported".
        assertEquals(DataStatus.STATUS.SUCCESS, host.importMetaData(Map.of(cards, exported.get(cards)), DATA_POLICY.SKIP).get(cards).getStatus());
        assertEquals("exported", server.call("admin", "GET", "cards/" + id, null).json().get("name").asText());

        // OVERRIDE replaces the stored card; the search below checks the index now finds exactly
        // that one card under the new name.
        assertEquals(DataStatus.STATUS.SUCCESS, host.importMetaData(Map.of(cards, exported.get(cards)), DATA_POLICY.OVERRIDE).get(cards).getStatus());
        assertEquals("imported over", server.call("admin", "GET", "cards/" + id, null).json().get("name").asText());
        assertEquals(1, server.call("admin", "GET", "search?q=imported", null).json().get("total").asInt());

        // With the card deleted there is no conflict, so ABORT succeeds and the card can be read
        // again.
        assertEquals(200, server.call("admin", "DELETE", "cards/" + id, null).status);
        assertEquals(DataStatus.STATUS.SUCCESS, host.importMetaData(Map.of(cards, exported.get(cards)), DATA_POLICY.ABORT).get(cards).getStatus());
        assertEquals(200, server.call("admin", "GET", "cards/" + id, null).status);
    }
}
