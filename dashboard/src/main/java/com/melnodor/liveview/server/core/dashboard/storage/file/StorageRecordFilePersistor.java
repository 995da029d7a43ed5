/*
 * Keeps each storage record as a file named <name>.json in one base directory and turns those
 * files back into records. Serialization uses the inherited read and save. exists and rename work
 * on siblings of the base directory inside its parent directory. When a FolderWatcherService is
 * given, files created, modified or deleted in the base directory are passed on to listeners as
 * added, modified or deleted record events.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.service.FolderWatcherService;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageRecordFilePersistor extends StorageRecordPersistor {
    private static final Logger LOGGER = LoggerFactory.getLogger(StorageRecordFilePersistor.class);

    private File baseDir;
    private FolderWatcherService watcherService;
    /**
     * Stays null when no watcher service is given or registration fails; close() then has nothing
     * to unregister.
     */
    private Long watcherId;

    public StorageRecordFilePersistor(Class<?> storedClass, File baseDir, FolderWatcherService watcherService) {
        super(storedClass);
        this.baseDir = baseDir;
        // Creates any missing parent directories too; the result of mkdirs is not checked.
        if (!this.baseDir.exists()) {
            this.baseDir.mkdirs();
        }

        this.watcherService = watcherService;
        // Without a watcher service, changes made to the files outside this persistor are not
        // reported.
        if (this.watcherService != null) {
            LOGGER.info("Enabling file scanning on {}...", baseDir);

            try {
                watcherId = this.watcherService.registerWatch(baseDir.getAbsolutePath(), false, new FolderWatcherService.FolderChangeListener() {
                    @Override
                    public void modified(long watchID, String path, String name) {
                        // Only .json files are loaded; other names are logged and ignored.
                        if (name.endsWith(".json")) {
                            try {
                                File file = new File(baseDir, name);
                                fireStorageRecordModified(loadRecord(file));
                            } catch (StorageException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        } else {
                            LOGGER.warn(String.format("Rejecting %s since it is not named as the pattern <id>.json", name));
                        }
                    }

                    @Override
                    public void deleted(long watchID, String path, String name) {
                        if (name.endsWith(".json")) {
                            // A deleted file cannot be read, so only its name without the
                            // extension is reported.
                            fireStorageRecordDeleted(getName(new File(baseDir, name)));
                        } else {
                            LOGGER.warn(String.format("Rejecting %s since it is not named as the pattern <id>.json", name));
                        }
                    }

                    @Override
                    public void created(long watchID, String path, String name) {
                        if (name.endsWith(".json")) {
                            try {
                                File file = new File(baseDir, name);
                                fireStorageRecordAdded(loadRecord(file));
                            } catch (StorageException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        } else {
                            LOGGER.warn(String.format("Rejecting %s since it is not named as the pattern <id>.json", name));
                        }
                    }

                }, FolderWatcherService.CHANGE.CREATED, FolderWatcherService.CHANGE.DELETED, FolderWatcherService.CHANGE.MODIFIED);
            } catch (IOException e) {
                // Registration failure is only logged; the persistor works without change events.
                LOGGER.error(String.format("could not register for file changes in %s", baseDir), e);
            }
        }
    }

    @Override
    public boolean exists(String name) throws StorageException {
        // Looks in the parent of the base directory, so name refers to a sibling storage directory
        // and not to a record.
        return new File(baseDir.getParent(), name).exists();
    }

    @Override
    public void rename(String name) throws StorageException {
        try {
            File newBaseDir = new File(baseDir.getParent(), name);
            // ATOMIC_MOVE makes the move fail with an exception rather than fall back to copying
            // when it cannot be done atomically.
            Files.move(baseDir.toPath(), newBaseDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // Set only after a successful move, so a failed rename keeps the old directory in use.
            baseDir = newBaseDir;
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public Iterator<StorageRecord> scan() {
        // Records are read lazily, one at a time as next() is called.
        File[] files = baseDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        final Iterator<File> fileIterator = Arrays.asList(files).iterator();
        return new Iterator<StorageRecord>() {
            @Override
            public boolean hasNext() {
                return fileIterator.hasNext();
            }

            @Override
            public StorageRecord next() {
                // StorageException cannot pass through Iterator.next, so a bad file is wrapped in
                // a RuntimeException that ends the iteration.
                File file = fileIterator.next();
                try {
                    return loadRecord(file);
                } catch (StorageException e) {
                    throw new RuntimeException(String.format("could not load %s", file.getAbsolutePath()), e);
                }
            }
        };
    }

    @Override
    public StorageRecord loadRecord(String name) throws StorageException {
        File file = new File(baseDir, name + ".json");
        // Canonical paths are compared, so a name such as ../other or a/b, which resolves outside
        // the base directory itself, is refused.
        if (!isInBaseDir(file)) {
            throw new StorageException("could not load " + name);
        }
        // A missing record returns null instead of throwing.
        if (!file.exists()) {
            return null;
        }
        return loadRecord(file);
    }

    private StorageRecord loadRecord(File file) throws StorageException {
        try {
            // The record's name is the file name without .json, and its timestamp is the file's
            // last-modified time.
            return new StorageRecord(
                getName(file),
                read(new FileInputStream(file)),
                file.lastModified());
        } catch (Exception e) {
            throw new StorageException("could not load " + file.toString(), e);
        }
    }

    @Override
    public StorageRecord saveRecord(StorageRecord record) throws StorageException {
        try {
            File file = new File(baseDir, record.getName() + ".json");
            if (!isInBaseDir(file)) {
                throw new StorageException("could not save " + record.getName());
            }
            save(new FileOutputStream(file), record.getData());
            // The returned record carries the file's new last-modified time, not the timestamp
            // that was passed in.
            return new StorageRecord(
                getName(file),
                record.getData(),
                file.lastModified()
            );
        } catch (Exception e) {
            throw new StorageException("could not save " + record.getName(), e);
        }
    }

    @Override
    public boolean deleteRecord(String name) {
        // Gives false when the name resolves outside the base directory, when the file is missing,
        // or when File.delete fails.
        File file = new File(baseDir, name + ".json");
        if (!isInBaseDir(file)) {
            return false;
        }
        if (file.exists() && file.delete()) {
            return true;
        }

        return false;
    }

    @Override
    public void delete() throws StorageException {
        // File.delete removes a directory only when it is empty.
        baseDir.delete();
    }

    @Override
    public void close() {
        // Unregisters the watch first, so no more file events are fired once the listeners are
        // closed.
        if (watcherId != null && watcherService != null) {
            watcherService.unregisterWatch(watcherId);
        }

        super.close();
    }

    private boolean isInBaseDir(File file) {
        try {
            // A file belongs here only when its canonical parent is the base directory itself; a
            // file in a subdirectory is refused.
            return baseDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: a.b.json gives a.b, while notes.txt stays notes.txt.
     */
    protected String getName(File file) {
        String name = file.getName();
        // strip only the trailing extension, literally
        return name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
    }
}
