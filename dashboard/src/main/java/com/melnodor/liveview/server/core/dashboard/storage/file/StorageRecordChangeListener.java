package com.melnodor.liveview.server.core.dashboard.storage.file;

/**
 * Hears the changes of the records of a StorageRecordPersistor.
 */
public interface StorageRecordChangeListener
{
  void added(StorageRecord record);

  void modified(StorageRecord record);

  void deleted(String name);
}
