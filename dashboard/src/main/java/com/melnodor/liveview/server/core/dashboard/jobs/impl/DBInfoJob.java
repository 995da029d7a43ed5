/*
 * Reports the stored data version and, unless asked for the version alone, a count of elements for
 * each persistable resource type. run reads the version through StoredVersionUtils from the
 * persistent store factory. It then walks each eligible type with the metadata service's loadAll
 * as the calling subject, counting by iteration. Both results are returned in a SimpleJobOutput
 * under the keys "version" and "contents", and storage, metadata and I/O failures surface as a
 * JobException.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.SimpleJobOutput;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StoredVersionUtils;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
        name = "db_info",
        displayName = "lvweb-db-info",
        description = "Provides general information about the lvweb data"
)
public class DBInfoJob extends
        BaseLVWebJob {

    /**
     * Defaults to false, so without the parameter the job also counts each type's elements; true
     * skips the counting loop and leaves out the "contents" key.
     */
    private boolean versionOnly;

    @JobParameterInfo(
            name = "versionOnly",
            description = "Whether to return only version information",
            required = false
    )
    public void setVersionOnly(
            boolean versionOnly) {
        this.versionOnly = versionOnly;
    }

    @Override
    protected JobOutput run(
            Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException {
        JobProgressMonitor.Task task = progressMonitor.beginTask("db_info");
        Map<String, Object> dbInformation = new HashMap<>();
        try {
            StoredVersion version =
                    StoredVersionUtils.getStoredVersion(this.persistentStoreFactory);
            // With no stored version the "version" key is left out rather than mapped to null.
            if (version !=
                null) {
                dbInformation.put("version",
                                  version.getVersion());
            }
            if (!this.versionOnly) {
                Map<String, Long> existingCounts = new HashMap<>();
                for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
                    // VERSION is excluded here because its value is already reported above, and
                    // legacy types are not counted.
                    if (rType.compareTo(ResourceType.VERSION) != 0 && !rType.isLegacy()) {
                        task.worked("Gathering information about " + rType);
                        try {
                            // The calling subject is passed to loadAll, so the count covers what
                            // the metadata service returns for that subject; try-with-resources
                            // closes the iterator even if iteration throws.
                            try (CloseableIterator<BaseModel> elements = this.metaDataService.loadAll(
                                    subject,
                                    rType)) {
                                // The count comes from walking every element, since the iterator
                                // gives no size; a type with no elements still gets an entry of 0.
                                long count = 0;
                                while (elements.hasNext()) {
                                    count++;
                                    elements.next();
                                }
                                existingCounts.put(rType.toString(),
                                                   count);
                            }
                        }
                        finally {
                            // Placed in finally so the progress log gets a closing message for the
                            // type even when loading or counting throws.
                            task.worked("Gathered information about " + rType);
                        }
                    }
                }
                dbInformation.put("contents",
                                  existingCounts);
            }
        }
        catch (IOException | MetaDataException | StorageException e) {
            // The three checked failure types all reach the caller as a JobException wrapping the
            // cause.
            throw new JobException(e);
        }
        return new SimpleJobOutput("db-info",
                                   dbInformation);
    }
}
