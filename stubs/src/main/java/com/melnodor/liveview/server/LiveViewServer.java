// Stand-in for the host server's class com.melnodor.liveview.server.LiveViewServer (the part the
// dashboard uses: its registry of persistent store factories).
package com.melnodor.liveview.server;

import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the persistent store factories that components register, so the server can export and
 * import their metadata (BasePersistentStoreFactory.exportMetaData / importMetaData).
 */
public class LiveViewServer {

    private final List<BasePersistentStoreFactory> persistentStoreFactories = new ArrayList<BasePersistentStoreFactory>();

    /**
     * Registering the same factory again changes nothing.
     */
    public synchronized void registerPersistentStoreFactory(BasePersistentStoreFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("no factory given");
        }
        for (BasePersistentStoreFactory registered : persistentStoreFactories) {
            if (registered == factory) {
                return;
            }
        }
        persistentStoreFactories.add(factory);
    }

    /**
     * The registered factories, in the order of registration (a copy).
     */
    public synchronized List<BasePersistentStoreFactory> getPersistentStoreFactories() {
        return new ArrayList<BasePersistentStoreFactory>(persistentStoreFactories);
    }
}
