/*
 * Answers Shiro permission checks for LiveViewWebPermission requests using dashboard permission
 * records. Records of type ANY with ANY_RESOURCE_ID are kept in memory, one per principal, and a
 * store listener keeps that cache in step with additions, changes, deletions and resets. A check
 * first consults the cache. Only when none of the subject's principals has a cached record does it
 * query the permission store by principal, resource type or ANY, and resource id or
 * ANY_RESOURCE_ID. Any other Shiro permission type is refused.
 */
package com.melnodor.liveview.server.core.dashboard.authz;

import com.melnodor.liveview.server.auth.LiveViewAuthorizer;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition.OPERATOR;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreChangeListener;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.UpdateableBoolean;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveViewWebAuthorizer implements LiveViewAuthorizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveViewWebAuthorizer.class);

    private PersistentStoreFactory storeFactory;
    private PersistentStore permissionStore;
    /**
     * Keyed by principal name. Holds only records that pass isCacheable, at most one per
     * principal.
     */
    private ConcurrentHashMap<String, Permission> cache;
    private PersistentStoreChangeListener listener;

    /**
     * Fills the cache from the store before registering the listener. An I/O failure while reading
     * or closing the iterator surfaces as a StorageException.
     */
    public LiveViewWebAuthorizer(PersistentStoreFactory storeFactory) throws StorageException {
        this.storeFactory = storeFactory;
        this.permissionStore = storeFactory.getPersistentStore(ResourceType.PERMISSION);

        cache = new ConcurrentHashMap<>();
        // A null query is passed. Each returned record goes through process, so several records
        // for one principal collapse to the newest.
        try (CloseableIterator<Permission> closeableIterator = permissionStore.load(null)) {
            while (closeableIterator.hasNext()) {
                process(closeableIterator.next());
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }

        listener = new PersistentStoreChangeListener() {

            @Override
            public void reseted(Iterator<BaseModel> elements) {
                // A reset replaces the whole cache with the records handed in, processed the same
                // way as the initial load.
                cache.clear();
                while (elements.hasNext()) {
                    process((Permission) elements.next());
                }
            }

            @Override
            public void modified(BaseModel modifiedData) {
                process((Permission) modifiedData);
            }

            @Override
            public void deleted(BaseModel data) {
                Permission deletedPermission = (Permission) data;
                // Only a cached entry equal to the deleted record is removed, so deleting an older
                // duplicate leaves the newer cached one in place.
                if (isCacheable(deletedPermission)) {
                    boolean removed = cache.remove(deletedPermission.getPrincipal(), deletedPermission);
                    if (removed) {
                        LOGGER.debug("Removed cached {}...", deletedPermission);
                    }
                }
            }

            @Override
            public void added(BaseModel data) {
                process((Permission) data);
            }
        };

        this.storeFactory.addPersistentStoreChangeListener(ResourceType.PERMISSION, listener);
    }

    private void process(Permission permission) {
        if (isCacheable(permission)) {
            // The lambda cannot assign a local, so a mutable holder records whether merge found an
            // existing entry. The remapping function runs only in that case.
            UpdateableBoolean fresh = new UpdateableBoolean(true);
            cache.merge(permission.getPrincipal(), permission, (existingPermission, newPermission) -> {
                fresh.setValue(false);
                // Only a strictly later modified date replaces the entry. For example, with a
                // cached date of 100, an incoming 100 keeps the cached record and an incoming 150
                // replaces it.
                if (newPermission.getModifiedDate() > existingPermission.getModifiedDate()) {
                    LOGGER.debug("Replacing {} with newer {} in cache...", existingPermission, newPermission);
                    return newPermission;
                }
                LOGGER.debug("Retaining {} instead of {} in cache...", existingPermission, newPermission);
                return existingPermission;
            });
            if (fresh.getValue()) {
                LOGGER.debug("Added {} to cache...", permission);
            }
        } else {
            // A record outside the cacheable scope evicts the cached entry for its principal only
            // if that entry equals it.
            boolean removed = cache.remove(permission.getPrincipal(), permission);
            if (removed) {
                LOGGER.debug("Removed cached {}...", permission);
            }
        }
    }

    /**
     * Cacheable means resource type ANY together with ANY_RESOURCE_ID.
     */
    private boolean isCacheable(Permission permission) {
        boolean isAnyResourceId = permission.getResourceId().equals(Permission.ANY_RESOURCE_ID);
        boolean isAnyResource = permission.getResourceType().equals(ResourceType.ANY);
        return isAnyResource && isAnyResourceId;
    }

    /**
     * Returns null when no principal has a cached record, and true as soon as any cached value
     * allows the request. Returns false when cached records exist but none allows it; a later miss
     * never overrides an earlier true. For example, with principals a and b where only a is
     * cached, with a value that does not allow the request, the result is false.
     */
    private Boolean isCacheablePermitted(PrincipalCollection principals, LiveViewWebPermission lvWebPermission) {
        Boolean permitted = null;
        for (Object principal : principals) {
            Permission cachedPermission = cache.get(principal);
            if (cachedPermission != null) {
                if (lvWebPermission.getPermission().isAllowed(cachedPermission.getValue())) {
                    permitted = true;
                } else if (permitted == null) {
                    permitted = false;
                }
            }
        }
        return permitted;
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, org.apache.shiro.authz.Permission permission) {
        if (permission instanceof LiveViewWebPermission) {
            try {
                LiveViewWebPermission lvWebPermission = (LiveViewWebPermission) permission;

                Boolean isCacheablePermitted = isCacheablePermitted(principals, lvWebPermission);
                if (Boolean.TRUE.equals(isCacheablePermitted)) {
                    LOGGER.debug("{} can do the action requested by {} as a pre-configured principal", principals.asSet(), permission);
                    return true;
                } else if (Boolean.FALSE.equals(isCacheablePermitted)) {
                    LOGGER.debug("{} cannot do the action requested by {} as a pre-configured principal", principals.asSet(),
                            permission);
                } else {
                    // Reached only when no principal has a cached record. One EQUAL_TO condition
                    // is added per principal and per candidate resource type.
                    SearchQuery query = new SearchQuery();
                    for (Object principal : principals) {
                        query.addCondition("principal", OPERATOR.EQUAL_TO, principal);
                    }

                    query.addCondition("resourceType", OPERATOR.EQUAL_TO, lvWebPermission.getResourceType());
                    query.addCondition("resourceType", OPERATOR.EQUAL_TO, ResourceType.ANY);

                    // A null resourceId means the check is type-wide, so only ANY_RESOURCE_ID
                    // records match; a specific id also matches the type-wide records.
                    if (lvWebPermission.getResourceId() == null) {
                        query.addCondition("resourceId", OPERATOR.EQUAL_TO, Permission.ANY_RESOURCE_ID);
                    } else {
                        query.addCondition("resourceId", OPERATOR.EQUAL_TO, lvWebPermission.getResourceId());
                        query.addCondition("resourceId", OPERATOR.EQUAL_TO, Permission.ANY_RESOURCE_ID);
                    }

                    // The first stored record whose value allows the requested permission grants
                    // access. Try-with-resources closes the iterator either way.
                    try (CloseableIterator<Permission> storedPermissions = permissionStore.load(query)) {
                        while (storedPermissions.hasNext()) {
                            Permission storedPermission = storedPermissions.next();
                            if (lvWebPermission.getPermission().isAllowed(storedPermission.getValue())) {
                                LOGGER.debug("{} can do the action requested by {}", principals.asSet(), permission);
                                return true;
                            }
                        }
                    }
                }
            } catch (StorageException | IOException e) {
                // Storage and I/O errors are logged, and the check falls through to a refusal.
                LOGGER.warn(String.format("could not determine if %s as permissions to do %s", principals.asSet(), permission), e);
            }
            LOGGER.debug("{} cannot do the action requested by {}", principals.asSet(), permission);
        }
        return false;
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, List<org.apache.shiro.authz.Permission> permissions) {
        // Results line up with the input order, one entry per permission.
        boolean[] results = new boolean[permissions.size()];
        int i = 0;
        for (org.apache.shiro.authz.Permission permission : permissions) {
            results[i++] = isPermitted(principals, permission);
        }

        return results;
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection principals, Collection<org.apache.shiro.authz.Permission> permissions) {
        // Stops at the first refused permission. An empty collection yields true.
        for (org.apache.shiro.authz.Permission permission : permissions) {
            if (!isPermitted(principals, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Detaches the store listener so the cache stops receiving updates. A failure is logged rather
     * than thrown.
     */
    public void shutdown() {
        try {
            storeFactory.removePersistentStoreChangeListener(ResourceType.PERMISSION, listener);
        } catch (StorageException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }
}
