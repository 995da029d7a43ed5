/*
 * Gives concrete LiveView Web jobs shared helpers built on the job's metadata service and progress
 * monitor. The helpers run a dashboard sync as a child task, remove deleted pages from dashboards,
 * and find elements through a principal's permission records. They can narrow those elements to
 * owned ones or to a default dashboard, create an element together with a permission for it, and
 * copy models. They also create sub-jobs that share this job's services and progress monitor, so a
 * sub-job's tasks nest on the same task stack.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.Job;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.BaseModelComparator;
import com.melnodor.liveview.server.core.dashboard.models.BaseNamedModel;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * The base class of all LiveView Web jobs.
 *
 */
abstract class BaseLVWebJob extends Job {

    /**
     * Runs a SyncDashboardsJob inside a new child task and returns the dashboards it reports. The
     * sub-job gets the same task handle, so its progress appears under that child task. On success
     * the task is closed; on any exception it is marked errored and the exception is rethrown
     * unchanged, which compiles because Java's precise rethrow limits it to the checked types the
     * try block can throw.
     */
    protected List<Dashboard> syncDashboards(Subject subject, String principal, String createdDashboardPermissions) throws MetaDataException, UnauthorizedException,
            ElementNotFoundException, StaleElementException, IOException, JobException
    {

        JobProgressMonitor.Task task = progressMonitor.beginChildTask("Syncing dashboards");
        SyncDashboardsJob job = createJob(SyncDashboardsJob.class, subject);
        job.setUser(principal);
        job.setCreatedDashboardPermissions(createdDashboardPermissions);

        try {
            List<Dashboard> syncedDashboards = job.sync(task, subject);
            task.done(null);
            return syncedDashboards;
        } catch (Exception e) {
            task.errored(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * For each dashboard, drops every page id that names a deleted PAGE resource, and saves the
     * dashboard only when at least one id was dropped. Example: pages a, b and c, with PAGE b
     * among the deleted resources, leave a and c, report 1 removed and cause one save. Only the
     * PAGE type is probed, so matching depends on Resource's equals.
     */
    protected void syncDashboards(Subject subject, String principal, List<Dashboard> updateableDashboards, List<Resource> deletedResources)
            throws MetaDataException, ElementNotFoundException, StaleElementException
    {

        if (!updateableDashboards.isEmpty()) {
            for (Dashboard updateableDashboard : updateableDashboards) {
                int removed = 0;
                for (ListIterator<String> it = updateableDashboard.getPageIds().listIterator(); it.hasNext();) {
                    String pageId = it.next();
                    if (deletedResources.contains(new Resource(ResourceType.PAGE, pageId))) {
                        // Removing through the iterator edits the list while it is being walked,
                        // without a ConcurrentModificationException.
                        it.remove();
                        removed++;
                    }
                }
                if (removed > 0) {
                    metaDataService.save(subject, ResourceType.DASHBOARD, updateableDashboard);
                    // The count is printed to standard output, not written through the job logger.
                    System.out.println(String.format("Removed %d pages from dashboard[id=%s]",
                            removed, updateableDashboard.getId()));
                }
            }
        }
    }

    /**
     * Retrieves all elements of type {@code resourceType} filtered by permissions. This is a convenience method for fetching elements that have the
     * required permissions.
     *
     * @return a (possibly empty) list of elements.
     * @throws MetaDataException
     */
    protected <T extends BaseModel> List<T> getElementsHavingPermissions(Subject subject, String principal, ResourceType resourceType,
            Permissions... permissions)
            throws MetaDataException
    {
        // At least one permission check is required; with an empty array, allows would accept
        // every record.
        if (permissions == null || permissions.length == 0)
            throw new IllegalArgumentException("no permissions specified");

        // 1. collect permissions for resourceType
        SearchQuery query = new SearchQuery();
        query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, resourceType);
        query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);

        // try-with-resources closes the permission iterator on every exit; an IOException from it
        // is rethrown as MetaDataException.
        try (CloseableIterator<Permission> searchedPermissions = metaDataService.load(subject, ResourceType.PERMISSION, query)) {

            // 2. collect elements having permissions
            List<T> elements = new LinkedList<>();
            while (searchedPermissions.hasNext()) {
                Permission searchedPermission = searchedPermissions.next();
                // 3. filter permissions
                if (allows(searchedPermission, permissions)) {
                    // 4. load element pointed to by permission
                    T element = metaDataService.loadById(subject, resourceType, searchedPermission.getResourceId());
                    // Permissions whose element no longer loads are skipped; if several permission
                    // records point to the same resource, the element is loaded and added once for
                    // each record.
                    if (element != null) {
                        // A BaseMetaData element is kept only when hasValidOgElemId returns false;
                        // other models are kept as loaded.
                        if (element instanceof BaseMetaData) {
                            if (!((BaseMetaData) element).hasValidOgElemId()) {
                                elements.add(element);
                            }
                        } else {
                            elements.add(element);
                        }
                    }
                }
            }
            return elements;

        } catch (IOException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Every requested check must pass for the record's value, so the checks combine as an AND.
     */
    private boolean allows(Permission actualPermission, Permissions... permissions) {
        for (Permissions permission : permissions) {
            if (!permission.isAllowed(actualPermission.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves all {@code resourceType} elements owned by {@code principal}.
     *
     * @return a (possibly empty) list of elements.
     * @throws MetaDataException
     * @see #getElementsHavingPermissions(Subject, String, ResourceType, Permissions...)
     */
    protected <T extends BaseModel> List<T> getElementsOwnedBy(Subject subject, String principal, ResourceType resourceType) throws MetaDataException {
        // get elements the principal has any permission on
        List<T> elements = getElementsHavingPermissions(subject, principal, resourceType, Permissions.ANY);
        // check ownership
        Subject principalAsSubject = getSimulatedSubject(principal);
        // Ownership is checked with the principal's simulated subject, while the load used the
        // caller's subject; elements that are not owned are removed in place.
        for (ListIterator<T> it = elements.listIterator(); it.hasNext();) {
            if (!metaDataService.isOwnedBy(principalAsSubject, resourceType, it.next())) {
                it.remove();
            }
        }
        return elements;
    }

    /**
     * Returns the IDs of all elements contained by given collection.
     *
     * @return a (possibly empty) list of IDs.
     */
    protected <T extends BaseModel> List<String> getIds(Collection<T> elements) {
        // IDs keep the collection's iteration order, and a null id is added as null.
        List<String> ids = new ArrayList<>(elements.size());
        for (T element : elements) {
            ids.add(element.getId());
        }
        return ids;
    }

    /**
     * Gets a simulated subject for the specified user principal
     *
     * @param principal the user name
     * @return a simulated subject
     */
    protected SimulatedSubject getSimulatedSubject(String principal) {
        // A null principal is rejected before a JobSubject is built.
        if (principal == null) {
            throw new IllegalArgumentException();
        }
        return new JobSubject(principal);
    }

    /**
     * Get the default dashboard for the given user.
     *
     * @throws MetaDataException
     */
    protected Dashboard getDefaultDashboard(Subject subject, String principal) throws MetaDataException {
        // Returns null when the principal owns no dashboard; otherwise the list is sorted in place
        // by createdDate with BaseModelComparator and its first entry is returned.
        List<Dashboard> dashboards = getElementsOwnedBy(subject, principal, ResourceType.DASHBOARD);
        if (!dashboards.isEmpty()) {
            // pick the first one
            Collections.sort(dashboards, new BaseModelComparator(BaseModelComparator.FIELD.createdDate));
            return dashboards.get(0);
        }
        return null;
    }

    /**
     * Create an element of type {@code type}. In addition grant {@code principal} a permission with value {@code permissionValue}.
     *
     * @throws UnauthorizedException
     * @throws MetaDataException
     */
    protected <T extends BaseModel> T create(JobProgressMonitor.Task task, Subject subject, String author, String principal, ResourceType type, T element,
            int permissionValue)
            throws UnauthorizedException, MetaDataException
    {
        element.setAuthor(author);
        element.setCreatedDate(null); // server will set created date
        element.setModifiedDate(null); // server will set modified date
        T newElement = metaDataService.create(subject, type, element);
        // These worked calls pass no amount, so the task receives INDEFINITE and only the message
        // is reported.
        task.worked("Created " + newElement);

        // add permission
        Permission permission = new Permission();
        permission.setAuthor(author);
        permission.setPrincipal(principal);
        permission.setResourceType(type);
        permission.setResourceId(newElement.getId());
        permission.setValue(permissionValue);
        // The permission grants the principal permissionValue on the new element's id, which
        // exists only after the first create returns; the author, not the principal, is recorded
        // as its author.
        permission = metaDataService.create(subject, ResourceType.PERMISSION, permission);
        task.worked("Created " + permission);
        return newElement;
    }

    protected String toString(BaseModel element) {
        // Linkages get a fixed format listing id, name, modified date, author and both card ids;
        // every other model uses its own toString.
        if (element instanceof PageSpecificLinkage) {
            PageSpecificLinkage pageSpecificLinkage = (PageSpecificLinkage) element;
            StringBuilder sb = new StringBuilder();
            sb.append("Linkage[id=");
            sb.append(pageSpecificLinkage.getId());
            sb.append(", name=");
            sb.append(pageSpecificLinkage.getName());
            sb.append(", modifiedDate=");
            sb.append(pageSpecificLinkage.getModifiedDate());
            sb.append(", author=");
            sb.append(pageSpecificLinkage.getAuthor());
            sb.append(", sourceCardId=");
            sb.append(pageSpecificLinkage.getSourceCardId());
            sb.append(", targetCardId=");
            sb.append(pageSpecificLinkage.getTargetCardId());
            sb.append("]");
            return sb.toString();
        }
        return element.toString();
    }

    protected <T extends BaseModel> T duplicate(T model) throws ModelCloningException {
        T clone = ModelCloner.clone(model);
        // Clearing the id and dates lets the copy be passed to create as a new element, with the
        // dates left to the server.
        clone.setId(null);
        clone.setCreatedDate(null);
        clone.setModifiedDate(null);
        return clone;
    }

    protected String getName(BaseModel element) {
        if (element instanceof BaseNamedModel) {
            return ((BaseNamedModel) element).getName();
        }
        // Unnamed models yield an empty string rather than null.
        return "";
    }

    protected <T extends Job> T createJob(Class<T> clazz, Subject subject) throws JobException {
        try {
            // Class.newInstance calls the accessible no-argument constructor; a job class without
            // one ends in the JobException below.
            T job = clazz.newInstance();

            job.setLogger(logger);
            job.setMetaDataService(metaDataService);
            job.setPersistentStoreFactory(persistentStoreFactory);
            // Passing the same monitor means tasks begun by the sub-job are pushed onto this job's
            // task stack.
            job.setProgressMonitor(progressMonitor);
            job.setRemoteHost(getRemoteHost());
            job.setSubject(subject);

            return job;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new JobException(e);
        }
    }
}
