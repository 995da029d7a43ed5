/*
 * Brings a principal's dashboards into line with the set of pages that principal can read. run
 * opens a progress task and delegates to sync. sync gathers the target dashboards: either the
 * requested ids, or every dashboard the principal holds a permission row on. It then computes the
 * readable page ids and does one of two things. If no dashboard was found, it creates one holding
 * all those pages. Otherwise it rewrites the page list of each out-of-sync dashboard the principal
 * owns or may update or personalize. The setters must run before run, because sync reads the
 * principal, dashboardIds and createdDashboardPermissions fields directly.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.LVWebRuntimeAttributeHelper;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * A job used to Synchronize dashboards:
 * <p>
 * <ul>
 * <li>Make sure all dashboards contain all the pages a user has access to</li>
 * </ul>
 */
@JobInfo( name = "sync_dashboards", displayName="lvweb-sync-dashboards",
    description = "Sync all the dashboards to make sure they contain all the accesible pages" )
public class SyncDashboardsJob extends BaseLVWebJob {

    /**
     * Name of the user being synced; it is the search key for permission rows and the identity
     * behind every simulated subject built here.
     */
    private String principal;
    /**
     * Raw comma-separated id string; null or blank means every dashboard the principal has a
     * permission row on.
     */
    private String dashboardIds;
    /**
     * Raw comma-separated permission names, read only when a dashboard has to be created; blank
     * makes the calling subject create it with every permission.
     */
    private String createdDashboardPermissions;

    /**
     * @param user the user whose dashboards need to be synced
     */
    @JobParameterInfo( name = "user", description = "The user whose dashboards need to be synced", required = true )
    public void setUser( String user ) {
        this.principal = user;
    }

    /**
     * @param dashboardIds comma separated list of ids of dashboard which need to be synced (optional)
     */
    @JobParameterInfo( name = "dashboards", description = "comma separated list of ids of dashboard which need to be synced", required = false )
    public void setDashboardIds( String dashboardIds ) {
        this.dashboardIds = dashboardIds;
    }

    /**
     * @param createdDashboardPermissions comma separated list of permissions to be granted to user on newly created
     *        dashboards (optional)
     */
    @JobParameterInfo( name = "permissions", description = "comma separated list of permissions to be granted to user on newly created dashboards",
        required = false )
    public void setCreatedDashboardPermissions( String createdDashboardPermissions ) {
        this.createdDashboardPermissions = createdDashboardPermissions;
    }

    @Override
    protected JobOutput run( Subject subject ) throws IllegalArgumentException, UnauthorizedException, JobException {
        // The synced list is used here only for its size in the completion message.
        try {
            JobProgressMonitor.Task mainTask = progressMonitor.beginTask( String.format( "Syncing dashboards of %s", principal ) );
            List<Dashboard> syncedDashboards = sync( mainTask, subject );
            mainTask.done( String.format( "Synced %d dashboard(s) for %s", syncedDashboards.size(), principal ) );
        }
        catch ( IllegalArgumentException e ) {
            // Argument errors, including a NumberFormatException from a bad permissions attribute
            // in sync, pass through as they are; only the storage and I/O failures below are
            // wrapped.
            throw e;
        }
        catch ( MetaDataException | IOException | ElementNotFoundException | StaleElementException e ) {
            throw new JobException( String.format( "could not sync dashboard(s) for %s", principal ), e );
        }
        // No JobOutput is produced; the effects are the saved dashboards and the progress
        // messages.
        return null;
    }

