package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for Storage implementation that provide the ability to persist arbitrary objects. This
 * implementation abstracts serialization/deserialization and object notifications.
 *
 */
public abstract class StorageRecordPersistor
{
  /**
   * Listeners are kept in a HashSet, so registering the same listener twice keeps a single entry,
   * and the order in which listeners are notified is not fixed.
   */
  private Set<StorageRecordChangeListener> listeners;
  /**
   * Target type handed to Jackson by read() when deserializing a record.
   */
  protected Class<?> storedClass;

  public StorageRecordPersistor(Class<?> storedClass)
  {
    this.storedClass = storedClass;
    this.listeners = new HashSet<StorageRecordChangeListener>();
  }

  public void addListener(StorageRecordChangeListener listener)
  {
    this.listeners.add(listener);
  }

  public void removeListener(StorageRecordChangeListener listener)
  {
    this.listeners.remove(listener);
  }

  /**
   * Notifies each listener in turn. An exception thrown by one listener ends the loop, so the
   * remaining listeners are not notified.
   */
  protected void fireStorageRecordAdded(StorageRecord record)
  {
    for (Iterator<StorageRecordChangeListener> i = this.listeners.iterator(); i.hasNext(); )
    {
      i.next().added(record);
    }
  }

  protected void fireStorageRecordModified(StorageRecord record)
  {
    for (Iterator<StorageRecordChangeListener> i = this.listeners.iterator(); i.hasNext(); )
    {
      i.next().modified(record);
    }
  }

  protected void fireStorageRecordDeleted(String name)
  {
    for (Iterator<StorageRecordChangeListener> i = this.listeners.iterator(); i.hasNext(); )
    {
      i.next().deleted(name);
    }
  }

  /**
   * Checks if a StorageRecord with the given name exists
   * 
   * @param name
   * @return true if found, false otherwise
   * @throws StorageException
   */
  public abstract boolean exists(String name) throws StorageException;

  /**
   * Renames the storage that it is working on.
   * 
   * @throws StorageException
   */
  public abstract void rename(String name) throws StorageException;

  /**
   * Provides access to all the StorageRecords under this storage. The state of the bulk operation cannot be guaranteed, as other threads can modify the
   * underlying storage while this is being generated.
   * 
   * @return
   * @throws StorageException
   */
  public abstract Iterator<StorageRecord> scan() throws StorageException;

  /**
   * Load a StorageRecord for the given name
   * 
   * @param name
   * @return null if the storage record does not exist, StorageRecord otherwise
   * @throws StorageException
   */
  public abstract StorageRecord loadRecord(String name) throws StorageException;

  /**
   * Persists the storage. If the name exists then it updates the state otherwise it adds the StorageItem.
   * 
   * @param storageRecord
   * @throws StorageException
   * @return the freshly created StorageRecord
   */
  public abstract StorageRecord saveRecord(StorageRecord storageRecord) throws StorageException;

  /**
   * Deletes a storage Item.
   * 
   * @param name
   * @return true if a StorageRecord was found and deleted, false otherwise
   * @throws StorageException
   */
  public abstract boolean deleteRecord(String name) throws StorageException;

  /**
   * Deletes the given Storage and all its contents.
   * 
   * @throws StorageException
   */
  public abstract void delete() throws StorageException;

  /**
   * Only drops the listeners. Subclasses that hold resources override this and call super first.
   */
  public void close()
  {
    this.listeners.clear();
  }

  // protected helpers
  /**
   * Deserializes an InputStream to the respective StoredClass. This is a protected helper for {@link StorageRecordPersistor} implementations
   */
  protected Object read(InputStream is) throws IOException
  {
    // Closing the reader also closes the supplied stream, so the caller must not reuse it after
    // this returns.
    try (InputStreamReader ir = new InputStreamReader(is, StandardCharsets.UTF_8))
    {
      StringBuilder sb = new StringBuilder();
      // The whole stream is buffered into a String in 8 KB (8192 char) chunks before parsing. An
      // empty stream gives an empty string, which Jackson rejects with an IOException.
      char[] buff = new char[8 * 1024];
      // A new mapper is created per call, so no mapper state is shared between reads.
      final ObjectMapper mapper = new ObjectMapper();
      int read = ir.read(buff);
      while (read != -1)
      {
        sb.append(buff, 0, read);
        read = ir.read(buff);
      }
      return mapper.readValue(sb.toString(), this.storedClass);
    }
  }

  /**
   * Serializes the stored Object into an OutputStream. This is a protected helper for {@link StorageRecordPersistor} implementations
   * 
   * @param os
   * @param storedObject
   * @throws IOException
   */
  protected void save(OutputStream os, Object storedObject) throws IOException
  {
    // Output is pretty-printed UTF-8 JSON. Closing the writer also closes the supplied stream, so
    // ownership of it passes to this method.
    try (OutputStreamWriter or = new OutputStreamWriter(os, StandardCharsets.UTF_8))
    {
      final ObjectMapper mapper = new ObjectMapper();
      String serializedData = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(storedObject);
      or.write(serializedData);
      or.flush();
    }
  }
}
