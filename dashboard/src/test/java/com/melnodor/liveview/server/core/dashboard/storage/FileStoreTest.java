package com.melnodor.liveview.server.core.dashboard.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FileStoreTest extends StoreContractTest {
    static {
        configure("FILE");
    }

    @Test
    void secondPermissionOnOneResourceReplacesTheFirst() throws Exception {
        PersistentStore store = factory().getPersistentStore(ResourceType.PERMISSION);
        String first = store.create(permission(2)).getId();
        String second = store.create(permission(6)).getId();
        assertNull(store.loadById(first));
        assertEquals(6, ((Permission) store.loadById(second)).getValue());
    }

    static Permission permission(int value) {
        Permission permission = new Permission();
        permission.setAuthor("pat");
        permission.setPrincipal("pat");
        permission.setResourceType(ResourceType.CARD);
        permission.setResourceId("c-1");
        permission.setValue(value);
        permission.setCreatedDate(System.currentTimeMillis());
        permission.setModifiedDate(permission.getCreatedDate());
        return permission;
    }

    @Test
    void recordIsAJsonFileUnderItsStorageName() throws Exception {
        String id = factory().getPersistentStore(ResourceType.CARD).create(card("f1", "ann")).getId();
        assertTrue(Files.isRegularFile(dataDir.resolve("lv-metadata").resolve("dbcards").resolve(id + ".json")));
    }
}
