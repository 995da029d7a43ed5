/*
 * Brings stored dashboard data up to the running version at startup. start reads the stored
 * version record and runs the schema workers, then the model workers, registered for the factory's
 * storage type. Workers whose versions are not newer than the stored one are skipped, and the
 * version record is then created or updated. The factory must be set before start, and schema
 * workers also receive the connection. Each list must be in ascending version order, because the
 * migration path depends on it.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.storage.file.FileStorageTo_1_4_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2SchemaTo_1_1_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2SchemaTo_1_4_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2StorageTo_1_4_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageMigrator {

    static private Logger LOGGER = LoggerFactory.getLogger(StorageMigrator.class);

    private Logger logger;
    private PersistentStoreFactory storeFactory;
    private Connection connection;
    /**
     * Only H2 has schema workers; every other storage type falls back to an empty list.
     */
    private Map<PSTORE_TYPE, List<SchemaMigrationWorker>> schemaMigrators;
    /**
     * H2 and FILE have model workers; JDBC and DTM map to nothing, so their storage is never
     * migrated.
     */
    private Map<PSTORE_TYPE, List<ModelMigrationWorker>> modelMigrators;

    public StorageMigrator() {
        this.logger = LOGGER;
        this.schemaMigrators = new HashMap<>();
        // Keep each list sorted by version: generateMigrationPath cuts the list at the first
        // worker newer than the stored version.
        this.schemaMigrators.put(PSTORE_TYPE.H2, Arrays.asList(
                new H2SchemaTo_1_1_0_MigrationWorker(),
                new H2SchemaTo_1_4_0_MigrationWorker()));

        this.modelMigrators = new HashMap<>();
        this.modelMigrators.put(PSTORE_TYPE.H2, Arrays.asList(
                new CardLVQuery_1_1_2_MigrationWorker(),
                new PermissionsAuthor_1_2_0_MigrationWorker(),
                new UnusedResourceCleanUp_1_2_0_MigrationWorker(),
                new H2StorageTo_1_4_0_MigrationWorker()));
        this.modelMigrators.put(PSTORE_TYPE.FILE, Arrays.asList(
                new CardLVQuery_1_1_2_MigrationWorker(),
                new PermissionsAuthor_1_2_0_MigrationWorker(),
                new UnusedResourceCleanUp_1_2_0_MigrationWorker(),
                new FileStorageTo_1_4_0_MigrationWorker()));
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setPersistentStoreFactory(PersistentStoreFactory storeFactory) {
        this.storeFactory = storeFactory;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void start() throws StorageException, ElementNotFoundException, StaleElementException {
        // Null means there is no version record yet. All registered workers then run, and a new
        // record is created afterwards.
        StoredVersion storedVersion = StoredVersionUtils.getStoredVersion(this.storeFactory);
        if (storedVersion == null) {
            logger.info("LiveViewWeb storage has no version information");
        } else {
            logger.info("LiveViewWeb storage is at {}", storedVersion.getVersion());
        }

        // Migration runs before the version is recorded. A migration that throws leaves the old
        // version in place, so the steps run again on the next start.
        this.migrate(storedVersion);
        this.createOrUpdateVersion(storedVersion);
    }

    private void migrate(StoredVersion storedVersion) throws StorageException {
        //a StoredVersion from an internal build is compared on the full version
        Version storedVersionVersion = storedVersion == null ? null : new Version(storedVersion.getVersion());
        boolean compareMajorMinorServiceOnly = storedVersionVersion == null ? true : !storedVersionVersion.isInternal();

        List<SchemaMigrationWorker> schemaMigrationPath = this.generateMigrationPath(storedVersionVersion,
                compareMajorMinorServiceOnly,
                this.schemaMigrators.getOrDefault(this.storeFactory.getStorageType(), Collections.emptyList()));
        Version previousVersion = null;

        for (SchemaMigrationWorker storageMigrationWorker : schemaMigrationPath) {
            // Logs only when the version goes up, so several workers sharing one version produce a
            // single line.
            if (previousVersion == null || previousVersion.compareTo(storageMigrationWorker.version) < 0) {
                this.logger.info("Migrating LiveViewWeb schema to " + storageMigrationWorker.version.getValue());
            }

            // The logger, factory and connection are injected just before migrate. The connection
            // is null when setConnection was never called.
            storageMigrationWorker.setLogger(this.logger);
            storageMigrationWorker.setPersistentStoreFactory(this.storeFactory);
            storageMigrationWorker.setConnection(this.connection);
            storageMigrationWorker.migrate();
            previousVersion = storageMigrationWorker.version;
        }

        previousVersion = null;
        List<ModelMigrationWorker> modelMigrationPath = this.generateMigrationPath(storedVersionVersion,
                compareMajorMinorServiceOnly,
                this.modelMigrators.getOrDefault(this.storeFactory.getStorageType(), Collections.emptyList()));

        for (ModelMigrationWorker storageMigrationWorker : modelMigrationPath) {
            if (previousVersion == null || previousVersion.compareTo(storageMigrationWorker.version) < 0) {
                this.logger.info("Migrating LiveViewWeb metadata to " + storageMigrationWorker.version.getValue());
            }

            // Model workers get no connection, only the logger and the factory.
            storageMigrationWorker.setLogger(this.logger);
            storageMigrationWorker.setPersistentStoreFactory(this.storeFactory);
            storageMigrationWorker.migrate();
            previousVersion = storageMigrationWorker.version;
        }

        // Both paths are empty only when a version is stored and every worker's version is at or
        // below it.
        if (schemaMigrationPath.isEmpty() && modelMigrationPath.isEmpty()) {
            this.logger.info("No migration needed for LiveViewWeb storage...");
        }
    }

    //skips the leading migrators whose version is not newer than the stored version
    private <E extends StorageMigrationWorker> List<E> generateMigrationPath(Version storedVersion,
            boolean compareMajorMinorServiceOnly,
            List<E> migrators) {
        // With no stored version, every configured worker runs.
        if (storedVersion == null) {
            return migrators;
        }

        int startIdx = 0;
        for (E migrator : migrators) {
            // Example: stored 1.2.0 with workers at 1.1.0, 1.2.0 and 1.4.0. The first two are not
            // newer, so startIdx reaches 2 and only the 1.4.0 worker runs.
            if (storedVersion.compareTo(migrator.version, compareMajorMinorServiceOnly) < 0) {
                break;
            }
            startIdx++;
        }

        // subList returns a view of the configured list, in its original order.
        return migrators.subList(startIdx, migrators.size());
    }

    private void createOrUpdateVersion(StoredVersion storedVersion)
            throws StorageException, ElementNotFoundException, StaleElementException {
        // A fresh record names the component as author and sets both dates to now.
        if (storedVersion == null) {
            storedVersion = new StoredVersion();
            storedVersion.setAuthor(LVWebVersionInfo.INSTANCE.getComponentAsASCII());
            storedVersion.setVersion(LVWebVersionInfo.INSTANCE.getCompleteVersion());
            storedVersion.setCreatedDate(System.currentTimeMillis());
            storedVersion.setModifiedDate(storedVersion.getCreatedDate());
            this.storeFactory.getPersistentStore(ResourceType.VERSION).create(storedVersion);
            logger.info("Setting LiveViewWeb storage version to {}", storedVersion.getVersion());
        } else {
            // Both values are parsed with Version, so the comparison follows that class's ordering
            // and not string order.
            Version oldVersion = new Version(storedVersion.getVersion());
            Version currentVersion = new Version(LVWebVersionInfo.INSTANCE.getCompleteVersion());
            //updates version info if the stored version is
            //1) lower than LVWEB version
            //2) equal to LVWEB version in comparison but with a different version string
            if (oldVersion.compareTo(currentVersion) < 0) {
                storedVersion.setVersion(LVWebVersionInfo.INSTANCE.getCompleteVersion());
                // Created and modified dates are both reset to now, so createdDate marks when this
                // version was written, not when the storage was first created.
                storedVersion.setCreatedDate(System.currentTimeMillis());
                storedVersion.setModifiedDate(storedVersion.getCreatedDate());
                // save with true also has the store refresh the modified date.
                this.storeFactory.getPersistentStore(ResourceType.VERSION).save(storedVersion, true);
                logger.info("Updated LiveViewWeb storage version from {} to {}", oldVersion.getValue(), storedVersion.getVersion());
            } else if (oldVersion.compareTo(currentVersion) == 0 && !storedVersion.getVersion().equals(LVWebVersionInfo.INSTANCE.getCompleteVersion())) {
                storedVersion.setVersion(LVWebVersionInfo.INSTANCE.getCompleteVersion());
                storedVersion.setCreatedDate(System.currentTimeMillis());
                storedVersion.setModifiedDate(storedVersion.getCreatedDate());
                this.storeFactory.getPersistentStore(ResourceType.VERSION).save(storedVersion, true);
                logger.info("Updated LiveViewWeb storage version from {} to {}", oldVersion.getValue(), storedVersion.getVersion());
            }
        }
    }

    /**
     * Releases nothing; the injected connection is not closed here.
     */
    public void stop() {

    }

}
