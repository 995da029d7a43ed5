/*
 * Keeps an in-memory cache of every model held by a StorageRecordPersistor and serves all reads
 * from that cache. setRecordPersistor must come first, because the storage checks and start()
 * throw IllegalStateException without a persistor. start() must run before any read or write,
 * because it creates the cache. start() loads each record and registers a listener so that outside
 * changes to storage update the cache. Each cache entry carries its own read/write lock. Reads
 * clone the model under the read lock. Writes take the write lock, reject stale data by comparing
 * modified dates, persist a clone, and then replace the cached model.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This PersistentStore implementation uses single StorageRecordPersistors. Upon start(), it loads the backing store
 * into memory and then stays up to date with it using its listener capability.
 */
public class SingleElementStorageRecordPersistentStore extends PersistentStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleElementStorageRecordPersistentStore.class);

    /**
     * Model id mapped to its cached model; null until start() runs.
     */
    protected ConcurrentHashMap<String, CacheValue> cache;
    protected StorageRecordPersistor recordPersistor;

    /**
     * Creates a new instance of the file based store.
     *
     * @param type the {@link ResourceType}
     * @param schema the {@link StorageSchema} that describes the indexing of data
     * @throws StorageException thrown if failed to create/access the persistent store
     */
    public SingleElementStorageRecordPersistentStore(ResourceType type, StorageSchema schema) throws StorageException {
        super(type, schema);
    }

    /**
     * Rejects null so that the later null checks only detect a persistor that was never set;
     * returns this for chaining.
     */
    public PersistentStore setRecordPersistor(StorageRecordPersistor recordPersistor) {
        if (recordPersistor == null) {
            throw new IllegalArgumentException();
        }
        this.recordPersistor = recordPersistor;
        return this;
    }

    @Override
    public boolean exists() throws StorageException {
        if (recordPersistor == null) {
            throw new IllegalStateException();
        }

        return recordPersistor.exists(schema.getStorageName());
    }

    @Override
    public boolean hasBeenMigrated() throws StorageException {
        if (recordPersistor == null) {
            throw new IllegalStateException();
        }

        // Migration is recorded purely by a storage entry existing under the post-migration name.
        return recordPersistor.exists(schema.getPostMigrationStorageName());
    }

    @Override
    public void markAsMigrated() throws StorageException {
        if (recordPersistor == null) {
            throw new IllegalStateException();
        }

        // Renames the current storage to the post-migration name, which makes hasBeenMigrated true
        // afterwards.
        recordPersistor.rename(schema.getPostMigrationStorageName());
    }

    @Override
    public void start() throws StorageException {
        if (recordPersistor == null) {
            throw new IllegalStateException();
        }

        // A fresh map on every start, so a restart reloads from storage rather than from old
        // entries.
        cache = new ConcurrentHashMap<String, CacheValue>();
        Iterator<StorageRecord> storedRecordIterator = recordPersistor.scan();
        while (storedRecordIterator.hasNext()) {
            StorageRecord record = storedRecordIterator.next();
            BaseModel element = (BaseModel) record.getData();
            String id = element.getId();
            // A duplicate id at load time aborts start with an exception, whereas the listener
            // below only logs duplicates and skips them.
            if (cache.containsKey(id)) {
                throw new StorageException(String.format("Duplicate id[%s] between existing %s and new %s", id, cache.get(id), element));
            }
            cache.put(id, new CacheValue(element));
        }

        // Keeps the cache in step with storage changes made outside this store, such as edits to
        // the stored records.
        recordPersistor.addListener(new StorageRecordChangeListener() {
            @Override
            public void added(StorageRecord record) {
                BaseModel element = (BaseModel) record.getData();
                String id = element.getId();
                if (cache.containsKey(id)) {
                    // The existing entry wins; the newly reported element is ignored.
                    LOGGER.warn(String.format("Duplicate id[%s] between existing %s and new %s, skipping %s", id, cache.get(id), element, element));
                } else {
                    cache.put(id, new CacheValue(element));
                }
            }

            @Override
            public void modified(StorageRecord record) {
                BaseModel element = (BaseModel) record.getData();
                String id = element.getId();
                CacheValue value = cache.get(id);
                // an id no longer, or not yet, in the cache is taken as added
                if (value == null) {
                    added(record);
                    return;
                }
                try {
                    // Replaces the model under the entry's write lock, so a reader holding the
                    // read lock never sees the swap partway through.
                    value.readWriteLock.writeLock().lock();
                    value.model = element;
                } finally {
                    value.readWriteLock.writeLock().unlock();
                }
            }

            @Override
            public void deleted(String name) {
                // The record name is used as the cache key; records saved by this class are named
                // by model id.
                cache.remove(name);
            }
        });
    }

    @Override
    public void importModel(BaseModel data) throws StorageException {
        create(data);
    }

    @Override
    protected BaseModel doCreate(BaseModel data) throws StorageException {
        // A null id skips the duplicate check because doCreateOnly generates a fresh random UUID
        // for it.
        if (data.getId() != null && cache.containsKey(data.getId())) {
            throw new StorageException(String.format("%s[%s] is already in use", type.toString(), data.getId()));
        }
        return doCreateOnly(data);
    }

    private BaseModel doCreateOnly(BaseModel data) throws StorageException {
        try {
            // Storage and cache receive a clone, so later changes to the caller's object do not
            // reach the cached model.
            BaseModel saveData = ModelCloner.clone(data);
            if (saveData.getId() == null) {
                saveData.setId(UUID.randomUUID().toString());
            }
            // The record is persisted before the cache is updated, so a failed save throws and
            // leaves the cache unchanged.
            recordPersistor.saveRecord(new StorageRecord(
                                        saveData.getId(),
                                        saveData, System.currentTimeMillis())
            );
            cache.put(saveData.getId(), new CacheValue(saveData));
            // propagate the (possibly generated) id back to the caller's model
            data.setId(saveData.getId());
            return data;
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public CloseableIterator<BaseModel> loadShells(SearchQuery searchQuery) throws StorageException {
        // Builds the condition groups once per call and then tests each cached model against them.
        SearchQueryExecutor queryExecutor = new SearchQueryExecutor(searchQuery, propertyAccessor);
        List<BaseModel> list = new LinkedList<>();

        for (CacheValue value : cache.values()) {
            try {
                value.readWriteLock.readLock().lock();
                if (queryExecutor.isAcceptable(value.model)) {
                    list.add(createShell(value.model));
                }
            } catch (Exception e) {
                // A model whose evaluation or shell creation throws is logged and left out of the
                // result, and the scan goes on with the other models.
                LOGGER.warn(String.format("Failed to evaluate %s against %s", value.model.toString(), searchQuery.toString()), e);
            }
            finally {
                value.readWriteLock.readLock().unlock();
            }
        }

        return new ListBasedCloseableIterator<BaseModel>(list);
    }

    @Override
    public CloseableIterator<BaseModel> load(SearchQuery searchQuery) throws StorageException {
        SearchQueryExecutor queryExecutor = new SearchQueryExecutor(searchQuery, propertyAccessor);
        List<BaseModel> list = new LinkedList<>();

        for (CacheValue value : cache.values()) {
            try {
                value.readWriteLock.readLock().lock();
                if (queryExecutor.isAcceptable(value.model)) {
                    // Returns clones, so callers cannot change cached models through the results.
                    list.add(ModelCloner.clone(value.model));
                }
            } catch (Exception e) {
                LOGGER.warn(String.format("Failed to evaluate %s against %s", value.model.toString(), searchQuery.toString()), e);
            }
            finally {
                value.readWriteLock.readLock().unlock();
            }
        }

        return new ListBasedCloseableIterator<BaseModel>(list);
    }

    @Override
    public BaseModel loadById(String id) throws StorageException {
        // An unknown id returns null rather than throwing.
        CacheValue value = cache.get(id);
        if (value != null) {
            try {
                value.readWriteLock.readLock().lock();
                return ModelCloner.clone(value.model);
            } catch (ModelCloningException e) {
                throw new StorageException(e);
            } finally {
                value.readWriteLock.readLock().unlock();
            }
        }

        return null;
    }

    @Override
    public BaseModel loadShellById(String id) throws StorageException {
        // Loads a full clone first, then copies only the schema's system fields into a new shell.
        BaseModel metaData = loadById(id);
        if (metaData == null) {
            return null;
        }

        return createShell(metaData);
    }

    @Override
    protected BaseModel doSave(BaseModel data, boolean updateModifiedDate) throws
        StorageException, ElementNotFoundException, StaleElementException {

        // The entry is looked up before any lock is taken; a missing id fails with
        // ElementNotFoundException.
        CacheValue value = cache.get(data.getId());
        if (value == null) {
            throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, data.getId()));
        }
        
        try {
            value.readWriteLock.writeLock().lock();
            // The staleness check and the save run under the same write lock, so no other write
            // can slip in between them.
            checkForStaleness(value, data);
            return doSaveOnly(value, updateModifiedDate, data);
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        } finally {
            value.readWriteLock.writeLock().unlock();
        }
    }

    /**
     * The caller must hold the entry's write lock. The returned object is the caller's own model,
     * with its modified date updated when requested.
     */
    private BaseModel doSaveOnly(CacheValue value, boolean updateModifiedDate, BaseModel data) throws StorageException, StaleElementException {
        try {
            if (updateModifiedDate) {
                // The date is set on the caller's object before cloning, so the stored copy and
                // the returned object carry the same modified date.
                data.setModifiedDate(System.currentTimeMillis());
            }
            BaseModel saveCopy = ModelCloner.clone(data);
            recordPersistor.saveRecord(new StorageRecord(
                                        saveCopy.getId(),
                                        saveCopy, System.currentTimeMillis())
            );
            // The cache gets the clone, not the caller's object, and only after the save
            // succeeded.
            value.model = saveCopy;
            return data;
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Data is stale only when its modified date is strictly older; for example, a cached date of
     * 1000 rejects an incoming 900 but accepts 1000 or 1200. The exception carries a clone of the
     * current cached model.
     */
    private void checkForStaleness(CacheValue value, BaseModel data) throws StaleElementException, ModelCloningException {
        if (data.getModifiedDate() < value.model.getModifiedDate()) {
            throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, data.getId()), ModelCloner.clone(value.model));
        }
    }

    @Override
    protected void doDelete(String id) throws StorageException, ElementNotFoundException {
        CacheValue value = cache.get(id);
        if (value == null) {
            throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
        } else {
            try {
                value.readWriteLock.writeLock().lock();
                doDeleteOnly(value);
                LOGGER.debug("Deleted {}[id={}]", type, id);
            } finally {
                value.readWriteLock.writeLock().unlock();
            }
        }
    }

    /**
     * The caller must hold the entry's write lock.
     */
    private void doDeleteOnly(CacheValue value) throws StorageException {
        String id = value.model.getId();
        // The cache entry goes only if the file was deleted. Otherwise the entry stays and the
        // delete fails.
        if (recordPersistor.deleteRecord(id)) {
            cache.remove(id);
        } else {
            throw new StorageException(String.format("could not delete %s[id=%s]", type, id));
        }
    }

    @Override
    protected void doDelete() throws StorageException {
        // Storage is removed only when it holds no records; otherwise this throws.
        if (recordPersistor.scan().hasNext()) {
            throw new StorageException(String.format("%s has elements in storage", type.toString()));
        }
        recordPersistor.delete();
    }

    /**
     * Runs a whole batch under the write locks of every entry it updates or deletes. All ids and
     * dates are checked before any change is written. The result holds the created and updated
     * models and clones of the deleted ones.
     */
    @Override
    protected Batch doProcess(Batch batch) throws StorageException, ElementNotFoundException, StaleElementException {
        List<CacheValue> touchedValues = new LinkedList<>();
        try {
            try {
                // Lock objects
                List<String> idsToLock = new LinkedList<>(batch.getUpdateIds());
                idsToLock.addAll(batch.getDeleteIds());

                for (String id : idsToLock) {
                    CacheValue value = cache.get(id);
                    if (value == null) {
                        // Throwing here still reaches the finally block, which releases the locks
                        // taken so far.
                        throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
                    }
                    // The lock is reentrant, so an id listed twice is locked twice; it also
                    // appears twice in touchedValues and is unlocked twice.
                    value.readWriteLock.writeLock().lock();
                    touchedValues.add(value);
                }

                // Check for existing ids
                for (BaseModel data : batch.getCreations()) {
                    if (data.getId() != null && cache.containsKey(data.getId())) {
                        throw new StorageException(String.format("%s[%s] is already in use", type.toString(), data.getId()));
                    }
                }

                // Check for staleness
                for(CacheValue cacheValue : touchedValues) {
                    // An id is checked against its update if there is one, and otherwise against
                    // its delete.
                    BaseModel incomingData = batch.getUpdate(cacheValue.model.getId());
                    if (incomingData == null) {
                        incomingData = batch.getDelete(cacheValue.model.getId());
                    }
                    checkForStaleness(cacheValue, incomingData);
                }

                // Ok, do the work now.
                Batch processedBatch = new Batch(batch.getResourceType(), batch.getIdentifier());
                for (BaseModel data : batch.getCreations()) {
                    processedBatch.addCreation(doCreateOnly(data));
                }
                for (BaseModel data : batch.getUpdates()) {
                    // Batch updates always refresh the modified date, and use the entries locked
                    // above.
                    processedBatch.addUpdate(doSaveOnly(cache.get(data.getId()), true, data));
                }
                for (BaseModel data : batch.getDeletes()) {
                    CacheValue value = cache.get(data.getId());
                    doDeleteOnly(value);
                    // value.model still holds the deleted model after its cache entry is removed,
                    // so it can be cloned for the result.
                    processedBatch.addDelete(ModelCloner.clone(value.model));
                }

                return processedBatch;
            } catch (ModelCloningException e) {
                throw new StorageException(e);
            }
        } finally {
            // Releases every lock taken above, whether the batch succeeded or failed.
            for (CacheValue touchedValue : touchedValues) {
                touchedValue.readWriteLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void stop() {
        // Closes the persistor first and then empties the cache; after stop, start() must run
        // again before the store is used.
        recordPersistor.close();
        cache.clear();
    }

    /**
     * Creates an empty instance of the resource class through its no-argument constructor and
     * copies only the schema's system fields from the source model. Any failure, including
     * reflection errors, is wrapped in a StorageException.
     */
    @SuppressWarnings("unchecked")
    protected <T extends BaseModel> T createShell(BaseModel data) throws StorageException {
        T shell;
        try {
            shell = (T) type.getClazz().newInstance();
            for (StorageSchema.Field field : schema.getSystemFields()) {
                String propertyName = field.getPropertyName();
                propertyAccessor.set(shell, propertyName, propertyAccessor.get(data, propertyName));
            }
            shell.setType(type);

            return shell;
        } catch (Exception e) {
            throw new StorageException(String.format("could not create shell from %s", data.toString()), e);
        }
    }

    /**
     * One cache slot: the current model together with the lock that guards reads and replacement
     * of it.
     */
    private class CacheValue {
        private BaseModel model;
        private ReentrantReadWriteLock readWriteLock;

        public CacheValue(BaseModel model) {
            this.model = model;
            this.readWriteLock = new ReentrantReadWriteLock();
        }
    }
}
