package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModelComparator;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredVersionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoredVersionUtils.class);

    /**
     * Loads the {@link StoredVersion} instances from the version {@link PersistentStore} and returns the most recently modified one.
     *
     * @param persistentStoreFactory Provides the {@link PersistentStore} holding the {@link StoredVersion}
     * @return The most recently modified {@link StoredVersion} or null if none is stored.
     * @throws StorageException
     */
    public static final StoredVersion getStoredVersion(PersistentStoreFactory persistentStoreFactory) throws StorageException {
        try {
            PersistentStore versionStore = persistentStoreFactory.getPersistentStore(ResourceType.VERSION);
            final List<StoredVersion> versions = new LinkedList<StoredVersion>();
            // The try-with-resources block closes the iterator after collecting everything it
            // yields and before any sorting.
            try(CloseableIterator<StoredVersion> it = versionStore.load(null)) {
                while (it.hasNext()) {
                    versions.add(it.next());
                }
            }
            // with several stored instances the most recently modified one is returned
            if (versions.size() > 1) {
                LOGGER.trace(versions.toString());
                LOGGER.warn("Found {} instances of {}, returning the latest instance...", versions.size(), ResourceType.VERSION);
                // The reversed comparator puts the newest modifiedDate first, which get(0) then
                // returns.
                versions.sort(Collections.reverseOrder(new BaseModelComparator(BaseModelComparator.FIELD.modifiedDate)));
                LOGGER.trace(versions.toString());
            }
            // With exactly one instance nothing is sorted, and with none the result is null.
            return versions.isEmpty() ? null : versions.get(0);
        } catch (IOException e) {
            // Covers failures both while iterating and while closing the iterator.
            throw new StorageException(e.getMessage(), e);
        }
    }
}
