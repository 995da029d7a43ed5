/*
 * Removes permission bits from one principal's existing permissions on resources chosen by
 * comma-separated filters. run loads the principal's permissions into a BulkPermissions and turns
 * the permissions string into one bit mask. For each filter it either queues the type-wide
 * permission of a create-only filter for deletion or lets processRevoke clear the bits on matched
 * resources and their children. Permissions left with no bits are then deleted, partly cleared
 * ones are saved, and dashboards are optionally re-synced.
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
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "revoke_permissions",
          displayName = "lvweb-revoke",
          description = "Revoke from user the specified permissions for selected resources")
public class RevokePermissionsJob extends BaseLVWebPermissionsJob {
   private String[] resourceFilters;
   private String   permissions;
   /**
    * When true, run ends with syncDashboards for the principal; the default false skips it.
    */
   private boolean  updateDashboards;

   @JobParameterInfo(name = "resource",
               description = "The resources on which the permissions with be granted or revoked",
               required = true)
   public void setResourceFilter(String resourceFilter) {
      // Split on commas with no trimming, so each piece is lowercased and compared exactly as
      // given against CREATE_ONLY_RESOURCES_FILTERS.
      resourceFilters = resourceFilter.split(",");
      int createResourceFilterCnt = 0;
      for (String filter : resourceFilters) {
         if (CREATE_ONLY_RESOURCES_FILTERS.containsKey(filter.toLowerCase())) {
            createResourceFilterCnt++;
         }
      }

      // Filters must be all create-only or none: for "a,b" where only a is create-only the count
      // is 1 of 2, and the setter throws.
      if (createResourceFilterCnt > 0 && createResourceFilterCnt != resourceFilters.length) {
         throw new IllegalArgumentException("create only resources cannot be combined with regular resources");
      }
   }

   @JobParameterInfo(name = "permissions",
               description = "The permissions to grant for specified resources",
               required = true)
   public void setPermissions(String permissions) {
      this.permissions = permissions;
   }

   @JobParameterInfo(name = "updateDashboards",
               description = "update the dashboard with latest list of accessible pages")
   public void setUpdateDashboards(boolean updateDashboards) {
      this.updateDashboards = updateDashboards;
   }

   @Override
   protected JobOutput run(Subject subject)
         throws IllegalArgumentException, UnauthorizedException, JobException {
      JobProgressMonitor.Task task = progressMonitor.beginTask("revoke");
      try {
         BulkPermissions bulkPermissions = getExistingPermissions(subject, principal);
         int value = Permissions.generateValue(permissions);
         ResourceFilter filter = new ResourceFilter(subject, metaDataService);
         Set<Permission> modifiedPermissions = new HashSet<>();
         List<Permission> permissionsToDelete = new LinkedList<>();
         for (String resourceFilter : resourceFilters) {
            ResourceType rType = CREATE_ONLY_RESOURCES_FILTERS.get(resourceFilter.toLowerCase());
            if (rType != null) {
               // For a create-only filter the mask must equal Permissions.CREATE.allow(0). Any
               // other permissions string rejects the whole job before any delete or save is
               // issued.
               if (Permissions.CREATE.allow(0) != value) {
                  throw new IllegalArgumentException(String.format("Invalid permissions[%s] specified for [%s]", permissions, resourceFilter));
               }
 
               // Only the permission stored under the wildcard resource id for that type is
               // revoked; if the principal has none, this filter adds nothing.
               Permission permission = bulkPermissions.find(rType, Permission.ANY_RESOURCE_ID);
               if (permission != null) {
                  permissionsToDelete.add(permission);
               }
            } else {
               permissionsToDelete.addAll(processRevoke(subject, filter.getResources(resourceFilter), value, bulkPermissions, modifiedPermissions));
            }
         }

         // Deletes and saves happen only after every filter was processed, so an exception in the
         // loop stops the job before either is issued.
         int deleted = deletePermissions(subject, permissionsToDelete);
         int updated = savePermissions(subject, modifiedPermissions);
         task.worked(String.format("Updated %d and deleted %d permissions for %s", updated, deleted, principal));

         if (updateDashboards)
            syncDashboards(subject, principal, null);
         task.done(null);
      } catch (IllegalArgumentException e) {
         throw e;
      } catch (Exception e) {
         throw new JobException(String.format("could not process revokes for %s", principal), e);
      }
      return null;
   }

   /**
    * Walks one iterator level, clearing value's bits from the principal's permissions on each
    * resource and recursing into child iterators. Partially cleared permissions go into the shared
    * modifiedPermissions set, and emptied ones are returned for deletion.
    */
   private List<Permission> processRevoke(Subject subject, ResourceFilter.ResourceIterator resourceIterator, Integer value, BulkPermissions bulkPermissions, Set<Permission> modifiedPermissions)
         throws Exception {
      List<Permission> permissionsToDelete = new LinkedList<>();
      while (resourceIterator.hasNext()) {
         boolean process = true;
         Resource resource = resourceIterator.next();
         ResourceType rType = resource.getType();
         String rId = resource.getId();
         // Wildcard-id resources skip the existence and personalization checks and go straight to
         // bit clearing.
         if (!Permission.ANY_RESOURCE_ID.equals(rId)) {
            BaseModel element = metaDataService.loadById(subject, rType, rId);
            if (element == null) {
               throw new ElementNotFoundException(rType.toTitleCaseString() + " with id as " + rId + " does not exist");
            } else if (element instanceof BaseMetaData && ((BaseMetaData) element).hasValidOgElemId()) {
               if (resourceIterator.isExplicitlyRequested(resource)) {
                  throw new UnsupportedOperationException(String.format("Revoking permissions on personalized %s(s) is not supported", rType.toString().toLowerCase()));
               } else {
                  // Personalized elements that were not explicitly requested are skipped
                  process = false;
               }
            }
         }

         if (process) {
            // Clear the revoked bits; permissions left with no bits are deleted
            ListIterator<Permission> permissionsListIterator = bulkPermissions.get(rType) == null ? Collections.<Permission> emptyListIterator() : bulkPermissions.get(rType).listIterator();
            while (permissionsListIterator.hasNext()) {
               Permission permission = permissionsListIterator.next();
               if (permission.getResourceId().equals(rId)) {
                  // Example: a stored value of 7 with 2 revoked leaves 5, which is saved; a stored
                  // value of 2 with 2 revoked leaves 0, which is deleted.
                  int newValue = permission.getValue() & (~value);
                  if (newValue == 0) {
                     // Removing it from the BulkPermissions list means a later filter or child
                     // matching the same resource no longer finds it, so it is queued for deletion
                     // only once.
                     permissionsListIterator.remove();
                     permissionsToDelete.add(permission);
                  } else {
                     permission.setValue(newValue);
                     modifiedPermissions.add(permission);
                  }
               }
            }

            while (resourceIterator.hasChildren()) {
               permissionsToDelete.addAll(processRevoke(subject, resourceIterator.nextChild(), value, bulkPermissions, modifiedPermissions));
            }
         }
      }
      return permissionsToDelete;
   }
}
