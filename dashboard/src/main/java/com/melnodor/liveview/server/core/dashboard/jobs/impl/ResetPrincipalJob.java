/*
 * Resets one principal's stored dashboard state: it undoes their personalizations, deletes what
 * they created and the permissions they shared with others, then re-syncs dashboards. The boolean
 * setters choose which phases run, and because each one overwrites the other flag, the final mode
 * depends on the order in which parameters are applied. run calls resetPersonalizations, then
 * deleteCreations, deleteSharedPermissions and two syncDashboards calls. Resets and creation
 * deletes act through a SimulatedSubject for the principal, and share deletion acts through the
 * calling subject.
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
import com.melnodor.liveview.server.core.dashboard.models.IndividualPersonalization;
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

@JobInfo(name = "reset_principal",
          displayName = "lvweb-reset",
          description = "Resets a user")
public class ResetPrincipalJob extends BaseLVWebJob {

   private String  principal;
   /**
    * The defaults select personalizations only, so a job given just the user leaves that user's
    * creations in place.
    */
   private boolean resetPersonalizationsOnly = true;
   private boolean resetCreationsOnly        = false;

   @JobParameterInfo(name = "user",
               description = "The user/principal to be reset",
               required = true)
   public void setPrincipal(String principal) {
      this.principal = principal;
   }

   @JobParameterInfo(name = "personalizations",
               description = "deletes all the personalizations only",
               required = false)
   public void setResetPersonalizationsOnly(boolean resetPersonalizationsOnly) {
      // True forces creations off; false leaves creations alone, so personalizations=false on its
      // own gives the both-off state that run rejects.
      this.resetPersonalizationsOnly = resetPersonalizationsOnly;
      if (this.resetPersonalizationsOnly) {
         this.resetCreationsOnly = false;
      }
   }

   @JobParameterInfo(name = "creations",
               description = "deletes all the creations only; personalizations are not touched",
               required = false)
   public void setResetCreationsOnly(boolean resetCreationsOnly) {
      // Mirrors the personalizations setter: true clears that flag, false changes nothing else.
      this.resetCreationsOnly = resetCreationsOnly;
      if (this.resetCreationsOnly) {
         this.resetPersonalizationsOnly = false;
      }
   }

   @JobParameterInfo(name = "all",
               description = "reset all the resources including created",
               required = false)
   public void setResetAll(boolean resetAll) {
      // Sets both flags together: true runs both phases, and false disables both so run throws. A
      // later setter can still narrow it, e.g. all=true then creations=true ends with
      // personalizations off.
      resetPersonalizationsOnly = resetAll;
      resetCreationsOnly = resetAll;
   }

   @Override
   protected JobOutput run(Subject subject)
         throws IllegalArgumentException, UnauthorizedException, JobException {
      // With nothing selected this throws, without a message, before any task starts.
      if (!resetPersonalizationsOnly && !resetCreationsOnly)
         throw new IllegalArgumentException();

      JobProgressMonitor.Task mainTask = progressMonitor.beginTask("Resetting Principal");
      try {
         mainTask.worked("Resetting " + principal);

         // Fetched before anything is reset or deleted, so the list reflects the dashboards as
         // they stood at the start.
         List<Dashboard> updateableDashboards = getElementsHavingPermissions(subject, principal, ResourceType.DASHBOARD, Permissions.UPDATE);
         if (resetPersonalizationsOnly)
            resetPersonalizations(subject, principal);

         if (resetCreationsOnly) {
            List<Resource> deletedResources = deleteCreations(subject, principal);
            deleteSharedPermissions(subject, principal);
            // Whatever the first sync returns is dropped from the starting list, so the second
            // sync, which also gets the deleted resources, only sees dashboards the first call did
            // not return.
            updateableDashboards.removeAll(syncDashboards(subject, principal, null));
            syncDashboards(subject, principal, updateableDashboards, deletedResources);
         }
         mainTask.worked(principal + " resetted...");
         mainTask.done(null);
         // No JobOutput is produced; progress messages are the only result.
         return null;
      } catch (MetaDataException | ElementNotFoundException | StaleElementException | IOException e) {
         // These failures become a JobException naming the principal; IllegalArgumentException and
         // UnauthorizedException pass through unwrapped.
         throw new JobException("Could not reset " + principal, e);
      }
   }

   /**
    * Calls metaDataService.reset as the simulated principal for every personalization the
    * principal owns. Entries with an overriding id are reported as resets and those without as
    * reverted deletes, but both take the same reset call; the loads around it only feed progress
    * messages.
    */
   private void resetPersonalizations(Subject subject, String principal)
         throws MetaDataException, UnauthorizedException, ElementNotFoundException {
      JobProgressMonitor.Task task = progressMonitor.beginChildTask("reset personalizations");
      task.worked(String.format("Resetting %s's personalizations", principal));
      boolean anyPersonalizationReset = false;
      SimulatedSubject simulatedSubject = getSimulatedSubject(principal);
      List<IndividualPersonalization> personalizations = getElementsOwnedBy(subject, principal, ResourceType.PERSONALIZATIONS);
      if (!personalizations.isEmpty()) {
         for (IndividualPersonalization personalization : personalizations) {
            if (personalization.getOverridingId() != null) {
               anyPersonalizationReset = true;
               task.worked(String.format("Resetting %s", metaDataService.loadById(simulatedSubject, personalization.getResourceType(), personalization.getResourceId())));
               metaDataService.reset(simulatedSubject, personalization.getResourceType(), personalization.getResourceId());
               task.worked(String.format("%s has been reset", metaDataService.loadById(simulatedSubject, personalization.getResourceType(), personalization.getResourceId())));
            } else {
               anyPersonalizationReset = true;
               // This before-message loads with the calling subject, while the reset and the
               // after-message use the simulated one.
               task.worked(String.format("Reverting delete of %s", metaDataService.loadById(subject, personalization.getResourceType(), personalization.getResourceId())));
               metaDataService.reset(simulatedSubject, personalization.getResourceType(), personalization.getResourceId());
               task.worked(String.format("Reverted delete of %s", metaDataService.loadById(simulatedSubject, personalization.getResourceType(), personalization.getResourceId())));
            }
         }
      }
      // Both branches set the flag, so it is true exactly when the principal owns at least one
      // personalization.
      if (anyPersonalizationReset)
         task.done(String.format("Reset %s's personalizations", principal));
      else
         task.done(String.format("No personalizations found for %s", principal));
   }

   /**
    * Deletes, as the simulated principal, each element getElementsOwnedBy returns for every
    * persistable type except three. Returns one Resource per deleted element for the dashboard
    * sync in run.
    */
   private List<Resource> deleteCreations(Subject subject, String principal)
         throws MetaDataException, ElementNotFoundException {
      JobProgressMonitor.Task task = progressMonitor.beginChildTask("delete creations");
      task.worked(String.format("Deleting %s's creations", principal));
      List<Resource> deletedElements = new LinkedList<Resource>();
      SimulatedSubject simulatedSubject = getSimulatedSubject(principal);
      for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
         // compareTo on the enum is zero only for the same constant, so exactly personalizations,
         // dashboards and permissions are skipped.
         if (type.compareTo(ResourceType.PERSONALIZATIONS) == 0 || type.compareTo(ResourceType.DASHBOARD) == 0 || type.compareTo(ResourceType.PERMISSION) == 0)
            continue;

         List<? extends BaseModel> ownedElements = getElementsOwnedBy(subject, principal, type);
         for (BaseModel ownedElement : ownedElements) {
            task.worked(String.format("Deleting %s", ownedElement));
            metaDataService.delete(simulatedSubject, type, ownedElement.getId());
            // The recorded type comes from ResourceType.deduce on the element rather than from the
            // loop variable.
            deletedElements.add(new Resource(ResourceType.deduce(ownedElement), ownedElement.getId()));
            task.worked(String.format("Deleted %s", ownedElement));
         }
      }
      if (deletedElements.isEmpty())
         task.done(String.format("%s has no creations", principal));
      else
         task.done(String.format("Deleted %d creations of %s", deletedElements.size(), principal));
      return deletedElements;
   }

   /**
    * Deletes permissions the principal authored for someone else, i.e. the shares they handed out;
    * ones granted to the principal themself are excluded by the NOT_EQUAL_TO condition. Deletes
    * run as the calling subject, and try-with-resources closes the iterator even if one throws.
    */
   private void deleteSharedPermissions(Subject subject, String principal)
         throws IOException, MetaDataException, ElementNotFoundException {
      JobProgressMonitor.Task task = progressMonitor.beginChildTask("delete shares");
      task.worked(String.format("Deleting %s's shares", principal));
      int count = 0;
      SearchQuery searchQuery = new SearchQuery();
      searchQuery.addCondition("author", SearchCondition.OPERATOR.EQUAL_TO, principal);
      searchQuery.addCondition("principal", SearchCondition.OPERATOR.NOT_EQUAL_TO, principal);
      try (CloseableIterator<Permission> permissions = metaDataService.load(subject, ResourceType.PERMISSION, searchQuery)) {
         while (permissions.hasNext()) {
            Permission permission = permissions.next();
            task.worked(String.format("Deleting %s", permission));
            metaDataService.delete(subject, ResourceType.PERMISSION, permission.getId());
            count++;
            task.worked(String.format("Deleted %s", permission));
         }
      }
      task.done(String.format("Deleted %d shares of %s", count, principal));
   }
}
