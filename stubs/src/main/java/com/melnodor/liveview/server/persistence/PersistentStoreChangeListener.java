// Stand-in for the host server's class com.melnodor.liveview.server.persistence.PersistentStoreChangeListener.
package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * Told by a BasePersistentStore of changes, on the thread that made them, after they were stored.
 */
public interface PersistentStoreChangeListener {

    void added(BaseModel data);

    void modified(BaseModel initialData, BaseModel modifiedData);

    void deleted(BaseModel data);

    /**
     * The store's content was replaced as a whole (an import).
     */
    void reseted();
}
