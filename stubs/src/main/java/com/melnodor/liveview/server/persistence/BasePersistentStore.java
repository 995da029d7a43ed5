// Stand-in for the host server's class com.melnodor.liveview.server.persistence.BasePersistentStore.
package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A store of the models of one resource type, identified by GUID. create and delete tell the
 * change listeners after the change; subclasses tell them of their other changes with the fire
 * methods.
 */
public abstract class BasePersistentStore {

    protected final ResourceType type;
    private final List<PersistentStoreChangeListener> listeners = new CopyOnWriteArrayList<PersistentStoreChangeListener>();

    protected BasePersistentStore(ResourceType type) {
        if (type == null) {
            throw new IllegalArgumentException("no resource type given");
        }
        this.type = type;
    }

    /**
     * Prepares the store for use; nothing to do here.
     */
    public void start() throws LiveViewException {
    }

    /**
     * Releases what the store holds; nothing here.
     */
    public void stop() throws LiveViewException {
    }

    /**
     * @return the model as stored
     */
    public BaseModel create(BaseModel data) throws LiveViewException {
        BaseModel created = doCreate(data);
        fireAdded(created);
        return created;
    }

    protected abstract BaseModel doCreate(BaseModel data) throws LiveViewException;

    /**
     * @return the model with the GUID, or null
     */
    public abstract BaseModel loadById(String guid) throws LiveViewException;

    /**
     * @param query null for every model
     */
    public abstract List<BaseModel> search(SearchQuery query) throws LiveViewException;

    /**
     * Deletes the model with the GUID; the listeners are told when it existed.
     */
    public void delete(String guid) throws LiveViewException {
        BaseModel existing = loadById(guid);
        doDelete(guid);
        if (existing != null) {
            fireDeleted(existing);
        }
    }

    protected abstract void doDelete(String guid) throws LiveViewException;

    /**
     * Stores the models as they are (GUID and dates kept), in one transaction; a model whose GUID
     * is stored already is handled as the policy says.
     */
    public abstract DataStatus importdata(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy);

    /**
     * Prepares a model for creation: a GUID when it has none, the creation time when it has none,
     * and the modification time equal to the creation time when it has none.
     */
    protected BaseModel preCreationRoutine(BaseModel data) {
        if (data.getGuid() == null || data.getGuid().trim().isEmpty()) {
            data.setGuid(Util_LDM.getGUID());
        }
        if (data.getCreatedDate() == null) {
            data.setCreatedDate(System.currentTimeMillis());
        }
        if (data.getModifiedDate() == null) {
            data.setModifiedDate(data.getCreatedDate());
        }
        if (data.getType() == null) {
            data.setType(type);
        }
        return data;
    }

    /**
     * Prepares a model for saving: it is modified now.
     */
    protected BaseModel preModificationRoutine(BaseModel data) {
        data.setModifiedDate(System.currentTimeMillis());
        if (data.getType() == null) {
            data.setType(type);
        }
        return data;
    }

    public boolean addPersistentStoreChangeListener(PersistentStoreChangeListener listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    protected void fireAdded(BaseModel data) {
        for (PersistentStoreChangeListener listener : listeners) {
            listener.added(data);
        }
    }

    protected void fireModified(BaseModel initialData, BaseModel modifiedData) {
        for (PersistentStoreChangeListener listener : listeners) {
            listener.modified(initialData, modifiedData);
        }
    }

    protected void fireDeleted(BaseModel data) {
        for (PersistentStoreChangeListener listener : listeners) {
            listener.deleted(data);
        }
    }

    protected void fireReseted() {
        for (PersistentStoreChangeListener listener : listeners) {
            listener.reseted();
        }
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), type);
    }
}
