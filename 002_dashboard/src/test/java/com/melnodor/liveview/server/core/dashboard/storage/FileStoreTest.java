package com.melnodor.liveview.server.core.dashboard.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FileStoreTest extends StoreContractTest {
    static {
        configure("FILE");
    }

    @Test
    void recordIsAJsonFileUnderItsStorageName() throws Exception {
        String id = factory().getPersistentStore(ResourceType.CARD).create(card("f1", "ann")).getId();
        assertTrue(Files.isRegularFile(dataDir.resolve("lv-metadata").resolve("dbcards").resolve(id + ".json")));
    }
}
