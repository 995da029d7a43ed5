/*
 * Tracks one directory of plugins from scan to scan and turns what it finds into ADD, MODIFY and
 * DELETE changes. Each scan lists the subfolders and .jar files and emits a DELETE, with a
 * placeholder plugin, for each entry remembered from the previous scan that is now gone. It then
 * loads every listed entry and compares its newest timestamp with the one recorded last time.
 * Those per-entry timestamps are the only state carried between scans, so the same instance must
 * be reused for successive scans of one path. The folder may be missing at construction and appear
 * later.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

class PluginFolder {
    protected Logger logger;
    protected ContributionFinder contributionFinder;
    protected String path;
    protected File folder;
    /**
     * Maps each entry to the timestamp recorded at its last scan. That is the later of the entry's
     * own modification time and its manifest's, or only the entry's time when loading or reading
     * the manifest failed.
     */
    protected Map<File, Long> lastScanStateMap;

    PluginFolder(Logger logger, ContributionFinder contributionFinder, String path) throws IllegalArgumentException {
        this.logger = logger;
        this.contributionFinder = contributionFinder;
        this.path = path;
        // A path that does not exist yet is accepted and leaves folder null. A path that exists
        // but is not a readable directory throws IllegalArgumentException here.
        folder = checkFolderValidity(path, false);
        lastScanStateMap = new HashMap<>();
    }

    boolean isScannable() {
        return checkFolderValidity(path, true) != null;
    }

    /**
     * With emitAllMessages false, warnings appear only for entries newer than their recorded
     * timestamp. The DELETE changes come first in the result, followed by ADD or MODIFY changes in
     * oldest-first order.
     */
    List<Change> scan(boolean emitAllMessages) {
        List<Change> changes = new LinkedList<>();

        List<File> scannedFiles = listFiles();

        Iterator<File> lastScannedFiles = lastScanStateMap.keySet().iterator();
        while (lastScannedFiles.hasNext()) {
            File lastScannedFile = lastScannedFiles.next();
            // Removing through the iterator also drops the recorded timestamp, so a path that
            // later reappears is reported as ADD again.
            if (!scannedFiles.contains(lastScannedFile)) {
                changes.add(new Change(Change.KIND.DELETE, new DeletedPlugin(lastScannedFile)));
                lastScannedFiles.remove();
            }
        }

        for (File scannedFile : scannedFiles) {
            Change pluginChange = loadPluginAsChange(scannedFile, emitAllMessages);
            if (pluginChange != null) {
                changes.add(pluginChange);
            }
        }

        return changes;
    }

    private List<File> listFiles() {
        // The silent check is retried on every scan, so a folder created after construction is
        // picked up.
        if (folder == null) {
            folder = checkFolderValidity(path, true);
            if (folder == null) {
                return Collections.emptyList();
            }
        }

        // only folders and .jar files; none when the folder can no longer be listed
        File[] listedFiles = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                }
                if (pathname.isFile() && pathname.getName().endsWith(".jar")) {
                    return true;
                }
                return false;
            }
        });
        List<File> pluginFiles = new ArrayList<>(listedFiles == null ? Collections.<File>emptyList() : Arrays.asList(listedFiles));

        // sort by last modified date (oldest items first)
        Collections.sort(pluginFiles, new Comparator<File>() {
            @Override
            public int compare(final File o1, final File o2) {
                // Stable ascending sort on modification time, so when two entries clash the older
                // one is handed to the loader first.
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        return pluginFiles;
    }

    protected Change loadPluginAsChange(File fileOrFolder, boolean emitAllMessages) {
        long lastModified = fileOrFolder.lastModified();
        // -1 marks an entry never seen before, so its first sighting is always an ADD whatever its
        // timestamps are.
        long lastRecordedModified = lastScanStateMap.getOrDefault(fileOrFolder, -1L);
        try {
            Plugin plugin = loadPlugin(fileOrFolder);
            // check if manifest last modified is younger than folder or jar content
            long manifestLastModified = plugin.getManifest().getLastModified();
            // Example: the jar was modified at 1000, the manifest at 1500, and 1500 is recorded.
            // That gives 1500, which is not newer, so the result is null. A manifest rewritten at
            // 2000 gives MODIFY although the jar time is unchanged.
            lastModified = manifestLastModified > lastModified ? manifestLastModified : lastModified;
            if (!plugin.isSourceInSyncWithName()
                    && (emitAllMessages || lastModified > lastRecordedModified)) {
                logger.warn("Plugin source[{}] is not named same as the {}", plugin.getSource(), plugin);
            }
            if (lastRecordedModified == -1) {
                return new Change(Change.KIND.ADD, plugin);
            }
            if (lastModified <= lastRecordedModified) {
                // prevent re-processing unchanged resources
                return null;
            }
            return new Change(Change.KIND.MODIFY, plugin);
        } catch (InvalidPluginException | EmptyPluginException | IOException e) {
            // A broken entry is logged only when first seen, when it is newer than recorded, or
            // when all messages are requested, so it is not reported again on every scan.
            handlePluginException(fileOrFolder, e, emitAllMessages || lastModified > lastRecordedModified);
        } finally {
            // Runs on every path, including failure, so a broken entry is recorded too. Once it
            // loads with a newer time it comes back as MODIFY, not ADD.
            lastScanStateMap.put(fileOrFolder, lastModified);
        }
        return null;
    }

    protected File checkFolderValidity(String path, boolean silent) {
        File folder = new File(path);
        // A missing path returns null even when silent is false. Only a wrong file type or an
        // unreadable folder throws.
        if (!folder.exists()) {
            if (logger.isTraceEnabled()) {
                logger.trace("{} does not exist", path);
            }
            return null;
        }

        if (!folder.isDirectory()) {
            if (!silent) {
                throw new IllegalArgumentException(String.format("%s is not a directory", path));
            }
            return null;
        }
        if (!folder.canRead()) {
            if (!silent) {
                throw new IllegalArgumentException(String.format("cannot read from %s", path));
            }
            return null;
        }

        return folder;
    }

    protected Plugin loadPlugin(File pluginFile) throws InvalidPluginException, EmptyPluginException, IOException {
        // For entries coming from listFiles, the final throw is reached only if an entry changed
        // type between listing and loading.
        if (pluginFile.isDirectory()) {
            // there is a folder with the name, we assume already exploded jar
            return new PluginAsDirectory(logger, contributionFinder, getPath(pluginFile));
        }
        if (pluginFile.isFile() && pluginFile.getName().endsWith(".jar")) {
            // there is a jar file with this name
            return new PluginAsJar(logger, contributionFinder, getPath(pluginFile));
        }
        throw new InvalidPluginException(String.format("Invalid plugin file type [%s]", pluginFile.getPath()));
    }

    protected String getPath() {
        // folder stays null until a scan finds the path, which may appear after the start.
        return folder == null ? path : getPath(folder);
    }

    protected String getPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * The three expected load failures are logged at levels matching their kind and then
     * swallowed. Any other exception is wrapped in a RuntimeException.
     */
    protected void handlePluginException(File plugInFile, Exception e, boolean logException) {
        if (e instanceof InvalidPluginException) {
            if (logException) {
                logger.warn("{} in {}", e.getMessage(), getPath(plugInFile));
                logger.debug("", e);
            }
            return;
        }
        if (e instanceof EmptyPluginException) {
            if (logException) {
                logger.debug(e.getMessage(), e);
            }
            return;
        }
        if (e instanceof IOException) {
            if (logException) {
                logger.warn("I/O error[{}] in {}", e.getMessage(), getPath(plugInFile));
                logger.warn("", e);
            }
            return;
        }
        throw new RuntimeException(e);
    }

    /**
     * Stands in for an entry that disappeared, so that a DELETE change carries that entry's file
     * and canonical path. It validates nothing and exposes no contents or children.
     */
    protected class DeletedPlugin extends Plugin {
        DeletedPlugin(File source) {
            super(PluginFolder.this.logger, PluginFolder.this.contributionFinder);
            this.source = source;
            this.sourcePath = PluginFolder.this.getPath(this.source);
        }

        @Override
        protected void validate() throws InvalidPluginException, EmptyPluginException, IOException {
        }

        @Override
        public boolean isSourceInSyncWithName() {
            return false;
        }

        @Override
        public URL getContentsURL(final String path) throws MalformedURLException, IOException {
            return null;
        }

        @Override
        public Iterator<PluginItem> getChildren(final String parentPath) throws IOException {
            return Collections.emptyIterator();
        }
    }

}
