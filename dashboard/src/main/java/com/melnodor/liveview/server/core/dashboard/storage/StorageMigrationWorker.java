/*
 * Base for versioned migration steps. The migrator injects a logger and the store factory through
 * the package-private setters, then calls migrate. The version decides whether a step is on the
 * migration path.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.version.Version;

import org.slf4j.Logger;

abstract class StorageMigrationWorker {
	
    protected Logger logger;
    /**
     * Compared with the stored version to decide whether this step runs.
     */
    protected Version version;
    protected PersistentStoreFactory persistentStoreFactory;

    protected StorageMigrationWorker(Version version) {
        this.version = version;
    }

    void setLogger(Logger logger) {
        this.logger = logger;
    }

    void setPersistentStoreFactory(PersistentStoreFactory persistentStoreFactory) {
        this.persistentStoreFactory = persistentStoreFactory;
    }

    protected abstract void migrate() throws StorageException;

}
