// Stand-in for the host server's class com.melnodor.liveview.server.persistence.store.dtm.DTMPersistentStore.
package com.melnodor.liveview.server.persistence.store.dtm;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.liveview.server.persistence.BasePersistentStore;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.GenericBaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A store keeping each model as a managed object (a StorageTransactionalModel of the class in
 * managedEntityClazz) in transactional memory. The helpers here must run inside a transaction
 * (com.kabira.platform.Transaction).
 */
public abstract class DTMPersistentStore extends BasePersistentStore {

    /**
     * The operations of a DTM store, used to name its transactions.
     */
    public enum DTM_OPERATION {
        CREATE,
        LOAD,
        QUERY,
        MODIFY,
        DELETE,
        IMPORT
    }

    /** The managed class holding this store's models; set by the subclass before start. */
    protected Class<? extends StorageTransactionalModel> managedEntityClazz;

    private final Set<String> managedServices = Collections.synchronizedSet(new LinkedHashSet<String>());

    protected DTMPersistentStore(ResourceType type) {
        super(type);
    }

    /**
     * Names the services (groups of nodes) whose objects this store works on.
     */
    protected void registerManagedServices(String... serviceNames) {
        for (String serviceName : serviceNames) {
            if (serviceName == null) {
                throw new IllegalArgumentException("no service name given");
            }
            managedServices.add(serviceName);
        }
    }

    /**
     * The scope for queries over the service's objects. This stand-in is one node, so the scope
     * is the local one.
     */
    protected QueryScope preferredQueryScopeInTransaction(String serviceName) {
        if (!managedServices.contains(serviceName)) {
            throw new IllegalArgumentException(String.format("service %s is not registered with %s", serviceName, this));
        }
        return QueryScope.LOCAL;
    }

    /**
     * @return the live object of the class (or a subclass) with that GUID, or null
     */
    protected StorageTransactionalModel getStoredTransactionalModel(Class<? extends StorageTransactionalModel> clazz,
            String guid) {
        if (guid == null) {
            return null;
        }
        for (StorageTransactionalModel stm : ManagedObject.extent(clazz, QueryScope.LOCAL, LockMode.WRITELOCK)) {
            if (guid.equals(stm.id)) {
                return stm;
            }
        }
        return null;
    }

    /**
     * Copies the model's author, dates and content (serialized bytes of a GenericBaseModel, or
     * none) into the object. The object's id stays.
     */
    protected void setBaseModelToSTM(BaseModel baseModel, StorageTransactionalModel stm) {
        stm.author = baseModel.getAuthor();
        stm.createdDate = baseModel.getCreatedDate();
        stm.modifiedDate = baseModel.getModifiedDate();
        if (baseModel instanceof GenericBaseModel) {
            Object content = ((GenericBaseModel) baseModel).getContent();
            if (content != null && !(content instanceof byte[])) {
                throw new IllegalArgumentException(String.format("the content of %s is not serialized", baseModel));
            }
            stm.content = content == null ? null : ((byte[]) content).clone();
        }
    }

    /**
     * A GenericBaseModel of the object: GUID, author, dates, this store's type and the serialized
     * content as bytes.
     */
    protected BaseModel getBaseModelFromSTM(StorageTransactionalModel stm) {
        GenericBaseModel model = new GenericBaseModel(-1L);
        model.setGuid(stm.id);
        model.setAuthor(stm.author);
        model.setCreatedDate(stm.createdDate);
        model.setModifiedDate(stm.modifiedDate);
        model.setType(type);
        model.setContent(stm.content == null ? null : stm.content.clone());
        return model;
    }
}
