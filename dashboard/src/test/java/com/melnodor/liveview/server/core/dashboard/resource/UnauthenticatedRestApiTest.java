package com.melnodor.liveview.server.core.dashboard.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UnauthenticatedRestApiTest {

    @Test
    void withoutUsersRequestsActAsTheUnauthenticatedPrincipal() throws Exception {
        try (RunningServer server = new RunningServer("liveview.web.unauthenticated.principal=guest")) {
            RunningServer.Reply created = server.call(null, "POST", "cards", Map.of("name", "open"));
            assertEquals(201, created.status);
            assertEquals("guest", created.json().get("author").asText());
        }
    }
}
