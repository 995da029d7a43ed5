/*
 * Grants a set of permissions to one principal on the resources picked by comma-separated filters.
 * The setters store the filters, the permission names and the dashboard flag. run turns the names
 * into one bit value and resolves each filter through grantFilter, collecting unstored records in
 * newPermissions and already-stored ones in updatedPermissions. Only after every filter is handled
 * are the two lists created and saved. Create-only filters map to a single any-resource record per
 * type, while other filters are expanded by grant, which recurses into child resources.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
    name = "grant_permissions",
    displayName = "lvweb-grant",
    description = "grant user the specified permissions for selected resources"
)
public class GrantPermissionsJob
    extends BaseLVWebPermissionsJob
{

    /**
     * Raw comma-separated permission names as given; run turns them into bits with
     * Permissions.generateValue, and grantFilter quotes them in its error message.
     */
    private String permissions;
    private String[] resourceFilters;
    /**
     * This stays false unless it is set, so by default dashboards are left untouched.
     */
    private boolean updateDashboards;

    @JobParameterInfo(
            name="resource",
            description = "The resources on which the permissions with be granted or revoked",
            required = true
    )
    public void setResourceFilter(String resourceFilter)
    {
        // Filter names are matched against the create-only table in lower case. Mixing the two
        // kinds is refused: for "a,b" where only a is create-only, the count is 1 of 2 and the
        // setter throws. A list where all or none of the filters are create-only is accepted.
        this.resourceFilters = resourceFilter.split(",");
        int createResourceFilterCnt = 0;
        for (String filter : resourceFilters) {
            if(CREATE_ONLY_RESOURCES_FILTERS.containsKey(filter.toLowerCase())) {
                ++createResourceFilterCnt;
            }
        }
        if(createResourceFilterCnt > 0
        && createResourceFilterCnt != resourceFilters.length) {
            throw new IllegalArgumentException("create only resources cannot be combined with regular resources");
        }
    }

    @JobParameterInfo(
            name="permissions",
            description = "The permissions to grant for specified resources",
            required = true
    )
    public void setPermissions(String permissions)
    {
        this.permissions = permissions;
    }

    @JobParameterInfo(
            name="updateDashboards",
            description = "update the dashboard with latest list of accessible pages"
    )
    public void setUpdateDashboards(boolean updateDashboards)
    {
        this.updateDashboards = updateDashboards;
    }

    @Override
    protected JobOutput run(final Subject subject)
            throws IllegalArgumentException,
                   UnauthorizedException,
                   JobException
    {
        JobProgressMonitor.Task task = progressMonitor.beginTask("grant");
        try
        {
            BulkPermissions bulkPermissions = getExistingPermissions(subject, principal);
            // All filters share one permission bit value derived from the names.
            int value = Permissions.generateValue(permissions);
            ResourceFilter filter = new ResourceFilter(subject, metaDataService);
            LinkedList<Permission> newPermissions = new LinkedList<Permission>();
            LinkedList<Permission> updatedPermissions = new LinkedList<Permission>();
            for (String resourceFilter : resourceFilters)
            {
                // Records are only collected here and nothing is written until every filter has
                // been resolved, so an exception in a later filter stores none of them.
                grantFilter(subject, principal, filter, resourceFilter, permissions, value, bulkPermissions, newPermissions, updatedPermissions);
            }


            // New records are created and already-stored ones are saved in two separate calls, and
            // their counts feed the progress line.
            int add = createPermissions(subject, newPermissions);
            int updated = savePermissions(subject, updatedPermissions);
            task.worked(String.format("Created %d and updated %s permissions for %s", add, updated, principal));
            if(updateDashboards) {
                // Runs only after the grants have been created and saved.
                syncDashboards(subject, principal, null);
            }
        } catch (MetaDataException | IOException | ElementNotFoundException
                | StaleElementException e)
        {
            throw new JobException(String.format("could not process grants for %s", principal), e);
        }
        // Reached only on success; when a failure is wrapped in JobException the task is left
        // unfinished.
        task.done(null);
        return null;
    }

    /**
     * Grants one filter: a create-only filter of a type gets its one record, any other filter is
     * walked by grant.
     */
    public void grantFilter(
            final Subject subject,
            final String principal,
            final ResourceFilter filter,
            final String resourceFilter,
            final String permissions,
            final int value,
            final BulkPermissions bulkPermissions,
            final LinkedList<Permission> newPermissions,
            final LinkedList<Permission> updatedPermissions)
                    throws UnauthorizedException,
                           IOException,
                           MetaDataException,
                           ElementNotFoundException
    {
        // The lower-cased filter name selects a create-only type. Any other filter is resolved
        // through ResourceFilter and walked by grant.
        ResourceType rType = CREATE_ONLY_RESOURCES_FILTERS.get(resourceFilter.toLowerCase());
        if(rType == null) {
            grant(subject, principal, filter.getResources(resourceFilter), value, bulkPermissions, newPermissions, updatedPermissions);
            return;
        }
        // A create-only filter accepts exactly the CREATE bit on its own, so naming any other
        // permission alongside it throws.
        if(Permissions.CREATE.allow(0) != value) {
            throw new IllegalArgumentException(String.format("Invalid permissions[%s] specified for [%s]", permissions, resourceFilter));
        }
        // Each type has one record with the any-resource id. An existing one is reused; otherwise
        // a new one is queued for creation.
        Permission permission = bulkPermissions.find(rType, Permission.ANY_RESOURCE_ID);
        if(permission == null) {
            permission = new Permission();
            newPermissions.add(permission);
        }
        permission.setAuthor(IdentityFactory.getIdentity(subject).getId());
        permission.setPrincipal(principal);
        permission.setResourceType(rType);
        permission.setResourceId(Permission.ANY_RESOURCE_ID);
        // The value is replaced outright here, whereas grant ORs new bits into the existing value.
        permission.setValue(value);
    }

    /**
     * Walks the resources and their children recursively. newPermissions and updatedPermissions
     * are shared across the recursion, so a resource reached again reuses the record already
     * collected.
     */
    public void grant(
            final Subject subject,
            final String principal,
            final ResourceFilter.ResourceIterator resourceIterator,
            final Integer value,
            final BulkPermissions bulkPermissions,
            final LinkedList<Permission> newPermissions,
            final LinkedList<Permission> updatedPermissions)
                    throws UnauthorizedException,
                           IOException,
                           MetaDataException,
                           ElementNotFoundException
    {
        // This author is used for a new record when the resource is the any-resource id, since no
        // element is loaded then.
        String fallBackAuthor = IdentityFactory.getIdentity(subject).getId();
        while(resourceIterator.hasNext())
        {
            // personalized pages are skipped; requesting one explicitly is an error
            boolean process = true;
            BaseModel element = null;
            Resource resource = resourceIterator.next();
            ResourceType rType = resource.getType();
            String rId = resource.getId();
            if(!Permission.ANY_RESOURCE_ID.equals(rId)) {
                // A specific id must load through the metadata service or ElementNotFoundException
                // is thrown. Any-resource entries skip loading.
                element = metaDataService.loadById(subject, rType, rId);
                if(element == null) {
                    throw new ElementNotFoundException(rType.toTitleCaseString() + " with id as " + rId + " does not exist");
                }
                if(element instanceof BaseMetaData) {
                    if(((BaseMetaData)element).hasValidOgElemId()) {
                        if(resourceIterator.isExplicitlyRequested(resource)) {
                            throw new UnsupportedOperationException(String.format("Granting permissions on personalized %s(s) is not supported", rType.toString().toLowerCase()));
                        }
                        process  = false;
                    }
                }
            }
            if(process) {
                Permission permission = null;

                // Gives the type an empty list when none was loaded, so the lookup below has a
                // list to iterate.
                if(!bulkPermissions.containsKey(rType)) {
                    bulkPermissions.put(rType, new LinkedList<Permission>());
                }
                // A stored record with the same id is reused and queued for saving.
                for(Permission existingPermission : bulkPermissions.get(rType)) {
                    if(existingPermission.getResourceId().equals(rId)) {
                        permission = existingPermission;
                        updatedPermissions.add(existingPermission);
                        break;
                    }
                }
                // A record queued earlier in this run for the same type and id takes precedence,
                // so a resource reached more than once updates a single pending record.
                for(Permission newPermission : newPermissions) {
                    if(newPermission.getResourceType().compareTo(rType) == 0
                    && newPermission.getResourceId().equals(rId)) {
                        permission = newPermission;
                        break;
                    }
                }
                if(permission == null)
                {
                    permission = new Permission();
                    // A new record takes the resource's own author, loaded as a shell, or the
                    // caller's identity for an any-resource entry.
                    permission.setAuthor(element == null ? fallBackAuthor : metaDataService.loadShellById(subject, rType, rId).getAuthor());
                    permission.setPrincipal(principal);
                    permission.setResourceType(rType);
                    permission.setResourceId(rId);
                    newPermissions.add(permission);
                }
                // Bits are only added, never cleared. A null value counts as 0, so a stored value
                // of 0b01 granted 0b10 becomes 0b11.
                permission.setValue((permission.getValue() == null ?
                                        0 :
                                        permission.getValue()) | value);

                // process children
                while (resourceIterator.hasChildren()) {
                    grant(subject,
                            principal,
                            resourceIterator.nextChild(),
                            value,
                            bulkPermissions,
                            newPermissions,
                            updatedPermissions);
                }
            }
        }
    }
}
