/*
 * Adds a target principal and permission-record helpers for jobs that manage permissions. Each
 * helper opens its own child task on the shared progress monitor, works through the metadata
 * service one permission at a time, and closes the task in a finally block with a count, so the
 * task is done even when a call throws. Create, save and delete report each failing record through
 * the task and continue, then return how many records succeeded.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.shiro.subject.Subject;

/**
 * The base class of all LiveView Web jobs dealing with permissions.
 *
 */
public abstract class BaseLVWebPermissionsJob extends BaseLVWebJob {

    /**
     * Maps a create-only key (the lowercase resource type name, a slash and
     * Permission.ANY_RESOURCE_ID) to its type; it is filled once at class load for every type that
     * supports the PERMISSIBLE feature.
     */
    protected static final Map<String, ResourceType> CREATE_ONLY_RESOURCES_FILTERS = new HashMap<>();
    static {
        ResourceType[] permissibleRTypes = ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE);
        for (ResourceType resourceType : permissibleRTypes) {
            CREATE_ONLY_RESOURCES_FILTERS.put(resourceType.name().toLowerCase() + "/" + Permission.ANY_RESOURCE_ID, resourceType);
        }
    }

    /**
     * Set through the job parameter named user; the create, save and delete helpers use it only in
     * their messages.
     */
    protected String principal;

    /**
     * Sets the principal for which permissions will be set.
     */
    @JobParameterInfo(name = "user", description = "The user/principal", required = true)
    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    /**
     * The query uses the principal argument, not the field.
     */
    protected BulkPermissions getExistingPermissions(Subject subject, String principal) throws MetaDataException, IOException {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("retrieve");
        task.worked("Getting existing permissions for " + principal);
        // cnt is read in the finally block, so a failed load still reports how many permissions
        // were read before the failure.
        int cnt = 0;
        try {
            SearchQuery searchQuery = new SearchQuery();
            searchQuery.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
            // get existing permissions
            BulkPermissions bulkPermissions = new BulkPermissions();
            try (CloseableIterator<Permission> permissions = metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
                while (permissions.hasNext()) {
                    // Collects every permission for the principal across all resource types,
                    // because the query filters on the principal alone.
                    bulkPermissions.addPermission(permissions.next());
                    cnt++;
                }
            }
            return bulkPermissions;
        } finally {
            task.done("Found " + cnt + " existing permissions for " + principal);
        }
    }

    protected int createPermissions(Subject subject, LinkedList<Permission> permissions) {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("create");
        task.worked("Creating " + permissions.size() + " permissions for " + principal);
        int add = 0;
        try {
            for (Permission permission : permissions) {
                try {
                    metaDataService.create(subject, ResourceType.PERMISSION, permission);
                    add++;
                } catch (Exception e) {
                    // A failing record is reported through task.errored, which does not pop the
                    // task, so the loop continues and the finally block can still close the same
                    // task.
                    task.errored(String.format("could not create permission for %s/%s", permission.getResourceType(),
                            permission.getResourceId()), e);
                }
            }
            // Example: five permissions with one failure return 4, and the task closes with
            // "Created 4 permissions".
            return add;
        } finally {
            task.done("Created " + add + " permissions for " + principal);
        }
    }

    protected int savePermissions(Subject subject, Collection<Permission> permissions) {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("save");
        task.worked("Saving " + permissions.size() + " permissions for " + principal);
        int updated = 0;
        try {
            for (Permission permission : permissions) {
                try {
                    metaDataService.save(subject, ResourceType.PERMISSION, permission);
                    updated++;
                } catch (Exception e) {
                    // As in createPermissions, a failed save is reported and the remaining
                    // permissions are still saved.
                    task.errored(String.format("could not update permission for %s/%s", permission.getResourceType(),
                            permission.getResourceId()), e);
                }
            }
            return updated;
        } finally {
            task.done("Saved " + updated + " permissions for " + principal);
        }
    }

    protected int deletePermissions(Subject subject, Collection<Permission> permissions) {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("save");
        task.worked("Deleting " + permissions.size() + " permissions for " + principal);
        int deleted = 0;
        try {
            for (Permission permission : permissions) {
                try {
                    // Deletion uses only the record's id; the type and resource id appear only in
                    // the failure message.
                    metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId());
                    deleted++;
                } catch (Exception e) {
                    task.errored(String.format("could not delete permission for %s/%s", permission.getResourceType(),
                            permission.getResourceId()), e);
                }
            }
            return deleted;
        } finally {
            task.done("Deleted " + deleted + " permissions for " + principal);
        }
    }
}
