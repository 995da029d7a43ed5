/*
 * Copies the stored records of every persistable, non-legacy resource type into files under a
 * fresh temporary directory, then packs them into one zip that becomes the job's output. run
 * checks the caller's export right first. It then copies each type's records from its live store
 * into a file-backed store under store/<storage name>, and finally zips that store tree. The temp
 * directory and zip path are kept in fields so that cancelled() can remove them after run has
 * returned, while a failure inside run removes them itself.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordFilePersistor;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.util.zip.IOUtils;
import com.melnodor.liveview.util.zip.ZipUtils;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
    name = "export_db",
    displayName = "lvweb-db-export",
    description = "Exports lvweb meta-data",
    produces = "application/octet-stream"
)
public class ExportDBJob
    extends BaseLVWebJob
{

    /**
     * The archive is created directly in the temp root, beside store/, so zipping store/ never
     * takes in the archive being written.
     */
    private static final String EXPORT_FILE_NAME = "lvw-db.zip";
    /**
     * run sets this to null before creating the directory, so the catch block deletes only a
     * directory made by the current run.
     */
    private File rootDirectory;
    private File zipFile;

    @Override
    protected JobOutput run(final Subject subject)
            throws IllegalArgumentException,
                   UnauthorizedException,
                   JobException
    {
        // The export right must cover ResourceType.ANY, and it is checked before any temp file
        // exists, so a refused caller leaves nothing to clean up.
        if (!subject.isPermitted(new LiveViewWebPermission(ResourceType.ANY, Permissions.EXPORT))) {
            throw new UnauthorizedException();
        }
        JobProgressMonitor.Task task = progressMonitor.beginTask("export");
        rootDirectory = null;
        try {
            // create temp dir to hold the output
            rootDirectory = Files.createTempDirectory("lvweb-db-export").toFile();
            File storeRootDir = new File(rootDirectory, "store");
            zipFile = new File(rootDirectory, EXPORT_FILE_NAME);
            // Legacy types are skipped even though they are persistable, so their records are not
            // in the archive.
            for(ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
                if(rType.isLegacy()) {
                    continue;
                }
                // persistent store to export from
                PersistentStore existingPStore = persistentStoreFactory.getPersistentStore(rType);
                // persistor for export
                Class<?> storedClass =
                    (rType.compareTo(ResourceType.PERMISSION) == 0) ? BulkPermissions.class :
                                                                      rType.getClazz();
                // Permission records are written as BulkPermissions rather than as their model
                // class. Each type's files go to a lower-cased storage-name directory under
                // store/, so a storage name "Foo" would land in store/foo.
                File baseDir = new File(storeRootDir, StorageSchemaProvider.getSchema(rType).getStorageName().toLowerCase());
                StorageRecordPersistor persistor =
                    new StorageRecordFilePersistor(storedClass, baseDir, null);

                // try-with-resources closes the source iterator even when a create fails partway
                // through a type.
                try (CloseableIterator<BaseModel> elements = existingPStore.load(null);) {
                    // Comes from the same factory but is bound to the file persistor, so create()
                    // writes into baseDir and not into the live store.
                    PersistentStore exportingPStore = persistentStoreFactory.getPersistentStore(rType, persistor);
                    int count = 0; // logging help
                    while(elements.hasNext()) {
                        BaseModel element = elements.next();
                        exportingPStore.create(element);
                        ++count;
                    }
                    // The export store is stopped once all records of this type are written,
                    // before the progress line reports the count, for example "Exported 3
                    // permission(s)...".
                    exportingPStore.stop();
                    task.worked("Exported " + count + " " + rType.toString().toLowerCase() + "(s)...");
                }
            }

            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // The archive comment records the liveview.project.home system property and the
                // current date and time, both in short format.
                zipOutputStream.setComment(MessageFormat.format("Export of {0} done on {1,date,short} {1,time,short}", Util.getSystemProperty("liveview.project.home"), new Date()));
                ZipUtils.addDirectoryToZipOutputStream(storeRootDir, zipOutputStream, null, null);
            }
            task.done(null);
            // The zip is handed to the output and is not deleted here. Only cancelled() removes
            // the temp files of a finished export.
            return new ZipStreamJobOutput(zipFile);
        }
        catch(IOException | StorageException e) {
            // I/O and storage failures from any step, including zipping, are reported as a single
            // JobException, and the partial export is removed.
            if (rootDirectory != null) {
                IOUtils.deleteFileOrDirectory(rootDirectory);
            }
            throw new JobException("Could not export meta-data", e);
        }
    }

    @Override
    public void cancelled()
    {
        // Removes the archive and then the whole temp root before the base class's cancel handling
        // runs.
        zipFile.delete();
        IOUtils.deleteFileOrDirectory(rootDirectory);
        super.cancelled();
    }
}
