package com.melnodor.liveview.server.core.dashboard.service;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to watch folders for creation, modification and deletion of any direct child or any child in any sub level (recursively)
 */
public class FolderWatcherService {

    /**
     * Each constant lists the watch event kinds it registers for; ALL stands for all three of
     * them.
     */
    public enum CHANGE {
        CREATED(StandardWatchEventKinds.ENTRY_CREATE),
        MODIFIED(StandardWatchEventKinds.ENTRY_MODIFY),
        DELETED(StandardWatchEventKinds.ENTRY_DELETE),
        ALL(StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);

        private WatchEvent.Kind[] kinds;
        CHANGE(WatchEvent.Kind... kinds) {
            this.kinds = kinds;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(FolderWatcherService.class);

    /**
     * incrementAndGet makes the first id 1, so the -1 returned by registerWatch never matches a
     * real registration.
     */
    private AtomicLong idGenerator = new AtomicLong();
    //the full path of the directories being watched per key
    private ConcurrentHashMap<WatchKey, Path> watchedPaths = new ConcurrentHashMap<>();
    //the listeners for each directory being watched, they could watch multiple for prop: recursive
    private ConcurrentHashMap<WatchKey, ChangeListener> listeners = new ConcurrentHashMap<>();

    private WatchService watchService;
    private boolean keepProcessingEvents;
    private Thread watchEventsProcessor;

    /**
     * Starts watching for events - if the service is not enabled, it remains in that state
     */
    public void start() {
        // Calling start again does nothing. If creating the service fails, watchService stays
        // null, registerWatch returns -1 and unregisterWatch does nothing.
        if(watchService == null) {
            try {
                watchService = FileSystems.getDefault().newWatchService();
                keepProcessingEvents = true;

                watchEventsProcessor = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while(keepProcessingEvents) {
                            try {
                                // take blocks until a key is signalled. Closing the service in
                                // stop makes it throw ClosedWatchServiceException, which ends the
                                // loop.
                                WatchKey key = watchService.take();
                                processWatchKey(key);
                            } catch (InterruptedException x) {
                                // An interrupt does not end the thread; only keepProcessingEvents
                                // turning false or the service being closed does.
                                continue;
                            } catch (ClosedWatchServiceException x) {
                                // ends this thread only, so a start that followed the stop keeps its own
                                break;
                            }
                        }
                    }
                }, "WatchEvents Processor");
                watchEventsProcessor.start();

                LOGGER.debug("File system watching is enabled...");
            } catch (IOException e) {
                LOGGER.error("File system watching is disabled...", e);
            }
        }

    }

    /**
     *
     * @param path the path being watched
     * @param recursively whether to watch sub levels recursively
     * @param listener the listener to notify about changes
     * @param changes the changes to watch for (created, modified, deleted, all)
     * @return an id representing an identifier for this watch action that can be used to remove the watch...
     */
    public long registerWatch(String path, boolean recursively, FolderChangeListener listener, CHANGE ... changes) throws IOException {
        // -1 means watching is off because start was not called or failed.
        if(watchService == null) {
            return -1;
        }

        Path pathObj = FileSystems.getDefault().getPath(path);
        if(!pathObj.toFile().exists()) {
            throw new IllegalArgumentException(String.format("%s does not exist", path));
        }

        // One ChangeListener per registration. When recursive, the keys of every directory in the
        // subtree share it, so unregisterWatch can drop all of them by its id.
        ChangeListener changeListener = new ChangeListener(idGenerator.incrementAndGet(), pathObj, recursively, listener, changes);

        // A WatchService only reports direct children, so each directory in the subtree is
        // registered under its own key.
        for (Path pathToWatch : changeListener.getPathsToWatch()) {
            watch(pathToWatch, changeListener);
        }


        return changeListener.id;
    }

    /**
     * Notifies the listener of the given key about its pending events and watches any newly created directories
     * @param key
     */
    private void processWatchKey(WatchKey key) {
        LOGGER.debug("Processing key {}", key.toString());
        ChangeListener listener = listeners.get(key);
        Path watchedPath = watchedPaths.get(key);
        if(key.isValid() && listener != null && watchedPath != null) {

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // An OVERFLOW event can
                // occur regardless if events
                // are lost or discarded.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    // OVERFLOW has no path to report, so it is skipped and listeners are not told
                    // that events were lost.
                    continue;
                }

                //This key is registered for creation, modification or deletions
                WatchEvent<Path> e = (WatchEvent<Path>)event;

                try {
                    // Event contexts are relative to the directory of the key, so that directory
                    // is looked up by key.
                    List<Path> pathsUpdate = listener.processWatchEvent(watchedPath, e);
                    // Non-empty only when a directory was created under a recursive watch. The new
                    // directory and its subdirectories are registered so changes inside them get
                    // reported.
                    for (Path path : pathsUpdate) {
                        try {
                            watch(path, listener);
                        } catch (IOException ex) {
                            LOGGER.warn(String.format("could not watch %s for changes...", path.toAbsolutePath().toString()), ex);
                        }
                    }
                }catch(IOException ex){
                    LOGGER.warn(String.format("could not process changes in %s...", listener.path.toAbsolutePath().toString()), ex);
                }

                boolean valid = key.reset();
                if (!valid) {
                    listeners.remove(key);
                    watchedPaths.remove(key);
                }
            }
            // A key that is not reset is never queued again, so the directory would stop
            // reporting.
            key.reset();
        } else if (key.isValid()) {
            // signalled before watch stored its listener: its events wait for the next signal
            key.reset();
        } else {
            listeners.remove(key);
            watchedPaths.remove(key);
        }
    }

    private void watch(Path pathToWatch, ChangeListener changeListener) throws IOException {
        WatchKey key = pathToWatch.register(watchService, changeListener.getEvents());

        LOGGER.debug("Watching {} for {} changes with key as {}",pathToWatch.toAbsolutePath().toString(), Arrays.toString(changeListener.getEvents()), key.toString());

        // Registering an already watched directory returns the same key, so putIfAbsent keeps the
        // path and listener of the first registration for it.
        watchedPaths.putIfAbsent(key, pathToWatch);
        listeners.putIfAbsent(key, changeListener);
    }


    /**
     * Removes watching by the given id
     * @param id
     */
    public void unregisterWatch(long id) {
        if(watchService == null) {
            return;
        }

        Iterator<Map.Entry<WatchKey, ChangeListener>> entriesIterator = listeners.entrySet().iterator();

        while(entriesIterator.hasNext()) {
            Map.Entry<WatchKey, ChangeListener> entry = entriesIterator.next();
            if(entry.getValue().id == id) {
                // ConcurrentHashMap lets entries be removed through its iterator while iterating.
                entry.getKey().cancel();
                entriesIterator.remove();
                watchedPaths.remove(entry.getKey());

                LOGGER.debug("Stopped watching {} for {} changes",entry.getValue().path, Arrays.toString(entry.getValue().getEvents()));
            }
        }
    }

    /**
     * Stops watching by closing the underlying watch service
     * @throws IOException
     */
    public void stop() throws IOException {
        if(watchService != null) {
            LOGGER.debug("Stopping file system watching...");
            // The flag is cleared and keys cancelled before close. Closing makes the blocked take
            // fail, which stops the processor thread. Resetting watchService to null lets start
            // run again.
            keepProcessingEvents = false;
            for(WatchKey key : listeners.keySet()) {
                key.cancel();
            }
            listeners.clear();
            watchService.close();
            watchService = null;
        }
    }

    private class ChangeListener {
        private long id;
        private boolean recursively;
        private Path path;
        private FolderChangeListener changeListener;
        private CHANGE[] changes;

        ChangeListener(long id, Path path, boolean recursively, FolderChangeListener changeListener, CHANGE[] changes) {
            this.id = id;
            this.path = path;
            this.recursively = recursively;
            this.changeListener = changeListener;
            this.changes = changes;
        }

        List<Path> getPathsToWatch() throws IOException {
            return getPathsToWatch(this.path);
        }

        private List<Path> getPathsToWatch(final Path path) throws IOException {
            final List<Path> paths = new LinkedList<>();

            if(recursively) {
                // Only directories are collected, root first, because only directories can be
                // registered. walkFileTree does not follow symbolic links here.
                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        paths.add(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            else {
                paths.add(path);
            }

            return paths;
        }

        /**
         * A set merges duplicates, so CREATED together with ALL registers each kind only once.
         */
        WatchEvent.Kind[] getEvents() {
            Set<WatchEvent.Kind> events = new HashSet<>();
            for(CHANGE change : changes) {
                events.addAll(Arrays.asList(change.kinds));
            }
            return events.toArray(new WatchEvent.Kind[events.size()]);
        }


        /**
         * Process a watch event resolving the path relative to the watched path and notifying any listeners
         * @param watchedPath
         * @param event
         * @return a list of paths representing the paths to watch in case of creation of another directory
         */
        List<Path> processWatchEvent(Path watchedPath, WatchEvent<Path> event) throws IOException {
            WatchEvent.Kind<Path> kind = event.kind();
            // Example: registration root /data and event foo.txt in /data/a give the relative path
            // "a/foo.txt".
            Path childPath = watchedPath.resolve(event.context());

            if(kind == StandardWatchEventKinds.ENTRY_CREATE) {
                // Errors thrown by the callback are caught, so they cannot stop the remaining
                // events or end the processor thread.
                try {
                    this.changeListener.created(this.id, this.path.toAbsolutePath().toString(), this.path.relativize(childPath).toString());
                }
                catch(Throwable t) {
                    LOGGER.warn(String.format("changeListener.created(%s, %s, %s failed", this.id, this.path.toAbsolutePath().toString(), this.path.relativize(childPath).toString()), t);
                }

                // NOFOLLOW_LINKS keeps a link to a directory from being watched, which matches the
                // walk that collects subdirectories.
                if(recursively && Files.isDirectory(childPath, LinkOption.NOFOLLOW_LINKS)) {
                    return getPathsToWatch(childPath);
                }
            }
            else if(kind == StandardWatchEventKinds.ENTRY_DELETE) {
                try {
                    this.changeListener.deleted(this.id, this.path.toAbsolutePath().toString(), this.path.relativize(childPath).toString());
                } catch (Throwable t) {
                    LOGGER.warn(String.format("changeListener.deleted(%s, %s, %s failed", this.id, this.path.toAbsolutePath().toString(), this.path.relativize(childPath).toString()), t);
                }
            }
            else if(kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                try {
                    this.changeListener.modified(this.id,  this.path.toAbsolutePath().toString(), this.path.relativize(childPath).toString());
                } catch (Throwable t) {
                    LOGGER.warn(String.format("changeListener.modified(%s, %s, %s failed", this.id, this.path.toAbsolutePath().toString(), this.path.relativize(childPath).toString()), t);
                }
            }

            return Collections.emptyList();
        }
    }

    public interface FolderChangeListener {
        void created(long id, String watchedPath, String relativePath);
        void modified(long id, String watchedPath, String relativePath);
        void deleted(long id, String watchedPath, String relativePath);
    }
}
