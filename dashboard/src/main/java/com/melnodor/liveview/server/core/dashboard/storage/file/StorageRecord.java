package com.melnodor.liveview.server.core.dashboard.storage.file;

/**
 * One stored object under its name, with the time it was last modified.
 */
public class StorageRecord
{
  private final String name;
  private final Object data;
  private final long lastModified;

  public StorageRecord(String name, Object data, long lastModified)
  {
    this.name = name;
    this.data = data;
    this.lastModified = lastModified;
  }

  public String getName()
  {
    return name;
  }

  public Object getData()
  {
    return data;
  }

  public long lastModified()
  {
    return lastModified;
  }

  /**
   * Name, time and data, as StorageRecordZipFilePersistor's main prints the records it reads.
   */
  @Override
  public String toString()
  {
    return "StorageRecord[name=" + name + ", lastModified=" + lastModified + ", data=" + data + "]";
  }
}
