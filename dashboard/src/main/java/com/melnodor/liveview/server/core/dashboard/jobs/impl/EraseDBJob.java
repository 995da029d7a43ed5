/*
 * Deletes stored data of every persistable type and then the permissions, reporting per type how
 * many entries were deleted or skipped. run opens a progress task, calls eraseDB and returns the
 * counts map; on failure it records the error on the task before wrapping it in JobException.
 * eraseDB first empties each existing store other than version and permission through the metadata
 * service, and removes legacy stores once they have been migrated. It deletes permissions last in
 * a separate pass, optionally keeping privileged grants.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.SimpleJobOutput;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
        name = "erase_db",
        displayName = "lvweb-erase-db",
        description = "Wipes out existing data"
)
public class EraseDBJob extends
        BaseLVWebJob {

    /**
     * Defaults to true, so unless it is turned off, permissions on the ANY resource type with
     * Permission.ANY_RESOURCE_ID survive the erase.
     */
    private boolean preservePrivilegedUsers = true;

    @JobParameterInfo(
            name = "preservePrivilegedUsers",
            description = "Whether to preserve privileged users"
    )
    public void setPreservePrivilegedUsers(
            boolean preservePrivilegedUsers) {
        this.preservePrivilegedUsers = preservePrivilegedUsers;
    }

    @Override
    protected JobOutput run(
            Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException {
        JobProgressMonitor.Task task = progressMonitor.beginTask("db-erase");
        try {
            task.worked("Wiping out existing data...");
            try {
                Map<ResourceType, Counts> perTypeCounts = eraseDB(task,
                                                                  subject);
                task.done("Wiped out existing data...");
                return new SimpleJobOutput("erase-db-results",
                                           perTypeCounts);
            }
            catch (MetaDataException | IOException | StorageException e) {
                // The inner catch reports the failure to the progress task and rethrows it; the
                // outer catch then turns the same exception into a JobException.
                task.errored(e.getMessage(),
                             e);
                throw e;
            }
        }
        catch (MetaDataException | IOException | StorageException e) {
            throw new JobException(e);
        }
    }

    public Map<ResourceType, Counts> eraseDB(
            JobProgressMonitor.Task task,
            Subject subject) throws StorageException, IOException, MetaDataException {
        Map<ResourceType, Counts> perTypeCounts = new HashMap<>();
        for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
            // PERMISSION is handled in its own pass below, after every other type, and VERSION is
            // never erased.
            if (rType.compareTo(ResourceType.VERSION) != 0 && rType.compareTo(ResourceType.PERMISSION) !=
                                                             0) {
                PersistentStore persistentStore = this.persistentStoreFactory.getPersistentStore(rType);
                // A store that does not exist gets no entry in the result map.
                if (persistentStore.exists()) {
                    Counts counts = new Counts();
                    perTypeCounts.put(rType,
                                      counts);
                    try (CloseableIterator<BaseModel> elements = this.metaDataService.loadAll(
                            subject,
                            rType)) {
                        while (elements.hasNext()) {
                            BaseModel element = elements.next();
                            // An element already gone by the time delete runs is ignored but still
                            // counted as deleted.
                            try {
                                this.metaDataService.delete(subject,
                                                            rType,
                                                            element.getId());
                            }
                            catch (ElementNotFoundException ignored) {
                            }
                            counts.incrementDeleted();
                        }
                        if (counts.getDeleted() > 0) {
                            task.worked("Deleted " + counts.getDeleted() + " " + rType.toString().toLowerCase() +
                                        "(s)...");
                        }
                    }
                }
                // Checked whether or not the store exists: a migrated legacy store is removed as a
                // whole after its elements.
                if (rType.isLegacy() && persistentStore.hasBeenMigrated()) {
                    persistentStore.delete();
                }
            }
        }
        try (CloseableIterator<Permission> permissions = this.metaDataService.loadAll(subject,
                                                                                      ResourceType.PERMISSION)) {
            // PERMISSION always gets an entry in the result, even when nothing is deleted.
            Counts counts = new Counts();
            perTypeCounts.put(ResourceType.PERMISSION,
                              counts);
            // All are read first and the caller's own go last: deleting them loses the rights to
            // read and delete the rest.
            List<Permission> all = new ArrayList<>();
            while (permissions.hasNext()) {
                all.add(permissions.next());
            }
            // Boolean keys sort false before true and List.sort is stable, so principals [caller,
            // bob, caller, ann] become [bob, ann, caller, caller], with the load order otherwise
            // kept.
            all.sort(Comparator.comparing((Permission p) -> p.getPrincipal().equals(subject.getPrincipal())));
            for (Permission permission : all) {
                // A matching grant is counted as skipped and kept, whichever principal it belongs
                // to, including the caller.
                if (this.preservePrivilegedUsers &&
                    (permission.getResourceType()
                                    .compareTo(ResourceType.ANY) == 0) &&
                    permission.getResourceId()
                              .equals(Permission.ANY_RESOURCE_ID)) {
                    task.worked(String.format("Skipping %s...",
                                              permission.toString()));
                    counts.incrementSkipped();
                }
                else {
                    try {
                        this.metaDataService.delete(subject,
                                                    ResourceType.PERMISSION,
                                                    permission.getId());
                    }
                    catch (ElementNotFoundException ignored) {
                    }
                    counts.incrementDeleted();
                }
            }
            if (counts.getDeleted() > 0) {
                task.worked("Deleted " + counts.getDeleted() + " " +
                            ResourceType.PERMISSION.toString()
                                                   .toLowerCase() + "(s)...");
            }
        }
        return perTypeCounts;
    }

    /**
     * Per-type tallies returned in the job output: the constructor and increments are
     * package-private, so outside code only reads them through the getters.
     */
    public static final class Counts {
        private Long deleted = 0L;
        private Long skipped = 0L;

        Counts() {
        }

        void incrementDeleted() {
            this.deleted++;
        }

        void incrementDeleted(
                long deleted) {
            this.deleted += deleted;
        }

        void incrementSkipped() {
            this.skipped++;
        }

        void incrementSkipped(
                long skipped) {
            this.skipped += skipped;
        }

        public Long getDeleted() {
            return this.deleted;
        }

        public Long getSkipped() {
            return this.skipped;
        }
    }
}