    /**
     * Syncs the principal's dashboards with the pages the principal can read, creating a dashboard
     * if the principal has none.
     */
    public List<Dashboard> sync( JobProgressMonitor.Task task, Subject subject )
                    throws MetaDataException, IOException, ElementNotFoundException, StaleElementException, IllegalArgumentException {
        // Keying by dashboard id means each dashboard is handled once, even when an id is
        // requested twice or appears in several permission rows.
        Map<String, Dashboard> dashboards = getDashboards( subject, principal, parse( dashboardIds ) );
        List<Dashboard> syncedDashboards = new LinkedList<>();
        // The readable page ids are computed once and shared by every dashboard below, so
        // updateDashboard must not modify this list.
        List<Page> accessiblePages = getElementsHavingPermissions( subject, principal, ResourceType.PAGE, Permissions.READ );
        task.worked( String.format( "%s has access to %d page(s)", principal, accessiblePages.size() ) );
        List<String> accessiblePagesIds = getIds( accessiblePages );
        // Empty also covers the case where ids were requested but none of them loaded, so a new
        // dashboard is created then too.
        if ( dashboards.isEmpty() ) {
            syncedDashboards.add( createDashboard( task, subject, principal, createdDashboardPermissions, accessiblePagesIds ) );
            task.worked( String.format( "%s does not have any accessible dashboard(s), created a new dashboard with %d pages",
                principal, accessiblePagesIds.size() ) );
        }
        else {
            for ( Dashboard dashboard : dashboards.values() ) {
                // Dashboards already in sync are skipped and do not appear in the returned list.
                if ( isOutOfSync( dashboard, accessiblePagesIds ) ) {
                    // dashboards will be either owned/updated/personalized
                    int value = Integer
                                    .parseInt( LVWebRuntimeAttributeHelper.get( dashboard, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS ) );
                    // The value is the dashboard's permissions bit value stored as a runtime
                    // attribute; a missing or non-numeric attribute makes parseInt throw
                    // NumberFormatException.
                    List<Permissions> permissions = Permissions.deducePermissions( value );
                    // Saves below go through this subject, so changes are made with the
                    // principal's rights and not the caller's.
                    SimulatedSubject simulatedSubject = getSimulatedSubject( principal );
                    // Checks run in order (ownership, then UPDATE, then PERSONALIZE), and the
                    // first match decides the action.
                    if ( metaDataService.isOwnedBy( simulatedSubject, ResourceType.DASHBOARD, dashboard ) ) {
                        task.worked( String.format( "%s owns %s, updating it...", principal, toString( dashboard ) ) );
                        syncedDashboards.add( updateDashboard( simulatedSubject, dashboard, accessiblePagesIds ) );
                    }
                    else if ( Permissions.UPDATE.isAllowed( value ) ) {
                        task.worked( String.format( "%s does not own %s but can update it, updating it...", principal,
                            toString( dashboard ) ) );
                        syncedDashboards.add( updateDashboard( simulatedSubject, dashboard, accessiblePagesIds ) );
                    }
                    else if ( Permissions.PERSONALIZE.isAllowed( value ) ) {
                        task.worked( String.format( "%s does not own %s, but can personalize it, personalizing it...", principal,
                            toString( dashboard ) ) );
                        // A dashboard that already carries a personalization id is left unchanged,
                        // and no message is logged for it.
                        String personalizationId = LVWebRuntimeAttributeHelper.get( dashboard,
                            LVWebRuntimeAttributeHelper.ATTR_PERSONALIZATION_ID );
                        if ( personalizationId == null ) {
                            // The deduced permissions are granted on this one dashboard only for
                            // the save; the finally block removes them even if the save throws, so
                            // the grant cannot carry over to later dashboards.
                            simulatedSubject.registerPermission( ResourceType.DASHBOARD, dashboard.getId(),
                                permissions.toArray( new Permissions[permissions.size()] ) );
                            try {
                                syncedDashboards.add( updateDashboard( simulatedSubject, dashboard, accessiblePagesIds ) );
                            }
                            finally {
                                simulatedSubject.deregisterPermission( ResourceType.DASHBOARD, dashboard.getId() );
                            }
                        }
                    }
                    else {
                        // Nothing is saved for this dashboard, and it is left out of the result.
                        task.worked( String.format( "%s cannot update/personalize %s", principal, toString( dashboard ) ) );
                    }
                }
            }
        }
        // Holds the created dashboard, or each dashboard that was saved; skipped ones are absent.
        return syncedDashboards;
    }

