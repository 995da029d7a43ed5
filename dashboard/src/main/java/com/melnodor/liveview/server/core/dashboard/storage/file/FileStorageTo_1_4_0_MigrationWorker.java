/*
 * Runs the 1.4.0 migration for file storage in a fixed order: element upgrades for each
 * persistable resource type, then legacy personalizations when their store exists, then ids.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.Base_1_4_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

public class FileStorageTo_1_4_0_MigrationWorker extends Base_1_4_0_MigrationWorker {    

    @Override
    protected void migrate() throws StorageException {
        //upgrade every persistable resource type
        for(ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
            upgradeElements(type);
        }

        //migrate legacy personalizations only if their store exists
        if(persistentStoreFactory.getPersistentStore(ResourceType.LEGACY_PERSONALIZATIONS).exists()) {
            migratePersonalizations();
        }

        // Runs in every case, after the element upgrades and any personalization migration have
        // finished.
        migrateIds();    
    }
}
