/*
 * Keeps storage records in a concurrent in-memory map keyed by record name, while presenting the
 * StorageRecordPersistor interface. Each save wraps the data in a CacheValue stamped with the
 * current time. loadRecord and scan build new StorageRecord objects from the map entries on every
 * call. getStoredValue turns a stored object into bytes through the inherited save method.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecord;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StorageRecordInMemoryPersistor extends StorageRecordPersistor {


    /**
     * Pairs the stored object with the time it was wrapped. The timestamp is taken in the
     * constructor, so every save gets a fresh modified date.
     */
    private class CacheValue {
        Object data;
        long modifiedDate;
        CacheValue(Object data) {
            this.data = data;
            this.modifiedDate = System.currentTimeMillis();
        }
    }

    /**
     * ConcurrentHashMap lets saves, deletes and scans run from several threads without external
     * locking.
     */
    private ConcurrentHashMap<String, CacheValue> storage;


    public StorageRecordInMemoryPersistor(Class<?> storedClass) {
        super(storedClass);
        this.storage = new ConcurrentHashMap<String, CacheValue>();
    }

    @Override
    public boolean exists(String storageName) throws StorageException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rename(String storageName) throws StorageException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<StorageRecord> scan() throws StorageException {
        return new Iterator<StorageRecord>() {

            // ConcurrentHashMap iterators are weakly consistent: they never throw
            // ConcurrentModificationException, and entries saved or deleted during a scan may or
            // may not be seen.
            private Iterator<Map.Entry<String, CacheValue>> iterator= storage.entrySet().iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public StorageRecord next() {
                Map.Entry<String, CacheValue> entry = iterator.next();
                return new StorageRecord(entry.getKey(), entry.getValue().data, entry.getValue().modifiedDate);
            }
        };
    }

    @Override
    public StorageRecord loadRecord(String id) throws StorageException  {
        CacheValue cacheValue = storage.get(id);
        if (cacheValue != null) {
            return new StorageRecord(id, cacheValue.data, cacheValue.modifiedDate);
        }
        // An unknown id yields null rather than an exception, unlike getStoredValue.
        return null;
    }

    @Override
    public StorageRecord saveRecord(StorageRecord record) throws StorageException {
        CacheValue value = new CacheValue(record.getData());
        storage.put(record.getName(), value);
        // The returned record carries the timestamp set on the new map entry, not any modified
        // date on the incoming record.
        return new StorageRecord(record.getName(), record.getData(), value.modifiedDate);
    }

    @Override
    public boolean deleteRecord(String name) throws StorageException {
        // True only when an entry with that name existed and was removed.
        return this.storage.remove(name) != null;
    }

    @Override
    public void delete() throws StorageException {
        throw new UnsupportedOperationException();
    }

    public Set<String> getStoredNames() {
        // Returns the map's live key view, so later saves and deletes show up in it.
        return this.storage.keySet();
    }

    public byte[] getStoredValue(String id) throws StorageException {
        try {
            CacheValue value = this.storage.get(id);
            if (value == null) {
                // A missing id is reported as an error here, whereas loadRecord returns null.
                throw new StorageException("could not load " + id);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            save(baos, value.data);

            return baos.toByteArray();
        } catch (IOException e) {
            throw new StorageException("could not load " + id, e);
        }
    }

}