    private String[] parse( String dashboardIds ) throws IllegalArgumentException {
        // Null or whitespace-only input yields null, which getDashboards treats as "no id filter".
        if ( dashboardIds == null || dashboardIds.trim().length() == 0 ) {
            return null;
        }

        // Pieces are not trimmed; "a,b" gives [a, b], "a, b" gives [a, " b"], and "a," gives [a]
        // because split drops trailing empty strings.
        return dashboardIds.split( "," );
    }

    private Map<String, Dashboard> getDashboards( Subject subject, String principal, String dashboardIds[] )
                    throws UnauthorizedException, MetaDataException, IOException {
        Map<String, Dashboard> dashboards = new HashMap<>();
        SimulatedSubject simulatedSubject = getSimulatedSubject( principal );
        if ( dashboardIds != null ) {
            // grant CREATE permission on any dashboard, then the principal's own dashboard permissions
            simulatedSubject.registerPermission( ResourceType.DASHBOARD, Permission.ANY_RESOURCE_ID, Permissions.CREATE );
            // The principal's permission rows on dashboards are read with the caller's subject.
            // Each row's bit value is then registered on the simulated subject for that dashboard
            // id, so the loads below see the principal's grants. Rows with ANY_RESOURCE_ID are
            // registered here too.
            SearchQuery query = new SearchQuery();
            query.addCondition( "resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.DASHBOARD );
            query.addCondition( "principal", SearchCondition.OPERATOR.EQUAL_TO, principal );
            try ( CloseableIterator<Permission> dashboardPermissions = metaDataService.load( subject, ResourceType.PERMISSION, query ) ) {
                while ( dashboardPermissions.hasNext() ) {
                    Permission dashboardPermission = dashboardPermissions.next();
                    List<Permissions> deducedPermissions = Permissions.deducePermissions( dashboardPermission.getValue() );
                    simulatedSubject.registerPermission( ResourceType.DASHBOARD, dashboardPermission.getResourceId(),
                        deducedPermissions.toArray( new Permissions[deducedPermissions.size()] ) );
                }
            }
            // Each requested id is loaded as the simulated subject; ids that load as null are
            // dropped, and the map key is the id exactly as given.
            for ( String id : dashboardIds ) {
                Dashboard dashboard = metaDataService.loadById( simulatedSubject, ResourceType.DASHBOARD, id );
                if ( dashboard != null ) {
                    dashboards.put( id, dashboard );
                }
            }
        }
        else {
            // Without ids, every permission row of the principal on a dashboard names a dashboard
            // to load.
            SearchQuery query = new SearchQuery();
            query.addCondition( "resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.DASHBOARD );
            query.addCondition( "principal", SearchCondition.OPERATOR.EQUAL_TO, principal );
            try ( CloseableIterator<Permission> searchedPermissions = metaDataService.load( subject, ResourceType.PERMISSION, query ) ) {
                while ( searchedPermissions.hasNext() ) {
                    Permission searchedPermission = searchedPermissions.next();
                    // The wildcard row names no single dashboard, so it is not loaded.
                    if ( !searchedPermission.getResourceId().equals( Permission.ANY_RESOURCE_ID ) ) {
                        Dashboard dashboard = metaDataService.loadById( simulatedSubject, ResourceType.DASHBOARD,
                            searchedPermission.getResourceId() );
                        if ( dashboard != null ) {
                            dashboards.put( searchedPermission.getResourceId(), dashboard );
                        }
                    }
                }
            }
        }
        return dashboards;
    }

    private boolean isOutOfSync( Dashboard dashboard, List<String> accessiblePagesIds ) {
        // The stored ids are copied, and a null list is treated as empty.
        List<String> pageIdsInDb = new ArrayList<>( dashboard.getPageIds() == null ? Collections.emptyList() : dashboard.getPageIds() );
        // Order is ignored. For example, [p1,p2] against [p2,p1] is in sync, but [p1,p1] against
        // [p1,p2] is out of sync because p2 is missing from the first. Lists of different sizes,
        // like [p1] against [p1,p2], are always out of sync.
        if ( accessiblePagesIds.size() == pageIdsInDb.size() ) {
            return !accessiblePagesIds.containsAll( pageIdsInDb ) || !pageIdsInDb.containsAll( accessiblePagesIds );
        }
        return true;
    }

    private Dashboard createDashboard( JobProgressMonitor.Task task, Subject subject, String principal, String createdDashboardPermissions,
        List<String> accessiblePageIds )
                        throws IllegalArgumentException, UnauthorizedException, MetaDataException {
        // This flag decides author, value and subject together. Given "read,update", the author is
        // the principal and the value comes from generateValue, with the create done as a
        // simulated principal. Given blank, the author is the caller, the value is ANY set on
        // zero, and the create is done as the caller.
        boolean permissionsProvided = createdDashboardPermissions != null && createdDashboardPermissions.trim().length() != 0;
        String authorId = permissionsProvided ? principal : subject.getPrincipal().toString();
        int permissionsValue = permissionsProvided ? Permissions.generateValue( createdDashboardPermissions ) : Permissions.ANY.allow( 0 );
        Subject subjectToUse = permissionsProvided ? getSimulatedSubject( principal ) : subject;
        Dashboard dashboard = new Dashboard();
        dashboard.setAuthor( authorId );
        dashboard.setPageIds( accessiblePageIds );
        if ( !accessiblePageIds.isEmpty() ) {
            // The first readable page becomes the default; with no pages, no default is set.
            dashboard.setDefaultPageId( accessiblePageIds.get( 0 ) );
        }
        return create( task, subjectToUse, principal, principal, ResourceType.DASHBOARD, dashboard, permissionsValue );
    }

    private Dashboard updateDashboard( Subject subject, Dashboard dashboard, List<String> accessiblePageIds ) throws UnauthorizedException, MetaDataException,
                    ElementNotFoundException, StaleElementException {
        // Working copy, so the caller's shared list stays intact across dashboards; it ends up
        // holding only the pages the dashboard lacks.
        List<String> currAccessiblePageIds = new LinkedList<>( accessiblePageIds );
        // The dashboard's own list is edited in place through its iterator.
        List<String> pageIds = dashboard.getPageIds();
        if ( pageIds == null ) {
            pageIds = new LinkedList<>();
        }
        // Kept pages stay in their order, unreadable ones are dropped, and new ones are appended.
        // For example, stored [a,b,c] with readable [c,d,a] drops b, keeps a and c, and leaves [d]
        // in the copy, giving [a,c,d].
        for ( ListIterator<String> pageIdsListIterator = pageIds.listIterator(); pageIdsListIterator.hasNext(); ) {
            String pageId = pageIdsListIterator.next();
            if ( !currAccessiblePageIds.contains( pageId ) ) {
                pageIdsListIterator.remove();
            }
            else {
                currAccessiblePageIds.remove( pageId );
            }
        }
        pageIds.addAll( currAccessiblePageIds );
        // If the old default was dropped (b in the example above), the first remaining page (a)
        // becomes the default, or null when no pages remain.
        if ( !pageIds.contains( dashboard.getDefaultPageId() ) ) {
            dashboard.setDefaultPageId( pageIds.isEmpty() ? null : pageIds.get( 0 ) );
        }
        dashboard.setPageIds( pageIds );
        // Saves as whatever subject sync supplied, which is the simulated principal in every
        // branch.
        return metaDataService.save( subject, ResourceType.DASHBOARD, dashboard );
    }
}
