/*
 * Seeds the permission store with a record covering all resources of type ANY for each configured
 * privileged and read-only principal that has none. It then builds a LiveViewWebAuthorizer over
 * the same store factory and registers it with the LiveViewAuthorizerRealm singleton. Seeding runs
 * first, so the records it creates are already stored when the authorizer's constructor loads the
 * permission store into its cache. stop undoes the registration.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.auth.LiveViewAuthorizerRealm;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebAuthorizer;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.SingletonPrincipalHelper;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVWebAuthConfigurator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LVWebAuthConfigurator.class);

    /**
     * Kept so stop can remove the exact instance that the constructor registered.
     */
    private LiveViewWebAuthorizer authorizer;

    /**
     * An IOException from seeding is rethrown wrapped in a StorageException, so callers handle one
     * exception type. If seeding throws, no authorizer is registered.
     */
    public LVWebAuthConfigurator(PersistentStoreFactory persistentStoreFactory) throws StorageException {
        try {
            initAuthSystem(persistentStoreFactory);

            authorizer = new LiveViewWebAuthorizer(persistentStoreFactory);
            LiveViewAuthorizerRealm.getInstance().addLiveViewAuthorizer(authorizer);
            LOGGER.info("Registered LiveViewWebAuthorizer...");
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    private void initAuthSystem(PersistentStoreFactory persistentStoreFactory) throws StorageException, IOException {
        PersistentStore permissionsStore = persistentStoreFactory.getPersistentStore(ResourceType.PERMISSION);

        // split does not trim, so a value of "admin, ops" yields the names "admin" and " ops", the
        // second with a leading space.
        String[] privilegedPrincipals = LVWebProperties.PRIVILEGED_PRINCIPALS.split(",");
        for (String privilegedPrincipal : privilegedPrincipals) {
            // The status is looked up against Permissions.ANY. Only NON_EXIST creates a record and
            // only EXIST logs a warning; any other status leaves the store untouched.
            SingletonPrincipalHelper.PRINCIPAL_STATUS status = SingletonPrincipalHelper.getPrincipalStatus(persistentStoreFactory, privilegedPrincipal, Permissions.ANY);
            if (status.compareTo(SingletonPrincipalHelper.PRINCIPAL_STATUS.NON_EXIST) == 0) {
                Permission permission = new Permission();
                // Created and modified dates match. The authorizer's cache keeps whichever record
                // for a principal has the later modified date.
                permission.setCreatedDate(System.currentTimeMillis());
                permission.setModifiedDate(permission.getCreatedDate());
                permission.setAuthor(privilegedPrincipal);
                permission.setPrincipal(privilegedPrincipal);
                // Type ANY with ANY_RESOURCE_ID is the one combination the authorizer caches per
                // principal, so these records are answered from memory.
                permission.setResourceType(ResourceType.ANY);
                permission.setResourceId(Permission.ANY_RESOURCE_ID);
                // The stored value is what Permissions.ANY.allow returns when given 0. Checks
                // later test it with isAllowed.
                permission.setValue(Permissions.ANY.allow(0));
                permissionsStore.create(permission);

                LOGGER.info("Added {} as privileged principal...", privilegedPrincipal);
            } else if (status.compareTo(SingletonPrincipalHelper.PRINCIPAL_STATUS.EXIST) == 0) {
                LOGGER.warn("{} already exists as non privileged principal...", privilegedPrincipal);
            }
        }

        String[] readOnlyPrincipals = LVWebProperties.READ_ONLY_PRINCIPALS.split(",");
        for (String readOnlyPrincipal : readOnlyPrincipals) {
            // Same steps as the privileged loop, but the status is checked against
            // Permissions.READ and the stored value is built from READ.
            SingletonPrincipalHelper.PRINCIPAL_STATUS status = SingletonPrincipalHelper.getPrincipalStatus(persistentStoreFactory, readOnlyPrincipal, Permissions.READ);
            if (status.compareTo(SingletonPrincipalHelper.PRINCIPAL_STATUS.NON_EXIST) == 0) {
                Permission permission = new Permission();
                permission.setCreatedDate(System.currentTimeMillis());
                permission.setModifiedDate(permission.getCreatedDate());
                permission.setAuthor(readOnlyPrincipal);
                permission.setPrincipal(readOnlyPrincipal);
                permission.setResourceType(ResourceType.ANY);
                permission.setResourceId(Permission.ANY_RESOURCE_ID);
                permission.setValue(Permissions.READ.allow(0));
                permissionsStore.create(permission);

                LOGGER.info("Added {} as read-only principal...", readOnlyPrincipal);
            } else if (status.compareTo(SingletonPrincipalHelper.PRINCIPAL_STATUS.EXIST) == 0) {
                LOGGER.warn("{} already exists as non read-only principal...", readOnlyPrincipal);
            }
        }
    }

    public void stop() {
        // Removes the instance registered by the constructor, so the realm stops consulting it.
        LiveViewAuthorizerRealm.getInstance().removeLiveViewAuthorizer(authorizer);
        LOGGER.info("Unregistered LiveViewWebAuthorizer...");
    }
}
