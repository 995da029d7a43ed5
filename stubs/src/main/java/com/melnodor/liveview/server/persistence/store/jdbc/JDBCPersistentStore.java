// Stand-in for the host server's class com.melnodor.liveview.server.persistence.store.jdbc.JDBCPersistentStore.
package com.melnodor.liveview.server.persistence.store.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.BasePersistentStore;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.StorageSchemaRegistry;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * A store keeping one resource type in a JDBC data source named in the settings (see
 * DataSourceInfo). The type's storage schema must be registered with StorageSchemaRegistry;
 * start() makes the persistor (createJDBCModelPersistor) and its table.
 */
public abstract class JDBCPersistentStore extends BasePersistentStore {

    private final String dataSourceRefName;
    private final DataSourceInfo dataSourceInfo;
    private final DataConverter dataConverter;
    private volatile IJDBCModelPersistor persistor;

    /**
     * @throws LiveViewException when the data source is not configured
     */
    protected JDBCPersistentStore(ResourceType type, String dataSourceRefName, DataConverter dataConverter)
            throws LiveViewException {
        super(type);
        if (dataConverter == null) {
            throw new IllegalArgumentException("no data converter given");
        }
        this.dataSourceRefName = dataSourceRefName;
        this.dataConverter = dataConverter;
        try {
            this.dataSourceInfo = DataSourceInfo.getDataSourceInfo(dataSourceRefName);
        } catch (SQLException e) {
            throw LiveViewExceptionType.ERROR_STARTING_DATA_STORE.error(e, e.getMessage());
        }
    }

    /**
     * A persistor working over the given connection (for stores without a data source of their
     * own; the stores of this stand-in always have one).
     */
    protected abstract IJDBCModelPersistor createJDBCModelPersistor(Connection connection);

    /**
     * A persistor working over connections of the data source.
     */
    protected abstract IJDBCModelPersistor createJDBCModelPersistor(DataSourceInfo dataSourceInfo);

    @Override
    public void start() throws LiveViewException {
        if (persistor == null) {
            if (StorageSchemaRegistry.getStorageSchema(dataSourceRefName, type) == null) {
                throw LiveViewExceptionType.ERROR_STARTING_DATA_STORE.error(
                        String.format("no storage schema is registered for %s", type));
            }
            persistor = createJDBCModelPersistor(dataSourceInfo);
        }
        persistor.initialize();
        super.start();
    }

    @Override
    public void stop() throws LiveViewException {
        if (persistor != null) {
            persistor.close();
        }
        super.stop();
    }

    @Override
    protected BaseModel doCreate(BaseModel data) throws LiveViewException {
        IJDBCModelPersistor p = requirePersistor();
        preCreationRoutine(data);
        return p.create(data, dataConverter);
    }

    @Override
    public BaseModel loadById(String guid) throws LiveViewException {
        return requirePersistor().read(guid, dataConverter);
    }

    @Override
    public List<BaseModel> search(SearchQuery query) throws LiveViewException {
        return requirePersistor().search(query, dataConverter);
    }

    @Override
    protected void doDelete(String guid) throws LiveViewException {
        requirePersistor().delete(guid);
    }

    @Override
    public DataStatus importdata(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy) {
        IJDBCModelPersistor p = persistor;
        if (p == null) {
            return DataStatus.INSTANCE(DataStatus.STATUS.ERROR, String.format("the store of %s has not been started", type));
        }
        return p.importData(dataToImport, policy, dataConverter);
    }

    private IJDBCModelPersistor requirePersistor() throws LiveViewException {
        IJDBCModelPersistor p = persistor;
        if (p == null) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(String.format("the store of %s has not been started", type));
        }
        return p;
    }
}
