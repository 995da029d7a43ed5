/*
 * Stores models of one resource type through JDBC, each row holding an LVWebStorageRecordDTO that
 * wraps a dashboard model. saveWithStaleCheck and process each do their work in one transaction at
 * READ_COMMITTED on a connection from getConnection. Each then commits or rolls back and restores
 * the connection's original isolation and auto-commit before releasing it. saveInTransaction is
 * the shared update step: it rejects records that are missing or older than the stored copy. When
 * the data source shares connections, a lock serializes these transactions.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.IdUtils;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDMModelToLVWebModelTranslator;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class LVWebJDBCModelPersistor extends JDBCModelPersistor {

    private LDM_LVWebResourceType ldmRTypeForLVWebRType;
    /**
     * Null unless the data source shares connections; when set, it keeps one thread's auto-commit,
     * isolation and commit or rollback from interleaving with another thread's on a shared
     * connection.
     */
    private Lock connectionTransactionLock;

    public LVWebJDBCModelPersistor(LDM_LVWebResourceType ldmRTypeForLVWebRType, LDMModelToLVWebModelTranslator translator, DataSourceInfo dataSourceInfo) {
        super(ldmRTypeForLVWebRType, new LVWebModelCloner(), new LVWebModelPropertyAccessor(ldmRTypeForLVWebRType, translator), dataSourceInfo, ldmRTypeForLVWebRType.getTranslatedLDMStorageSchema());
        this.ldmRTypeForLVWebRType = ldmRTypeForLVWebRType;
        connectionTransactionLock = dataSourceInfo.shareConnections() ? new ReentrantLock() : null;
    }

    /*
     * No numeric id is generated, as String IDs are used for all of the exportable resources.
     */
    protected Long getNextId() throws LiveViewException {
        return -1L;
    }

    protected void preProcessBeforeInsertion(BaseModel data) {
        // no-op
    }

    @Override
    protected void populateSystemFields(final BaseModel data, final ResultSet resultSet, final DataConverter dataConverter) throws LiveViewException {
        try {
            // newInstance needs an accessible no-argument constructor on the type's model class,
            // and its failures become JDBC_LIVEVIEW_ENTITY_CREATION_ERROR. The fresh model is
            // placed in the record before super.populateSystemFields receives it.
            LVWebStorageRecordDTO record = (LVWebStorageRecordDTO)data;
            // prepare the enclosed LVWeb domain object model
            record.setLVWebBaseModel(ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().getClazz().newInstance());
            super.populateSystemFields(record, resultSet, dataConverter);
        } catch (InstantiationException | IllegalAccessException e) {
            throw LiveViewExceptionType.JDBC_LIVEVIEW_ENTITY_CREATION_ERROR.error(e.getMessage(), e);
        }
    }

    @Override
    protected BaseModel populateModel(ResultSet resultSet, DataConverter dataConverter) throws LiveViewException {
        return super.populateModel(resultSet, dataConverter);
    }

    /**
     * Save the instance, but not if the persisted instance is newer than the memory instance
     * 
     * @param data
     * @return a copy of the instance as it was saved
     * @throws LiveViewException
     * @throws StaleElementException
     * @throws ElementNotFoundException
     */
    BaseModel saveWithStaleCheck(BaseModel data, DataConverter dataConverter) throws LiveViewException, StaleElementException, ElementNotFoundException,
                                                                             StorageException {
        Connection localConnection = null;
        try {
            // The lock is taken before the connection is obtained; in the outer finally it is
            // released after the connection is released.
            if (connectionTransactionLock != null) {
                connectionTransactionLock.lock();
            }
            localConnection = getConnection();
            // These stay null until their step has run, so finally commits, rolls back or restores
            // only what was actually changed; if getAutoCommit fails, nothing is rolled back or
            // restored.
            Boolean autoCommit = null;
            Integer transactionIsolation = null;
            Boolean commit = null;
            try {
                autoCommit = localConnection.getAutoCommit();
                transactionIsolation = localConnection.getTransactionIsolation();
                localConnection.setAutoCommit(false);
                // From here on any failure leads to a rollback, because commit becomes true only
                // after the save returns.
                commit = false;
                localConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                BaseModel savedMetaData = saveInTransaction(data, dataConverter);
                commit = true;
                // The commit in finally runs before this value reaches the caller.
                return savedMetaData;
            } catch (LiveViewException | ElementNotFoundException | StaleElementException e) {
                commit = false;
                throw e;
            } catch (SQLException e) {
                commit = false;
                throw new StorageException(e);
            } finally {
                // A failing commit or rollback throws StorageException from this finally block,
                // and the isolation and auto-commit restores below then do not run.
                if (commit != null) {
                    if (commit) {
                        try {
                            localConnection.commit();
                        } catch (SQLException e) {
                            throw new StorageException(e);
                        }
                    } else {
                        try {
                            localConnection.rollback();
                        } catch (SQLException e) {
                            throw new StorageException(e);
                        }
                    }
                }
                if (transactionIsolation != null) {
                    try {
                        localConnection.setTransactionIsolation(transactionIsolation);
                    } catch (SQLException e) {
                        throw new StorageException(e);
                    }
                }
                if (autoCommit != null) {
                    try {
                        localConnection.setAutoCommit(autoCommit);
                    } catch (SQLException e) {
                        throw new StorageException(e);
                    }
                }
            }
        } finally {
            releaseConnection(localConnection);
            if (connectionTransactionLock != null) {
                connectionTransactionLock.unlock();
            }
        }
    }

    /**
     * Reads the stored record by GUID inside the caller's open transaction. It throws
     * ElementNotFoundException when no record exists, and StaleElementException carrying the
     * stored model when the incoming modified date is strictly earlier. Example: incoming 100
     * against stored 120 is stale, while 120 or 130 against stored 120 is saved. This method does
     * not commit; the caller's transaction does.
     */
    private BaseModel saveInTransaction(BaseModel data, DataConverter dataConverter) throws LiveViewException, ElementNotFoundException,
                                                                                    StaleElementException {
        LVWebStorageRecordDTO incomingMetaData = (LVWebStorageRecordDTO)data;
        LVWebStorageRecordDTO existingMetaData = (LVWebStorageRecordDTO)read(data.getGuid(), dataConverter);
        if (existingMetaData == null) {
            throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, data.getId()));
        }
        if (incomingMetaData.getLVWebBaseModel().getModifiedDate() < existingMetaData.getLVWebBaseModel().getModifiedDate()) {
            throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, data.getId()),
                                            existingMetaData.getLVWebBaseModel());
        }
        return save(data, dataConverter);
    }

    /**
     * Applies a batch in one transaction in a fixed order: creations, then updates, then deletes,
     * collecting the results into a new Batch with the same resource type and identifier. Any
     * failure, such as a missing or stale update, rolls back every earlier step of the batch.
     * Lock, connection and restore handling match saveWithStaleCheck.
     */
    Batch process(Batch batch, DataConverter dataConverter) throws LiveViewException, StaleElementException, ElementNotFoundException,
                                                            StorageException {
        Connection localConnection = null;
        try {
            if (connectionTransactionLock != null) {
                connectionTransactionLock.lock();
            }
            localConnection = getConnection();
            Boolean autoCommit = null;
            Integer transactionIsolation = null;
            Boolean commit = null;
            try {
                autoCommit = localConnection.getAutoCommit();
                transactionIsolation = localConnection.getTransactionIsolation();
                localConnection.setAutoCommit(false);
                commit = false;
                localConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                Batch processedBatch = new Batch(batch.getResourceType(), batch.getIdentifier());
                // Each creation is wrapped in a record for create, and the model inside the
                // returned record is collected.
                for (com.melnodor.liveview.server.core.dashboard.models.BaseModel data : batch.getCreations()) {
                    processedBatch.addCreation(((LVWebStorageRecordDTO)create(new LVWebStorageRecordDTO(data), dataConverter)).getLVWebBaseModel());
                }
                // Updates go through the same stale check as saveWithStaleCheck, so one outdated
                // update fails the whole batch.
                for (com.melnodor.liveview.server.core.dashboard.models.BaseModel data : batch.getUpdates()) {
                    processedBatch.addUpdate(((LVWebStorageRecordDTO)saveInTransaction(new LVWebStorageRecordDTO(data),
                                                                                       dataConverter)).getLVWebBaseModel());
                }
                // Deletes record a clone of the caller's model, not a stored copy; a cloning
                // failure becomes StorageException and rolls back the batch.
                for (com.melnodor.liveview.server.core.dashboard.models.BaseModel data : batch.getDeletes()) {
                    delete(data.getId());
                    processedBatch.addDelete(ModelCloner.clone(data));
                }
                commit = true;
                return processedBatch;
            } catch (LiveViewException | StaleElementException | ElementNotFoundException e) {
                commit = false;
                throw e;
            } catch (SQLException | ModelCloningException e) {
                commit = false;
                throw new StorageException(e);
            } finally {
                if (commit != null) {
                    if (commit) {
                        try {
                            localConnection.commit();
                        } catch (SQLException e) {
                            throw new StorageException(e);
                        }
                    } else {
                        try {
                            localConnection.rollback();
                        } catch (SQLException e) {
                            throw new StorageException(e);
                        }
                    }
                }
                if (transactionIsolation != null) {
                    try {
                        localConnection.setTransactionIsolation(transactionIsolation);
                    } catch (SQLException e) {
                        throw new StorageException(e);
                    }
                }
                if (autoCommit != null) {
                    try {
                        localConnection.setAutoCommit(autoCommit);
                    } catch (SQLException e) {
                        throw new StorageException(e);
                    }
                }
            }
        } finally {
            releaseConnection(localConnection);
            if (connectionTransactionLock != null) {
                connectionTransactionLock.unlock();
            }
        }
    }

    /**
     * Uses IdUtils.validateGUID, the same check the H2 bridge applies to each model on import.
     */
    protected void validateGUID(String guid) throws LiveViewException {
        IdUtils.validateGUID(guid);
    }

}
