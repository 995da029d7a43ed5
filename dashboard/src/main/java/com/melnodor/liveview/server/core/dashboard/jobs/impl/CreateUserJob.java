/*
 * Creates a user by granting one permission value on a baseline dashboard and on optional extra
 * resource filters. It refuses a principal that already has permissions, or a dashboard id that
 * does not load. The filter set is either the whole dashboard tree or, when page filters are
 * requested without personalize rights, each of the dashboard's pages separately.
 * GrantPermissionsJob collects new and changed permissions across all filters, and these are then
 * created and saved in bulk. A SyncDashboardsJob runs afterwards whenever a page filter was given.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
        name = "create_principal",
        description = "create a user with specified permissions to specified set of resources",
        displayName = "lvweb-create-principal")
public class CreateUserJob extends BaseLVWebPermissionsJob 
{

    /**
     * Id of the baseline dashboard; its whole tree, or each of its pages, is granted.
     */
    private String dashboardId;
    /**
     * Extra filters from setResourceFilter, kept untrimmed. It stays null when no usable filter
     * was given.
     */
    private List<String> resourceFilters; 
    /**
     * Permission text turned into a numeric value by Permissions.generateValue.
     */
    private String permissions;
    
    @JobParameterInfo(name = "dashboard", description = "The baseline/default dashboard (including all children/grandchildren) which the user needs to be granted", required = true)
    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    @JobParameterInfo(name = "resources", description = "Additional resources which user needs to be granted", required = false)
    public void setResourceFilter(String resourceFilter) {
        // Splits on commas and rejects any blank entry, so "a,,b" throws. Trailing empty entries
        // are dropped by split, so "a," is accepted as ["a"], and ",,," yields no entries, which
        // leaves resourceFilters null.
        if(resourceFilter != null && resourceFilter.trim().length() > 0) {
            String[] filters = resourceFilter.split(",");
            for(String filter : filters) {
                if(filter.trim().length() == 0) {
                    throw new IllegalArgumentException("Invalid resources[" + resourceFilter + "]");
                }
            }
            if(filters.length > 0) {
                resourceFilters = new LinkedList<String>(Arrays.asList(filters));
            }
        }
    }
    
    @JobParameterInfo(name = "permissions", description = "The permissions to be granted to the user", required = true)
    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }
    
    @Override
    protected JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException {

        final JobProgressMonitor.Task task = progressMonitor.beginTask("create user");
        try {
            // A principal counts as existing when it already has any permission. This job only
            // creates users; it never merges into an existing one.
            BulkPermissions existingPermissions = getExistingPermissions(subject, principal);
            if(!existingPermissions.isEmpty()) {
                throw new IllegalArgumentException(String.format("%s already exists", principal));
            } 

            final Dashboard dashboard = (Dashboard)metaDataService.loadById(subject, ResourceType.DASHBOARD, dashboardId);
            if(dashboard == null) {
                throw new IllegalArgumentException(String.format("No dashboard found with id as %s", dashboardId));
            }

            int value = Permissions.generateValue(permissions);
            // Decides below whether the grant covers the whole dashboard or each page separately.
            boolean hasPersonalizePermission = Permissions.PERSONALIZE.isAllowed(value);

            if(resourceFilters != null) {
                // Drops extra filters that exactly repeat the baseline dashboard in one of these
                // three forms. remove deletes only the first matching occurrence, and any other
                // spelling stays.
                resourceFilters.remove(String.format("dashboard/%s/**/*", dashboardId));
                resourceFilters.remove(String.format("dashboard/%s/*", dashboardId));
                resourceFilters.remove(String.format("dashboard/%s", dashboardId));
            }
            
            // A set, so a filter given twice is granted once.
            Set<String> allResourceFilters = new HashSet<>();

            //Generate a list of all resources we need to give permissions to
            boolean additionalPagesRequested = additionalPagesRequested(resourceFilters);
            if(!hasPersonalizePermission && additionalPagesRequested) {
                for(String pageId : dashboard.getPageIds()) {
                    allResourceFilters.add(String.format("page/%s/**/*", pageId));
                }
            } else {
                allResourceFilters.add(String.format("dashboard/%s/**/*", dashboardId));
            }

            if(resourceFilters != null && !resourceFilters.isEmpty()) {
                allResourceFilters.addAll(resourceFilters);
            }

            // One grant job and one pair of lists serve every filter, so changes from all filters
            // are collected before anything is written.
            GrantPermissionsJob grantJob = createJob(GrantPermissionsJob.class, subject);
            final ResourceFilter filter = new ResourceFilter(subject, metaDataService);
            LinkedList<Permission> newPermissions = new LinkedList<Permission>();
            LinkedList<Permission> updatedPermissions = new LinkedList<Permission>();
            for(String resourceFilter : allResourceFilters) {
                task.worked(String.format("granting %s on %s", permissions, resourceFilter));
                // Compares against existingPermissions and appends to newPermissions or
                // updatedPermissions; the counts below report how many of each were written.
                grantJob.grant(subject, principal, filter.getResources(resourceFilter), value, existingPermissions, newPermissions, updatedPermissions);
            }

            //All permissions gathered, process'em!
            int add = createPermissions(subject, newPermissions);
            int updated = savePermissions(subject, updatedPermissions);

            task.worked(String.format("Created %d and updated %d permissions for %s", add, updated, principal));

            // Dashboards are synced only when some extra filter starts with "page/", whatever
            // branch was taken above.
            if(additionalPagesRequested) {
                //sync the user's dashboards
                SyncDashboardsJob syncJob = createJob(SyncDashboardsJob.class, subject);
                syncJob.setUser(principal);
                syncJob.setCreatedDashboardPermissions(permissions);
                final JobProgressMonitor.Task syncTask = progressMonitor.beginChildTask("sync dashboards");
                syncJob.sync(syncTask, subject);
                syncTask.done(null);
            }
            task.done(null);
            return null;
        } catch (MetaDataException | IOException | ElementNotFoundException | StaleElementException e) {
            // Storage and metadata failures surface as a JobException. IllegalArgumentException
            // passes through unwrapped.
            throw new JobException(String.format("could not create user '%s'", principal), e);
        }
    }

    /**
     * True when any filter starts with "page/". Filters are not trimmed, so " page/x" does not
     * count.
     */
    private boolean additionalPagesRequested(List<String> resourceFilters) {
        if(resourceFilters == null) {
            return false;
        }
        for(String resourceFilter : resourceFilters) {
            if(resourceFilter.startsWith("page/")) {
                return true;
            }
        }
        return false;
    }

}
