/*
 * Callbacks a PersistentStore invokes synchronously after a successful create, save, delete or
 * reset, receiving the affected models.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

import java.util.Iterator;

public interface PersistentStoreChangeListener {

    public void added(BaseModel addedData);

    public void modified(BaseModel modifiedData);

    public void deleted(BaseModel deletedData);

    public void reseted(Iterator<BaseModel> resettedData);
}
