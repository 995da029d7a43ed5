// Stand-in for the host server's class com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor.
package com.melnodor.liveview.server.persistence.store.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.List;

/**
 * Keeps the models of one resource type in one table of a JDBC database, a row per model keyed
 * by its GUID.
 */
public interface IJDBCModelPersistor {

    /**
     * Creates the table when it does not exist.
     */
    void initialize() throws LiveViewException;

    /**
     * A model without GUID gets a new one.
     *
     * @return a copy of the model as stored
     */
    BaseModel create(BaseModel data, DataConverter dataConverter) throws LiveViewException;

    /**
     * @return the model with the GUID, or null
     */
    BaseModel read(String guid, DataConverter dataConverter) throws LiveViewException;

    /**
     * Stores the model over the row of its GUID, as modified now.
     *
     * @return a copy of the model as stored
     */
    BaseModel save(BaseModel data, DataConverter dataConverter) throws LiveViewException;

    /**
     * @return whether a row was deleted
     */
    boolean delete(String guid) throws LiveViewException;

    /**
     * @param query null for every model
     */
    List<BaseModel> search(SearchQuery query, DataConverter dataConverter) throws LiveViewException;

    /**
     * Stores the models as they are, all in one database transaction.
     */
    DataStatus importData(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy,
            DataConverter dataConverter);

    /**
     * Releases the connection the persistor keeps, if any.
     */
    void close();
}
