/*
 * Migration step tagged 1.2.0 that fixes permission authors. It walks every stored permission
 * bound to a concrete resource type whose author equals its principal, loads the referenced
 * resource, and copies that resource's author onto the permission when the two differ. The store
 * factory comes from the base worker and must be injected before migrate runs.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.io.IOException;

public class PermissionsAuthor_1_2_0_MigrationWorker extends ModelMigrationWorker {
    public PermissionsAuthor_1_2_0_MigrationWorker() {
        // StorageMigrator compares this version with the stored one to decide whether the step
        // runs at all.
        super(new Version("1.2.0"));
    }

    @Override
    protected void migrate() throws StorageException {
        PersistentStore permissionStore = persistentStoreFactory.getPersistentStore(ResourceType.PERMISSION);

        // A null query loads every permission. try-with-resources closes the iterator even when a
        // save or a lookup throws.
        try (CloseableIterator<Permission> permissions = permissionStore.load(null)) {
            // 1) check if the permission.resourceType != ANY && permission.author == permission.principal
            // 2) get the resource and set permission.author = resource.author
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                // The enum compareTo returns 0 only for ANY itself, so permissions of type ANY are
                // skipped.
                if (permission.getResourceType().compareTo(ResourceType.ANY) != 0) {
                    String permissionAuthor = permission.getAuthor();
                    if (permissionAuthor.equals(permission.getPrincipal())) {
                        PersistentStore resourceStore = persistentStoreFactory.getPersistentStore(permission.getResourceType());
                        // The resource is looked up in the store for the permission's own resource
                        // type. When it is missing, null comes back and the permission is left
                        // alone.
                        BaseModel resource = resourceStore.loadById(permission.getResourceId());
                        if (resource != null) {
                            String resourceAuthor = resource.getAuthor();
                            // Example: principal "u1", author "u1" and resource author "u2" save
                            // the permission with author "u2". If the resource author is also
                            // "u1", nothing is written.
                            if (!permissionAuthor.equals(resourceAuthor)) {
                                permission.setAuthor(resourceAuthor);
                                try {
                                    // false keeps the modified date as it was. A permission
                                    // removed between load and save raises
                                    // ElementNotFoundException, which is skipped so the walk
                                    // continues.
                                    permissionStore.save(permission, false);
                                    logger.info("Migrated " + permission);
                                } catch (ElementNotFoundException e) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | StaleElementException e) {
            // Failures from closing the iterator and stale-save conflicts both become
            // StorageException, which ends the migration.
            throw new StorageException(e.getMessage(), e);
        }
    }
}
