/*
 * Copies one user's permissions, resources and personalizations to another user. If the
 * destination already holds any permission, it is first removed with DeletePrincipalJob. Each
 * source permission either becomes a cloned resource, when the source owns that resource, or
 * becomes a plain permission record for the destination. Two ElementCache instances hold the
 * originals and their clones, keyed by type and original id. Clones are created in the order
 * cards, pages, then linkages, and each step rewrites references to point at ids created in the
 * step before. Personalizations are then copied with their overrides remapped, and dashboards are
 * synced.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.IndividualPersonalization;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
        name = "copy_principal",
        description = "Copies the permissions and resources created/personalized by the source user to the destination user",
        displayName = "lvweb-copy-principal")
public class CopyPrincipalJob extends BaseLVWebJob {
    /**
     * Principal whose permissions are read. A simulated subject for this user decides which
     * resources count as owned and are cloned rather than shared.
     */
    private String sourceUser;
    /**
     * Author and principal of every permission, copied resource and personalization this job
     * creates. The user is deleted first when it already holds any permission.
     */
    private String destinationUser;

    @JobParameterInfo(
            name = "sourceUser",
            description = "The user to be used as source",
            required = true)
    public void setSourceUser(String sourceUser) {
        this.sourceUser = sourceUser;
    }

    @JobParameterInfo(
            name = "destinationUser",
            description = "The user to be used as destination",
            required = true)
    public void setDestinationUser(String destinationUser) {
        this.destinationUser = destinationUser;
    }

    /**
     * Any failure from metadata, cloning or storage surfaces as a JobException naming both users.
     * Work finished before the failure, such as deleting the destination or creating permissions,
     * is not rolled back here.
     */
    @Override
    protected JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException {

        JobProgressMonitor.Task mainTask =  progressMonitor.beginTask(String.format("Copying %s to %s", sourceUser, destinationUser));

        try {
            //Delete destination user, if he already exists
            if(!getPermissions(subject, destinationUser).isEmpty()) {
                // A destination counts as existing only if some permission names it. A user with
                // no permissions is not deleted.
                JobProgressMonitor.Task deletePrincipalTask = progressMonitor.beginChildTask("Delete User");
                deletePrincipalTask.worked("Deleting " + destinationUser);
                DeletePrincipalJob deletePrincipalJob = createJob(DeletePrincipalJob.class, subject);
                deletePrincipalJob.setPrincipal(destinationUser);
                deletePrincipalJob.delete(subject, deletePrincipalTask);
                deletePrincipalTask.done("Deleted " + destinationUser);
            }

            // Used only for the isOwnedBy check, so ownership is judged as the source user and not
            // as the caller.
            Subject sourceUserSubject = getSimulatedSubject(sourceUser);
            // Originals are keyed by type. Replacements are keyed by type plus the original's id
            // and map to a clone whose id stays null until create() stores it.
            ElementCache originals = new ElementCache();
            ElementCache replacements = new ElementCache();
            // Grouped as type, then resource id, then permission. See getPermissions for how
            // repeated ids are handled.
            Map<ResourceType, Map<String, Permission>> sourcePermissions = getPermissions(subject, sourceUser);
            //Create a copy of all resources specified in permissions and created by source user
            for(Map.Entry<ResourceType, Map<String, Permission>> entry : sourcePermissions.entrySet()) {
                ResourceType sourceType = entry.getKey(); 
                for(Permission sourcePermission : entry.getValue().values()) {
                    // A permission whose value allows ANY on one specific dashboard or
                    // personalization id is dropped entirely: it is neither cloned nor copied.
                    // Wildcard-id permissions still go through.
                    if(
                            (sourceType.compareTo(ResourceType.DASHBOARD) == 0
                             && Permissions.ANY.isAllowed(sourcePermission.getValue()) 
                             && !sourcePermission.getResourceId().equals(Permission.ANY_RESOURCE_ID))
                            ||
                            (sourceType.compareTo(ResourceType.PERSONALIZATIONS) == 0
                             && Permissions.ANY.isAllowed(sourcePermission.getValue()) 
                             && !sourcePermission.getResourceId().equals(Permission.ANY_RESOURCE_ID))) {
                        //Skip ANY permissions on specific dashboards/personalizations
                        continue;
                    }

                    // For type ANY nothing is loaded. The element stays null, so only the else
                    // branch can apply, and only when the id is the wildcard.
                    BaseModel element = sourceType.compareTo(ResourceType.ANY) == 0 //Special handling for resource=*
                            ? null
                            : metaDataService.loadById(subject, sourceType, sourcePermission.getResourceId());
                    if(element != null && metaDataService.isOwnedBy(sourceUserSubject, sourceType, element)) {
                        BaseModel clone = ModelCloner.clone(element);
                        // Clearing the id lets the later create assign a fresh one, so the
                        // original is not overwritten.
                        clone.setId(null);
                        // Stashes the permission value on the original. The private create()
                        // parses it back with Integer.parseInt and grants the clone that same
                        // value.
                        LVWebRuntimeAttributeHelper.add(element, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS, sourcePermission.getValue().toString());
                        originals.addElement(sourceType, element);
                        replacements.addElement(sourceType, element.getId(), clone);
                    } else if(sourcePermission.getResourceId().equals(Permission.ANY_RESOURCE_ID) || element != null) {
                        // Reached for wildcard ids, and for resources that exist but are not owned
                        // by the source; those are shared by a copied permission instead of
                        // cloned. A specific id whose element loads as null gets nothing.
                        Permission destinationPermission = new Permission();
                        destinationPermission.setAuthor(destinationUser);
                        destinationPermission.setPrincipal(destinationUser);
                        destinationPermission.setResourceType(sourceType);
                        destinationPermission.setResourceId(sourcePermission.getResourceId());
                        destinationPermission.setValue(sourcePermission.getValue());
                        destinationPermission = metaDataService.create(subject, ResourceType.PERMISSION, destinationPermission);
                        mainTask.worked("Created " + destinationPermission + "...");
                    }
                }
            }

            //Create cards
            create(subject, destinationUser, ResourceType.CARD, originals.getElementsById(ResourceType.CARD), replacements.getElementsById(ResourceType.CARD));

            //Update cards in pages
            Map<String, BaseModel> cardByOriginalElementId = replacements.getElementsById(ResourceType.CARD);
            // Must run after cards are created so that their new ids exist. Example: a page
            // listing [c1, c2] where only c1 was cloned, as n1, becomes [n1, c2].
            for(BaseModel baseModel : replacements.getElementsById(ResourceType.PAGE).values()) {
                Page page = (Page)baseModel;
                List<String> cardIds = new ArrayList<>(page.getCardIds().size());
                for(String cardId : page.getCardIds()) {
                    if(cardByOriginalElementId.containsKey(cardId)) {
                        cardIds.add(cardByOriginalElementId.get(cardId).getId());
                    } else {
                        cardIds.add(cardId);
                    }
                }
                page.setCardIds(cardIds);
            }
            //Create pages
            create(subject, destinationUser, ResourceType.PAGE, originals.getElementsById(ResourceType.PAGE), replacements.getElementsById(ResourceType.PAGE));

            //Update linkages
            Map<String, BaseModel> pageByOriginalElementId = replacements.getElementsById(ResourceType.PAGE);
            // Linkages are rewritten after pages and cards exist. The page id and both card ids
            // are swapped only when their originals were cloned; otherwise they keep pointing at
            // the source's resources.
            for(BaseModel baseModel : replacements.getElementsById(ResourceType.LINKAGE).values()) {
                final PageSpecificLinkage linkage = (PageSpecificLinkage)baseModel;
                if(pageByOriginalElementId.containsKey(linkage.getPageId())) {
                    linkage.setPageId(pageByOriginalElementId.get(linkage.getPageId()).getId());
                }
                if(cardByOriginalElementId.containsKey(linkage.getTargetCardId())) {
                    linkage.setTargetCardId(cardByOriginalElementId.get(linkage.getTargetCardId()).getId());
                }
                if(cardByOriginalElementId.containsKey(linkage.getSourceCardId())) {
                    linkage.setSourceCardId(cardByOriginalElementId.get(linkage.getSourceCardId()).getId());
                }
            }
            //Create linkages
            create(subject, destinationUser, ResourceType.LINKAGE, originals.getElementsById(ResourceType.LINKAGE), replacements.getElementsById(ResourceType.LINKAGE));

            //Grab personalization objects created/saved by source user
            List<IndividualPersonalization> sourcePersonalizations = getPersonalizations(subject, sourceUser);
            // Personalizations are fetched as those owned by the source. Each becomes a new object
            // for the destination that keeps the same resource type and id.
            for(IndividualPersonalization personalization : sourcePersonalizations) {
                IndividualPersonalization destinationPersonalization = new IndividualPersonalization();
                destinationPersonalization.setAuthor(destinationUser);
                destinationPersonalization.setPrincipal(destinationUser);
                destinationPersonalization.setResourceType(personalization.getResourceType());
                destinationPersonalization.setResourceId(personalization.getResourceId());
                destinationPersonalization.setOverridingId(personalization.getOverridingId());
                if(destinationPersonalization.getOverridingId() != null) {
                    // The override is looked up among this run's clones by resource type and
                    // original id, and the clone's id replaces it.
                    BaseModel destinationOverride = replacements.getElement(destinationPersonalization.getResourceType(), destinationPersonalization.getOverridingId());
                    destinationPersonalization.setOverridingId(destinationOverride.getId());
                    // The personalized resource is loaded here only to build the progress message.
                    mainTask.worked("Setting " + destinationOverride + " as override for " + metaDataService.loadById(subject, destinationPersonalization.getResourceType(), destinationPersonalization.getResourceId()));
                }

                //create destinationPersonalization
                create(mainTask, subject, destinationUser, destinationUser, ResourceType.PERSONALIZATIONS, destinationPersonalization, Permissions.ANY.allow(0));

            }//end of 'for(IndividualPersonalization personalization : sourcePersonalizations)'

            //#Update any LinkedDashboards
            syncDashboards(subject, destinationUser,  null);

            // Only the success path marks the main task done.
            mainTask.done(null);

            // The job produces no output object.
            return null;

        } catch(IllegalArgumentException e) {
            // Rethrown as is, so bad input is not wrapped into a JobException by the catch below.
            throw e;
        } catch(MetaDataException | ModelCloningException | StaleElementException | ElementNotFoundException | IOException e) {
            throw new JobException(String.format("could not copy %s to %s", sourceUser, destinationUser), e);
        }

    }

    /**
     * Creates each clone through the inherited create, with the principal as both author and
     * principal. It writes each created model back into the replacements entry, so later steps
     * read real ids. Nothing happens when either map is empty.
     */
    private void create(Subject subject, String principal, ResourceType type, Map<String, BaseModel> originals, Map<String, BaseModel> replacements) throws UnauthorizedException, MetaDataException {
        if(originals.isEmpty() || replacements.isEmpty()) {
            return; //nothing to create
        }

        JobProgressMonitor.Task task = progressMonitor.beginChildTask("Copying " + type.toString().toLowerCase() + "(s)");
        try {
            for(Map.Entry<String, BaseModel> replacement : replacements.entrySet()) {
                // The original is found under the same key as the replacement: the original
                // element's id.
                BaseModel originalElement = originals.get(replacement.getKey());

                task.worked("Creating a copy of " + originalElement + "...");

                // Reads the value stored at the permission-stashing step, so each clone gets the
                // permission its source user held.
                int permissions = Integer.parseInt(LVWebRuntimeAttributeHelper.get(originalElement, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS));

                BaseModel replacementModel = create(task, subject, principal, principal, type, replacement.getValue(), permissions);
                replacement.setValue(replacementModel);
            }
            task.done(null);
        } catch(Exception e) {
            // The child task is marked errored before the exception propagates to run.
            task.errored(null, null);
            throw e;
        }
    }

    /**
     * Loads every permission whose principal equals the given name and indexes it by type, then by
     * resource id. If two permissions share a type and id, the later one in iteration order wins.
     * The result is an empty map when the principal has none.
     */
    private Map<ResourceType, Map<String, Permission>> getPermissions(Subject subject, String principal) throws MetaDataException {
        SearchQuery searchQuery = new SearchQuery();
        searchQuery.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
        try(
                CloseableIterator<Permission> permissions = metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
            Map<ResourceType, Map<String, Permission>> hashedPermissions = new HashMap<ResourceType, Map<String, Permission>>();
            while(permissions.hasNext()) {
                Permission permission = permissions.next();
                Map<String, Permission> map = hashedPermissions.get(permission.getResourceType());
                if(map == null) {
                    map = new HashMap<String, Permission>();
                    hashedPermissions.put(permission.getResourceType(), map);
                }
                map.put(permission.getResourceId(), permission);
            }
            return hashedPermissions;
        } catch(IOException e) {
            // IOException, including one from closing the iterator, is rethrown as
            // MetaDataException.
            throw new MetaDataException(e);
        }
    }

    private List<IndividualPersonalization> getPersonalizations(Subject subject, String principal) throws MetaDataException {
        return getElementsOwnedBy(subject, principal, ResourceType.PERSONALIZATIONS);
    }
}
