/*
 * Abstract base for the storage of one resource type. The public final create, save, delete and
 * process methods wrap abstract do* hooks from subclasses, stamp the running version onto models
 * that have none, and notify registered change listeners after each write returns. A failed hook
 * therefore produces no event. Listeners live in a copy-on-write set, so they can be added or
 * removed while a notification is running.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * Defines interface to persist and retrieve a {@link ResourceType} data
 */
public abstract class PersistentStore {

    /**
     * Fixed at construction. It picks the property accessor and appears in not-found messages.
     */
    protected ResourceType type;
    protected StorageSchema schema;
    /**
     * Resolved from the model class of the resource type, once per store.
     */
    protected ModelPropertyAccessor propertyAccessor;
    /**
     * Copy-on-write set: duplicate registrations are ignored, and each fire* loop walks a
     * snapshot, so changes made during a notification apply from the next event on.
     */
    private CopyOnWriteArraySet<PersistentStoreChangeListener> changeListeners;
    /**
     * Running application version, read once at construction. create and save copy it onto any
     * model whose version is null.
     */
    private String version;

    /**
     * Leaves schema null; only the public constructor sets it.
     */
    protected PersistentStore(ResourceType type) throws StorageException {
        this.type = type;
        this.propertyAccessor = ModelPropertyAccessorFactory.getPropertyAccessor(type.getClazz());
        this.changeListeners = new CopyOnWriteArraySet<PersistentStoreChangeListener>();
        this.version = LVWebVersionInfo.INSTANCE.getVersion();
    }

    /**
     * A legacy type must come with a schema that has a post-migration storage name. Otherwise
     * IllegalArgumentException is thrown after the base fields are set.
     */
    public PersistentStore(ResourceType type, StorageSchema schema) throws StorageException {
        this(type);
        this.schema = schema;
        if (type.isLegacy() && schema.getPostMigrationStorageName() == null) {
            throw new IllegalArgumentException(
                    String.format("%s is marked as legacy but has no post migration storage name", type.toString()));
        }
    }

    /**
     * @return the {@link ResourceType} associated with the current
     *         instance of {@link PersistentStore}
     */
    public ResourceType getResourceType() {
        return this.type;
    }

    public StorageSchema getStorageSchema() {
        return this.schema;
    }

    /**
     * Returns false when the listener is already registered.
     */
    public final boolean addPersistentStoreChangeListener(PersistentStoreChangeListener listener) {
        return this.changeListeners.add(listener);
    }

    public final boolean removePersistentStoreChangeListener(PersistentStoreChangeListener listener) {
        return this.changeListeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread in set order. A RuntimeException from one skips the
     * rest and reaches the writer after the data has already been stored.
     */
    protected final void fireAdded(BaseModel data) {
        Iterator<PersistentStoreChangeListener> iterator = this.changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.added(data);
        }
    }

