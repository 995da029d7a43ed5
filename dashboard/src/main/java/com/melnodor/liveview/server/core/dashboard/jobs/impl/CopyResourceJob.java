/*
 * Copies every resource matched by a filter string, recursing into each match's children. run
 * keeps calling copyResource until the iterator is exhausted. A replacements map shared by the
 * whole run maps each original resource to its copy's id, so a resource reached more than once is
 * copied only once. Once a copy's children are copied, a page or dashboard copy is re-saved with
 * its children's ids, and copied linkages are pointed at the copied page and cards.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "copy_resources"
        , description = "Copies a set of resources"
        , displayName = "lvweb-copy-resources")
public class CopyResourceJob extends BaseLVWebJob {

    /**
     * Filter expression handed to ResourceFilter.getResources.
     */
    private String sourceResourceFilter;
    
    @JobParameterInfo(name="resource", description="The filter to find the resource to copy", required=true)
    public void setSourceResourceFilter(String sourceResourceFilter) {
        this.sourceResourceFilter = sourceResourceFilter;
    }
    
    @Override
    protected JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException {

        JobProgressMonitor.Task task = progressMonitor.beginTask("copying");
        task.worked(String.format("Copying resource(s) matching %s", sourceResourceFilter));
        
        try {
            final ResourceFilter filter = new ResourceFilter(subject, metaDataService);
            // Shared by every recursive copyResource call. It is the only record of which
            // resources have already been copied.
            HashMap<Resource, String> replacements = new HashMap<Resource, String>();
            final ResourceFilter.ResourceIterator resources = filter.getResources(sourceResourceFilter);
            // Each call copies one top-level match, together with its children, and returns null
            // once the iterator is empty.
            while (copyResource(subject, resources, replacements) != null) {
                // one match of the filter, with its children, per call
            }
            return null;
        } catch(IllegalArgumentException e) {
            throw e;
        } catch(Exception e) {
            throw new JobException("could not copy resource(s)", e);
        }
    }
    
    /**
     * Returns a Resource that names the copy, or null when the iterator has nothing left.
     */
    private Resource copyResource(Subject subject, ResourceFilter.ResourceIterator resourceIterator, Map<Resource, String> replacements) throws Exception {
        if(!resourceIterator.hasNext()) {
            return null;
        }
        BaseModel copy = null;
        Resource resource = resourceIterator.next();
        // A resource already copied earlier in this run is not copied again. Its existing copy is
        // loaded and returned, so a parent still links to it.
        if(replacements.containsKey(resource)) {
            copy = metaDataService.loadById(subject, resource.getType(), replacements.get(resource));
        } else {
            BaseModel source = metaDataService.loadById(subject, resource.getType(), resource.getId());
            JobProgressMonitor.Task task = progressMonitor.beginChildTask("single copy");
            // The copy is created under a simulated subject for the source's author rather than
            // the caller.
            copy = metaDataService.create(getSimulatedSubject(source.getAuthor()), resource.getType(), duplicate(source));
            task.done(String.format("Copied %s as %s", toString(source), toString(copy)));
            // Recorded before the children are visited, so later lookups find this copy.
            replacements.put(resource, copy.getId());

            //now dealing with children
            List<Resource> children = new LinkedList<>();
            // Each child is copied through the same recursion. The returned Resources carry the
            // copies' ids, in the iterator's child order.
            while(resourceIterator.hasChildren()) {
                children.add(copyResource(subject, resourceIterator.nextChild(), replacements));
            }

            // Copies without children keep whatever child ids duplicate() left in them.
            if(!children.isEmpty()) {
                //update resource
                updateResource(subject, resource.getType(), copy, children);
                for(Resource child : children) {
                    updateChildResource(subject, copy, child, replacements);
                }
            }
        }
        return new Resource(resource.getType(), copy.getId());
    }
    
    private void updateResource(Subject subject, ResourceType rType, BaseModel resource, List<Resource> children) throws Exception {
        // A page keeps only card children: children [card A', linkage L'] give cardIds [A']. A
        // dashboard takes every child id as a page id. Other types are left unsaved here.
        switch(rType) {
        case PAGE:
            ((Page)resource).setCardIds(getIds(children, ResourceType.CARD));
            metaDataService.save(subject, rType, resource);
            break;
        case DASHBOARD:
            ((Dashboard)resource).setPageIds(getIds(children));
            metaDataService.save(subject, rType, resource);
            break;
        default:
        }
    }
    
    /**
     * Keeps every id, in list order.
     */
    private List<String> getIds(List<Resource> resources) {
        final List<String> ids = new ArrayList<>(resources.size());
        for(Resource resource : resources) {
            ids.add(resource.getId());
        }
        return ids;
    }
    
    /**
     * Keeps only ids whose type equals rType, preserving order.
     */
    private List<String> getIds(List<Resource> resources, ResourceType rType) {
        final List<String> ids = new ArrayList<>(resources.size());
        for(Resource resource : resources) {
            if(rType.compareTo(resource.getType()) == 0) {
                ids.add(resource.getId());
            }
        }
        return ids;
    }
    
    
    /**
     * Only linkage children are changed. A linkage is moved onto the parent copy, and its source
     * and target cards are remapped through replacements when those cards were copied in this run.
     */
    private void updateChildResource(Subject subject, BaseModel parent, Resource childResource, Map<Resource, String> replacements) throws Exception {
        if(childResource.getType().compareTo(ResourceType.LINKAGE) == 0) {
            final PageSpecificLinkage linkage = (PageSpecificLinkage) metaDataService.loadById(subject, childResource.getType(), childResource.getId());
            linkage.setPageId(parent.getId());
            String replacementId;
            // Looked up by a Resource built from type CARD and the card id, matching how
            // copyResource records copied cards.
            replacementId = replacements.get(new Resource(ResourceType.CARD, linkage.getSourceCardId()));
            if(replacementId != null) {
                linkage.setSourceCardId(replacementId);
            }
            replacementId = replacements.get(new Resource(ResourceType.CARD, linkage.getTargetCardId()));
            if(replacementId != null) {
                linkage.setTargetCardId(replacementId);
            }
            metaDataService.save(subject, ResourceType.LINKAGE, linkage);
        } 
    }
}
