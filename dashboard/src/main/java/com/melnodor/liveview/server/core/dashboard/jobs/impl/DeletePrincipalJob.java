/*
 * Removes a user from storage by deleting three things: the permissions granted to the user, the
 * resources the user owns or holds a self-granted ANY permission on, and the permissions the user
 * granted to others. run opens a progress task and hands off to delete. delete does every lookup
 * and deletion as the calling subject and uses a simulated subject for the user only for the
 * ownership check. Dashboards the user could update are collected first, pruned of those deleted,
 * and passed with the list of deleted resources to syncDashboards at the end.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "delete_principal",
         displayName = "lvweb-delete-principal",
         description = "Deletes a user completely from LiveView Web storage. All the created/" +
                       "personalized resources will be deleted and all the permissions" +
                       " associated with the user will also be deleted.")
public class DeletePrincipalJob extends BaseLVWebJob {
    /**
     * Name of the user to remove. It is compared against permission principal and author fields
     * and used to build the simulated subject.
     */
    private String principal;

    @JobParameterInfo(name = "user",
                      description = "The user/principal to be reset",
                      required = true)
    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Override
    protected JobOutput run(Subject subject)
            throws IllegalArgumentException, UnauthorizedException, JobException {

        JobProgressMonitor.Task task = progressMonitor.beginTask("Delete User");
        task.worked("Deleting " + this.principal);
        delete(subject, task);

        // The job produces no output object; its progress is reported only through the task.
        return null;
    }

    void delete(Subject subject, JobProgressMonitor.Task task) throws JobException {
        Subject userSubject = getSimulatedSubject(this.principal);
        try {
            // Collected before any permission is deleted below, so the list reflects the user's
            // permissions as they stood when the job started.
            List<Dashboard> updateableDashboards =
                    getElementsHavingPermissions(subject, this.principal, ResourceType.DASHBOARD,
                                                 Permissions.UPDATE);

            SearchQuery searchQuery = new SearchQuery();
            // First pass: every permission whose principal is the user.
            searchQuery.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, this.principal);
            List<Resource> deletedResources = new LinkedList<>();
            try (CloseableIterator<Permission> permissions =
                         metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
                while (permissions.hasNext()) {
                    Permission permission = permissions.next();
                    // A permission on ResourceType.ANY has no single resource to load, so only the
                    // permission itself is deleted.
                    if (permission.getResourceType().compareTo(ResourceType.ANY) != 0) {
                        BaseModel element = metaDataService
                                .loadById(subject, permission.getResourceType(), permission.getResourceId());
                        // A resource is deleted only if it still exists and either the user owns
                        // it, or the user granted the permission to themselves (author equals
                        // principal) with a value that Permissions.ANY allows. A resource shared
                        // with the user by someone else, and not owned by the user, survives and
                        // only loses this permission entry.
                        if ((element != null) &&
                            (metaDataService.isOwnedBy(userSubject, permission.getResourceType(), element) ||
                             (permission.getAuthor().equals(permission.getPrincipal()) &&
                              Permissions.ANY.isAllowed(permission.getValue())))) {
                            task.worked("Deleting " + element + "...");
                            metaDataService.delete(subject, permission.getResourceType(),
                                                   element.getId());
                            deletedResources.add(new Resource(permission.getResourceType(),
                                                              element.getId()));
                            // A deleted dashboard is dropped from the list, matched by equals on
                            // the loaded element, so syncDashboards is handed only dashboards that
                            // still exist.
                            if (permission.getResourceType().compareTo(ResourceType.DASHBOARD) ==
                                0) {
                                updateableDashboards.remove(element);
                            }
                            task.worked(element + " has been deleted");
                        }
                    }
                    task.worked("Deleting " + permission + "...");
                    // Runs for every permission matched by the first query, whether or not its
                    // resource was deleted.
                    metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId());
                    task.worked(permission + " has been deleted");
                }
            }
            searchQuery = new SearchQuery();
            // Second pass: permissions the user authored for other principals; those the user
            // granted to themselves were already removed in the first pass.
            searchQuery.addCondition("author", SearchCondition.OPERATOR.EQUAL_TO, this.principal);
            searchQuery.addCondition("principal", SearchCondition.OPERATOR.NOT_EQUAL_TO,
                                     this.principal);
            try (CloseableIterator<Permission> permissions =
                         metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
                while (permissions.hasNext()) {
                    Permission permission = permissions.next();
                    task.worked("Deleting " + permission + "...");
                    metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId());
                    task.worked(permission + " has been deleted");
                }
            }

            // Receives the surviving updateable dashboards together with every resource deleted
            // above.
            syncDashboards(subject, this.principal, updateableDashboards, deletedResources);
        } catch (MetaDataException | IOException | ElementNotFoundException |
                StaleElementException e) {
            // Every checked failure from loading, deleting or syncing reaches the caller as a
            // JobException.
            throw new JobException(e);
        }
    }
}
