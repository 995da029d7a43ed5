// Stand-in for the host server's class com.melnodor.liveview.server.persistence.BasePersistentStoreFactory.
package com.melnodor.liveview.server.persistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A component's persistent stores, one per resource type, as registered with the server
 * (LiveViewServer.registerPersistentStoreFactory) so that the server can export and import the
 * component's data as JSON per resource type. Subclasses fill the stores when they start.
 */
public abstract class BasePersistentStoreFactory {

    public enum PSTORE_TYPE {
        H2,
        JDBC,
        DTM
    }

    protected final Map<ResourceType, BasePersistentStore> stores = new ConcurrentHashMap<ResourceType, BasePersistentStore>();
    protected volatile boolean started;
    private volatile PSTORE_TYPE storageType;

    public abstract void start() throws LiveViewException;

    /**
     * Stops every store and forgets them.
     */
    public void stop() throws LiveViewException {
        LiveViewException failure = null;
        for (BasePersistentStore store : stores.values()) {
            try {
                store.stop();
            } catch (LiveViewException e) {
                failure = e;
            }
        }
        stores.clear();
        started = false;
        if (failure != null) {
            throw failure;
        }
    }

    protected void setStorageType(PSTORE_TYPE storageType) {
        this.storageType = storageType;
    }

    /**
     * The resource types this factory keeps, the ones an export of everything covers.
     */
    public abstract Set<ResourceType> getSupportedResources();

    /**
     * Every stored model of each type, as a JSON array per type. A failure on any type fails the
     * whole export.
     */
    public Map<ResourceType, JsonNode> exportMetaData(Set<ResourceType> resourceTypes) throws LiveViewException {
        requireStarted();
        Map<ResourceType, JsonNode> results = new HashMap<ResourceType, JsonNode>();
        for (ResourceType type : resourceTypes) {
            BasePersistentStore store = stores.get(type);
            if (store == null) {
                throw LiveViewExceptionType.EXPORT_DATA_FAILURE.error(String.format("%s is not kept here", type));
            }
            try {
                results.put(type, getJsonNode(store.search(null), type));
            } catch (IOException e) {
                throw LiveViewExceptionType.EXPORT_DATA_FAILURE.error(e, e.getMessage());
            }
        }
        return results;
    }

    /**
     * Imports each type's JSON array into its store, each type on its own: a failing type is
     * reported in its DataStatus and the other types still run.
     */
    public Map<ResourceType, DataStatus> importMetaData(Map<ResourceType, JsonNode> mappedDataToImport,
            ServerUtilityDataProvider.DATA_POLICY dataPolicy) throws LiveViewException {
        requireStarted();
        Map<ResourceType, DataStatus> results = new HashMap<ResourceType, DataStatus>();
        for (Map.Entry<ResourceType, JsonNode> entry : mappedDataToImport.entrySet()) {
            ResourceType type = entry.getKey();
            BasePersistentStore store = stores.get(type);
            DataStatus status;
            if (store == null) {
                status = DataStatus.INSTANCE(DataStatus.STATUS.ERROR, String.format("%s is not kept here", type));
            } else {
                try {
                    status = store.importdata(getBaseModels(type, entry.getValue()), dataPolicy);
                } catch (LiveViewException | RuntimeException e) {
                    status = DataStatus.INSTANCE(DataStatus.STATUS.ERROR, e.getMessage());
                }
            }
            results.put(type, status);
        }
        return results;
    }

    /**
     * The models as a JSON array. Every factory here overrides this, or the export that calls it.
     */
    protected JsonNode getJsonNode(List<BaseModel> data, ResourceType resourceType) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The models of a JSON array. Every factory here overrides this, or the import that calls it.
     */
    protected List<BaseModel> getBaseModels(ResourceType resourceType, JsonNode jsonNode) throws LiveViewException {
        throw new UnsupportedOperationException();
    }

    private void requireStarted() {
        if (!started) {
            throw new IllegalStateException(String.format("%s has not been started", getClass().getSimpleName()));
        }
    }
}