    protected final void fireModified(BaseModel modifiedData) {
        Iterator<PersistentStoreChangeListener> iterator = this.changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.modified(modifiedData);
        }
    }

    protected final void fireDeleted(BaseModel data) {
        Iterator<PersistentStoreChangeListener> iterator = this.changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.deleted(data);
        }
    }

    protected final void fireReseted(Iterator<BaseModel> resettedData) {
        Iterator<PersistentStoreChangeListener> iterator = this.changeListeners.iterator();
        while (iterator.hasNext()) {
            PersistentStoreChangeListener listener = iterator.next();
            listener.reseted(resettedData);
        }
    }

    /**
     * Prepares the underlying storage.
     */
    public abstract void start() throws StorageException;

    /**
     * @return if the underlying storage has been created.
     * @throws StorageException
     */
    public abstract boolean exists() throws StorageException;

    /**
     * @return <code>true</code> if the storage has been migrated (ie,
     *         doesn't need a migration)
     */
    public abstract boolean hasBeenMigrated() throws StorageException;

    /**
     * Records that the storage no longer needs migration, the state hasBeenMigrated reports.
     */
    public abstract void markAsMigrated() throws StorageException;

    /**
     * Only a null version is replaced; an existing one is kept. Listeners get the model doCreate
     * returns, which may differ from the input.
     */
    public final BaseModel create(BaseModel data) throws StorageException {
        if (data.getVersion() == null) {
            data.setVersion(this.version);
        }

        BaseModel createdData = this.doCreate(data);
        this.fireAdded(createdData);
        return createdData;
    }

    protected abstract BaseModel doCreate(BaseModel data) throws StorageException;

    /**
     * Stores an existing model.
     */
    public abstract void importModel(BaseModel data) throws StorageException;

    /**
     * @param searchQuery
     *            - a query to reduce the count of matching elements, can be
     *            null
     * @return {@link CloseableIterator} of shell resources matching the
     *         query
     */
    public abstract <T extends BaseModel> CloseableIterator<T> loadShells(SearchQuery searchQuery)
            throws StorageException;

    /**
     * @param query
     *            - a query to reduce the count of matching elements, can be
     *            null
     * @return {@link CloseableIterator} of resources matching the
     *         query.
     */
    public abstract <T extends BaseModel> CloseableIterator<T> load(SearchQuery query) throws StorageException;

    /**
     * @param id
     *            - resource-id
     * @return {@link BaseModel} with the specified id
     */
    public abstract BaseModel loadById(String id) throws StorageException;

    /**
     * @param id
     *            - resource-id
     * @return {@link BaseModel} with the specified id
     */
    public abstract BaseModel loadShellById(String id) throws StorageException;

    public final BaseModel save(BaseModel data, boolean updateModifiedDate)
            throws StorageException, ElementNotFoundException, StaleElementException {
        // The existence check runs before the write, so an unknown id throws
        // ElementNotFoundException and doSave is never called. Detecting stale writes is left to
        // doSave.
        BaseModel initialData = this.loadById(data.getId());
        if (initialData == null) {
            throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", this.type, data.getId()));
        }

        if (data.getVersion() == null) {
            data.setVersion(this.version);
        }
        // Events carry the model doSave returns, not the argument.
        BaseModel savedModel = this.doSave(data, updateModifiedDate);
        this.fireModified(savedModel);
        return savedModel;
    }

    /**
     * @param data
     *            - resource that needs to be persisted
     * @param updateModifiedDate
     *            - whether the modified date should be updated
     */
    protected abstract BaseModel doSave(BaseModel data, boolean updateModifiedDate)
            throws StorageException, ElementNotFoundException, StaleElementException;

    /**
     * @param id
     *            - resource-id of the model for deletion
     */
    public final void delete(String id) throws StorageException, ElementNotFoundException {
        // Loading the model first gives deleted listeners the full element as it was before
        // removal, not just its id.
        BaseModel deletedData = this.loadById(id);
        if (deletedData == null) {
            throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", this.type, id));
        }

        this.doDelete(id);
        this.fireDeleted(deletedData);
    }

    protected abstract void doDelete(String id) throws StorageException, ElementNotFoundException;

    /**
     * Removes every element one at a time so each removal fires a deleted event, then calls
     * doDelete() for store-wide cleanup. The count covers every shell visited, including ones that
     * vanished before their own delete.
     */
    public final Long delete() throws StorageException, IOException {
        long count = 0;
        // Shells are enough because only the ids are used. The single delete still loads the full
        // model for its event.
        try (CloseableIterator<BaseModel> elementsAsShell = this.loadShells(null)) {
            while (elementsAsShell.hasNext()) {
                BaseModel elementAsShell = elementsAsShell.next();
                try {
                    this.delete(elementAsShell.getId());
                } catch (ElementNotFoundException e) {
                    // ignore
                }
                // Also reached after an ignored ElementNotFoundException. Example: three shells,
                // one removed by another writer in the meantime, still returns 3.
                count++;
            }

            this.doDelete();
            return count;
        }

    }

    protected abstract void doDelete() throws StorageException;

    /**
     * Events fire only after doProcess returns, and in a fixed order: all creations, then all
     * updates, then all deletes, taken from the returned batch. If doProcess throws, no listener
     * is told.
     */
    public final Batch process(Batch batch) throws StorageException, ElementNotFoundException, StaleElementException {
        Batch processedBatch = this.doProcess(batch);

        for (BaseModel createdData : processedBatch.getCreations()) {
            this.fireAdded(createdData);
        }

        for (BaseModel updatedData : processedBatch.getUpdates()) {
            this.fireModified(updatedData);
        }

        for (BaseModel deletedData : processedBatch.getDeletes()) {
            this.fireDeleted(deletedData);
        }

        return processedBatch;
    }

    protected abstract Batch doProcess(Batch batch)
            throws StorageException, ElementNotFoundException, StaleElementException;

    /**
     * Releases the underlying storage.
     */
    public abstract void stop();
}
