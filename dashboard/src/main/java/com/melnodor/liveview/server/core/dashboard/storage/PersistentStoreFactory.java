package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;

/**
 * Defines interface to retrieve a instance of {@link PersistentStore} via {@link ResourceType}
 */
public interface PersistentStoreFactory {

    /**
     * Starts up the persistent store factory
     */
    public void start() throws StorageException;

    /**
     * Returns the type of storage this factory uses
     */
    public PSTORE_TYPE getStorageType();

    /**
     * @param type - {@link ResourceType} for which implementation of {@link PersistentStore} needs to be retrieved
     * @return {@link PersistentStore} for the specified {@link ResourceType}
     */
    public PersistentStore getPersistentStore(ResourceType type) throws StorageException;

    /**
     * @param type - {@link ResourceType} for which implementation of {@link PersistentStore} needs to be created
     * @return {@link PersistentStore} for the specified {@link ResourceType}
     */
    public PersistentStore getPersistentStore(ResourceType type, StorageRecordPersistor staticDataPersistor) throws StorageException;
    
    /**
     * Registers a listener for the specified resource-type
     */
    public boolean addPersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener) throws StorageException;

    /**
     * Unregisters a listener for the specified resource-type
     */
    public boolean removePersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener) throws StorageException;
    
    /**
     * Stops the factory
     */
    public void stop();
}
