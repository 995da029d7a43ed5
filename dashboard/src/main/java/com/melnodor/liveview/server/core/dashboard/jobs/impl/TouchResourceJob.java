/*
 * Stamps one shared current time as modifiedDate on every resource matched by a filter string, and
 * on its children. run takes the time once and builds a ResourceFilter for the calling subject. It
 * then hands the matches to touchResources, which loads, stamps and saves each resource as the
 * caller before recursing into child iterators. Each item is saved as soon as it is stamped, so
 * items saved before a failure keep their new date.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * This job updates the modified date on a set of resources and their children.
 */
@JobInfo( name = "touch_resources", displayName="lvweb-touch-resources", 
    description = "Updates the modifiedDate of a set of resources")
public class TouchResourceJob extends BaseLVWebJob {


    /**
     * Filter expression resolved by ResourceFilter.getResources; it is required.
     */
    private String sourceResourceFilter;

    /**
     * @param resourceFilter the resources to look for and update
     */
    @JobParameterInfo( name = "resource", description = "The filter to find the resource to touch", required = true )
    public void setSourceResourceFilter( String resourceFilter ) {
        this.sourceResourceFilter = resourceFilter;
    }

    @Override
    protected JobOutput run( Subject subject ) throws IllegalArgumentException, UnauthorizedException, JobException {
        final JobProgressMonitor.Task task = progressMonitor.beginTask( "touching" );
        // Taken once, so parents and children all receive the identical value.
        final long modifiedDate = System.currentTimeMillis();
        // The default-pattern date string is used only for the progress message.
        task.worked( String.format( "Updating modifiedDate on resource(s) matching %s to %s",
                          sourceResourceFilter, new SimpleDateFormat().format( new Date( modifiedDate ) ) ) );
        try  {
			        final ResourceFilter filter = new ResourceFilter( subject, metaDataService );
			        touchResources( subject, modifiedDate, filter.getResources( sourceResourceFilter ) );
        }
        catch ( IllegalArgumentException e ) {
				    throw e;
        }
        catch ( Exception e ) {
				    // Any other failure, from the filter or a load or save, is wrapped with a
				    // generic message.
				    throw new JobException( "could not touch resource(s)", e );
        }
        // The job produces no downloadable output.
        return null;
    }


    /**
     * Depth-first: each resource is saved before any of its children are visited.
     */
    private void touchResources( final Subject subject, final long modifiedDate, ResourceFilter.ResourceIterator resourceIterator ) throws Exception {

        while ( resourceIterator.hasNext() ) {
            Resource resource = resourceIterator.next();
            BaseModel item = metaDataService.loadById( subject, resource.getType(), resource.getId() );
            // One child progress task per resource, completed once its save succeeds.
            JobProgressMonitor.Task task = progressMonitor.beginChildTask( "single touch" );
            
            item.setModifiedDate( modifiedDate );
            metaDataService.save( subject, resource.getType(), item );
            task.done( String.format( "Touched %s", toString( item )  ) );
            
            // Recursively get the children resources and update their modifiedDate
            while ( resourceIterator.hasChildren() ) {
                // Each child iterator is drained completely before the next sibling at this level
                // is read.
                touchResources( subject, modifiedDate, resourceIterator.nextChild() );
            }
        }

    }




}
