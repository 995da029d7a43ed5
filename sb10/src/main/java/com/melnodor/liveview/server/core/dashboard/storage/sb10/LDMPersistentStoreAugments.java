package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.List;

/**
 * Additional persistent store operations that run in a transaction or check
 * for stale data.
 */
public interface LDMPersistentStoreAugments
{

    /**
     * Returns a list of all models matching the query.
     * 
     * @param query
     * @return models in a list
     */
    List<BaseModel> searchInTransaction(SearchQuery query) throws LiveViewException;

    /**
     * Loads the model with the given ID in a transaction.
     * 
     * @param id of some BaseModel
     */
    BaseModel loadByIdInTransaction(String id) throws LiveViewException;

    /**
     * Saves an object, checking that it is not stale.
     *
     * @param data     object whose data to be saved
     * @throws StaleElementException when the stored element is stale
     * @throws ElementNotFoundException when the element is not found
     * @throws StorageException general storage system exception
     */
    BaseModel saveWithStaleCheck(BaseModel data) throws LiveViewException, StaleElementException, ElementNotFoundException, StorageException;

    
    /**
     * Processes a batch of store operations.
     */
    Batch process(Batch batch) throws LiveViewException, StaleElementException, ElementNotFoundException, StorageException;

}
