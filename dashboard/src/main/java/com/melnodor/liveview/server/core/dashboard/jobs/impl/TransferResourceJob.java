package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.LVWebRuntimeAttributeHelper;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * This job transfers ownership of a set of resources and all of its children
 * to a new principal
 * <p>
 * There is no rollback protection. If permissions are granted in the database but a failure occurs while
 * updating resources then ownership has still been changed for the resources that were successfully transfered.   
 *
 */
@JobInfo( name = "transfer_resources", displayName="lvweb-transfer-resources", 
    description = "Transfer ownership of a set of resources to a new owner")
public class TransferResourceJob extends BaseLVWebPermissionsJob {


    private String sourceResourceFilter;

    /**
     * @param resourceFilter the resources to grant principal ownership permissions to
     */
    @JobParameterInfo( name = "resource", description = "The filter to find the resource to transfer", required = true )
    public void setSourceResourceFilter( String resourceFilter ) {
        this.sourceResourceFilter = resourceFilter;
    }

    @Override
    protected JobOutput run( Subject subject ) throws IllegalArgumentException, UnauthorizedException, JobException {
        final JobProgressMonitor.Task task = progressMonitor.beginTask( "transferring" );
        task.worked( String.format( "Transferring ownership resource(s) matching %s", sourceResourceFilter ) );
        try {
            // Permissions are read once before any change. Lookups below therefore see the state
            // at job start, not grants created during this run.
            final BulkPermissions existingPermissions = getExistingPermissions( subject, principal );
            final ResourceFilter filter = new ResourceFilter( subject, metaDataService );
            // The whole personalization check runs before any write, so a personalized resource
            // aborts the job with nothing transferred. Its JobException is caught below and
            // wrapped again under the generic message.
            if(checkIfPersonalized(subject, principal, filter.getResources( sourceResourceFilter )) ) {
                throw new JobException( String.format( "%s has personalizations on resources matching %s, reset user before transferring ownership",
                                                          principal, sourceResourceFilter ) );
            }
            // The filter is evaluated again because the check consumed its own iterator.
            final int count = transferOwnership( subject, principal, existingPermissions, filter.getResources( sourceResourceFilter ) );
            task.done( String.format( "Transferred ownership of %d resource(s) to %s", count, principal ) );
        }
        catch ( IllegalArgumentException e ) {
            throw e;
        }
        catch ( Exception e ) {
            throw new JobException( "could not transfer resource(s)", e );
        }
        return null;
    }

    /*
     * Recursive method to determine if a user is personalized.
     * Performs a depth first search and returns true at the first
     * indication that personalization has occured.
     */
	private boolean checkIfPersonalized( final Subject subject, final String principal, ResourceFilter.ResourceIterator resourceIterator ) throws Exception {

		// Items are loaded as the simulated principal, so personalizationId reflects the
		// principal's view. A null item counts as not personalized.
		while ( resourceIterator.hasNext() ) {
			Resource resource = resourceIterator.next();
			BaseModel item = metaDataService.loadById( getSimulatedSubject( principal ), resource.getType(), resource.getId() );
			if( item != null && LVWebRuntimeAttributeHelper.get( item, 
			LVWebRuntimeAttributeHelper.ATTR_PERSONALIZATION_ID) != null ) {
				return true;
			}

			// Recursively get the children resources and ensure that personalization doesn't exist
			while ( resourceIterator.hasChildren() ) {
				ResourceFilter.ResourceIterator childIterator = resourceIterator.nextChild();
				if(checkIfPersonalized( subject, principal, childIterator )) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the number of resources transferred, counting children at every depth.
	 */
	private int transferOwnership( final Subject subject, final String principal, final BulkPermissions existingPermissions, ResourceFilter.ResourceIterator resourceIterator ) throws Exception {
        int count = 0;
        while ( resourceIterator.hasNext() ) {
            Resource resource = resourceIterator.next();
            BaseModel item = metaDataService.loadById( subject, resource.getType(), resource.getId() );
            Permission existingPermission = existingPermissions.find( resource.getType(), resource.getId() );
            
            //If permission doesn't already exist create a new one, else grant full access if not already allowed
            if ( existingPermission == null ) {
                // The new permission is authored by the job's subject and grants the new owner
                // ANY.
                Permission permission = new Permission();
                permission.setAuthor( IdentityFactory.getIdentity( subject ).getId() );
                permission.setPrincipal( principal );
                permission.setResourceType( resource.getType() );
                permission.setResourceId( resource.getId() );
                // allow(0) starts from an empty value, so the stored value is ANY alone.
                permission.setValue( Permissions.ANY.allow( 0 ) );
                metaDataService.create( subject, ResourceType.PERMISSION, permission );
            }
            else if ( !Permissions.ANY.isAllowed( existingPermission.getValue() ) ){                 
                existingPermission.setValue( Permissions.ANY.allow( 0 ) );
                metaDataService.save( subject, ResourceType.PERMISSION, existingPermission );
            }
           
            // Ownership moves only after the permission write. If the save fails, the grant stays
            // without the author change, and nothing is rolled back.
            item.setAuthor( principal );
            metaDataService.save( subject, resource.getType(), item );
            count++;
            
            // Recursively transfer ownership of the children resources
            while ( resourceIterator.hasChildren() ) {
                // Children are transferred after their parent, and their counts are added to it.
                count += transferOwnership( subject, principal, existingPermissions, resourceIterator.nextChild() );
            }
        }
        return count;
    }
}
