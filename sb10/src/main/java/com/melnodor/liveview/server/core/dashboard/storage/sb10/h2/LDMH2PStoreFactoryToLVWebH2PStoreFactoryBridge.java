/*
 * Supports bulk import and export of dashboard resources kept in H2. doStart opens one connection
 * from H2DBProvider and hands it to sb7Impl, whose per-type persistent stores do the reads and
 * writes. The public importMetaData converts each type's JSON array to models and passes them to
 * the private importMetaData, which applies the duplicate policy model by model inside one
 * transaction on that connection. exportMetaData loads every model of each requested type and
 * turns the list back into JSON. Both public methods are synchronized because they share the one
 * connection and switch its auto-commit; stop detaches the connection and closes it.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.h2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.H2DBProvider;
import com.melnodor.liveview.server.core.dashboard.storage.LVWebSB7PersistentStoreFactoryImpl;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.IdUtils;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LVWebBasePersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge extends LVWebBasePersistentStoreFactory {

    static final Logger LOGGER = LoggerFactory.getLogger(LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge.class);

    /**
     * Supplies the per-type persistent stores; it receives this class's connection in doStart and
     * null in stop.
     */
    private LVWebSB7PersistentStoreFactoryImpl sb7Impl;
    /**
     * Null until doStart runs; stop closes the connection but leaves the field set.
     */
    private Connection connection;

    public LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge(LVWebSB7PersistentStoreFactoryImpl sb7Impl) {
        this.sb7Impl = sb7Impl;
    }

    @Override
    protected void doStart() throws Exception {
        // The same connection is given to sb7Impl, and the private importMetaData switches
        // auto-commit and commits or rolls back on it, so doStart must run before any import.
        connection = H2DBProvider.getInstance().getConnection();
        sb7Impl.setConnection(connection);
    }

    /**
     * Each entry is handled on its own: its JSON array is converted to a list of that resource
     * type's model class, then imported, and its outcome is stored under the same key. A failure
     * for one type, including a conversion error, becomes an ERROR status with the exception
     * message and does not stop the other types. Example: the first entry imports cleanly and the
     * second holds malformed JSON, so the map has SUCCESS for the first and ERROR for the second.
     */
    public synchronized Map<ResourceType, DataStatus> importMetaData(Map<ResourceType, JsonNode> mappedDataToImport,
                                                        ServerUtilityDataProvider.DATA_POLICY dataPolicy) throws LiveViewException {
        Map<ResourceType, DataStatus> results = new HashMap<>();
        for (Map.Entry<ResourceType, JsonNode> entry : mappedDataToImport.entrySet()) {
            DataStatus dataStatus = null;
            // The cast sits outside the try, so a key that is not an LDM_LVWebResourceType throws
            // ClassCastException out of the whole call instead of producing an ERROR entry.
            LDM_LVWebResourceType type = (LDM_LVWebResourceType) entry.getKey();
            try {
                CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, type.getLVWebResourceTypeEnum().getClazz());
                List<BaseModel> lvWebBaseModels = objectMapper.convertValue(entry.getValue(), collectionType);
                dataStatus = importMetaData(type, dataPolicy, lvWebBaseModels);
                // The store is given the full converted list only when the status is SUCCESS;
                // ABORT and ERROR outcomes skip this call.
                if(dataStatus.getStatus().compareTo(DataStatus.STATUS.SUCCESS) == 0) {
                    ((H2PersistentStore)sb7Impl.getPersistentStore(type.getLVWebResourceTypeEnum())).fireResetedHACK(lvWebBaseModels.iterator());
                }
            } catch(Exception e) {
                dataStatus = new DataStatus(DataStatus.STATUS.ERROR, e.getMessage());
            }
            results.put(type, dataStatus);
        }
        return results;
    }

    /**
     * An IOException or StorageException for any type ends the call with EXPORT_DATA_FAILURE, so
     * no partial map is returned; each key must be an LDM_LVWebResourceType or the cast throws.
     */
    public synchronized Map<ResourceType, JsonNode> exportMetaData(Set<ResourceType> resourceTypes) throws LiveViewException {

        Map<ResourceType, JsonNode> results = new HashMap<>();

        try {

            Iterator<ResourceType> resourceIterator = resourceTypes.iterator();

            while (resourceIterator.hasNext()) {

                LDM_LVWebResourceType type = (LDM_LVWebResourceType) resourceIterator.next();

                List<BaseModel> allMetaData = new LinkedList<BaseModel>();

                // try-with-resources closes the store iterator even when reading fails; every
                // model the iterator yields for the type is held in memory before conversion.
                try (CloseableIterator<BaseModel> allMetaDataIterator = sb7Impl.getPersistentStore(type.getLVWebResourceTypeEnum()).load(null)) {
                    while (allMetaDataIterator.hasNext()) {
                        allMetaData.add(allMetaDataIterator.next());
                    }
                }
                results.put(type, objectMapper.convertValue(allMetaData, JsonNode.class));
            }
        } catch (IOException | StorageException e) {
            throw LiveViewExceptionType.EXPORT_DATA_FAILURE.error(e, e.getMessage());
        }
        return results;
    }

    /**
     * Runs every model of one type in a single transaction: auto-commit is switched off, each
     * model is checked and written, then one commit follows. Any of the caught exceptions rolls
     * back all models already written for this type, including an invalid GUID found partway
     * through the list.
     */
    private DataStatus importMetaData(LDM_LVWebResourceType type, ServerUtilityDataProvider.DATA_POLICY policy, List<? extends BaseModel> lvWebBaseModels) {
        LOGGER.info(String.format("Bulk import operation for '%s' started", type));
        DataStatus dataStatus = null;
        PersistentStore pStore = sb7Impl.getPersistentStore(type.getLVWebResourceTypeEnum());
        // Kept as a Boolean so that finally restores auto-commit only when its original value was
        // actually read.
        Boolean autoCommit = null;
        try {

            autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            Iterator< ? extends BaseModel> dataItr = lvWebBaseModels.iterator();
            while (dataItr.hasNext()) {
                BaseModel currentModel = dataItr.next();
                String guid = currentModel.getId();
                IdUtils.validateGUID(guid);
                String resourceIdentifier = type.getExportableName();
                // A non-null shell means the GUID is already stored: SKIP leaves the stored model,
                // ABORT stops the whole type, and any other policy saves over it; an unknown GUID
                // goes to importModel.
                Object fetched = pStore.loadShellById(guid);
                if (fetched != null) {
                    if (ServerUtilityDataProvider.DATA_POLICY.SKIP == policy) {
                        LOGGER.debug(String.format("'%s' with GUID '%s' already exists,skipping as per the 'SKIP' policy", resourceIdentifier, guid));
                    } else if (ServerUtilityDataProvider.DATA_POLICY.ABORT == policy) {
                        String message = String.format("'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy", resourceIdentifier, guid);
                        LOGGER.warn(message);
                        // The status is set before throwing so it stays ABORT, because the catch
                        // fills in ERROR only when the status is still null.
                        dataStatus = DataStatus.INSTANCE(DataStatus.STATUS.ABORT, message);
                        throw LiveViewExceptionType.IMPORT_DATA_FAILURE_ABORT_POLICY.error(message);
                    } else {
                        // override
                        LOGGER.debug(String.format("Overriding existing entity for '%s' with GUID '%s' as per the 'OVERRIDE' policy", resourceIdentifier, guid));
                        try {
                            pStore.save(currentModel, false);
                        } catch(StaleElementException e) {
                            // On a stale save the incoming model is cloned and given the stored
                            // model's modified date, so the clone is no longer older than the
                            // stored copy. Example: incoming date 100 and stored 150 make the
                            // first save stale, and the clone is saved with date 150 and the
                            // imported content.
                            BaseModel clone = ModelCloner.clone(currentModel);
                            clone.setModifiedDate(e.getLatest().getModifiedDate());
                            pStore.save(clone, false);
                        }
                    }
                } else {
                    LOGGER.debug(String.format("Importing the entity '%s' with GUID '%s' ", resourceIdentifier, guid));
                    pStore.importModel(currentModel);
                    LOGGER.debug(String.format("Imported the entity '%s' with GUID '%s' ", resourceIdentifier, guid));
                }
            }
            // The commit runs only after every model has been handled, and SUCCESS is set only
            // after the commit returns.
            connection.commit();
            LOGGER.info(String.format("Bulk import operation for '%s' completed with success", type));
            dataStatus = DataStatus.SUCCESS_INSTANCE();
        } catch (SQLException | LiveViewException | StorageException | ModelCloningException 
        | ElementNotFoundException | StaleElementException | RuntimeException e) {
            String message = String.format("Importing data for '%s' failed. Cause: '%s' ", type, e.getMessage());
            LOGGER.info(message);
            // A status already set to ABORT is kept; any other failure yields ERROR with the
            // message.
            if (dataStatus == null) {
                dataStatus = DataStatus.INSTANCE(DataStatus.STATUS.ERROR, message);
            }
            try {
                // A failed rollback is only logged, so the status is still returned to the caller.
                connection.rollback();
            } catch (SQLException e1) {
                LOGGER.warn(e1.getMessage());
            }
        } finally {
            if (autoCommit != null) {
                try {
                    connection.setAutoCommit(autoCommit);
                } catch (SQLException e) {
                    LOGGER.warn(e.getMessage());
                }
            }
        }
        return dataStatus;
    }

    @Override
    public void stop() throws LiveViewException {
        // The connection is detached from sb7Impl before it is closed; close errors are ignored
        // and super.stop still runs.
        sb7Impl.setConnection(null);
        if(connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // ignore
            }
        }
        super.stop();
    }
}
