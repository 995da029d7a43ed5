package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.persistence.BasePersistentStore;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/***
 * the class acts as a bridge between a
 * {@link LVWebBasePersistentStoreFactory} and a
 * {@link LVWebSB10AbstractPStorePersistentFactory} by registering the
 * LDM-based persistent store of each supported resource type
 *
 */

public class LDMPStoreFactoryToLVWebPStoreFactoryBridge extends LVWebBasePersistentStoreFactory
{
    private LVWebSB10AbstractPStorePersistentFactory typeSpecificLVWebPFactoryImpl;

    protected LDMPStoreFactoryToLVWebPStoreFactoryBridge(LVWebSB10AbstractPStorePersistentFactory lvWebSB10AbstractTypeSpecificPersistentFactory)
    {
        typeSpecificLVWebPFactoryImpl = lvWebSB10AbstractTypeSpecificPersistentFactory;
    }


    @Override
    public void doStart() throws Exception
    {

        // take the storage type from the type-specific persistent store factory
        switch (typeSpecificLVWebPFactoryImpl.getStorageType())
        {
            case JDBC :
                // This replaces the H2 type that start() set before calling doStart.
                setStorageType(BasePersistentStoreFactory.PSTORE_TYPE.JDBC);
                break;
            case DTM :
                setStorageType(BasePersistentStoreFactory.PSTORE_TYPE.DTM);
                break;
            default :
                // Only JDBC and DTM are supported. Any other type fails here, and start() reports
                // it as ERROR_STARTING_DATA_STORE.
                throw new IllegalStateException(String.format("%s is not supported", typeSpecificLVWebPFactoryImpl.getStorageType().toString()));
        }

        // store the LDM-based persistent stores for each resource type

        for (ResourceType resourceType : getSupportedResources())
        {
            // Each store is keyed by the LDM resource type, whose equality depends only on the
            // wrapped dashboard enum.
            BasePersistentStore ldmStoreImpl = getLDMPStoreBridge(resourceType).getLDMBasedPersistentStoreImpl();
            stores.put(resourceType, ldmStoreImpl);
        }
    }

    private LVWebPStoreToLDMPStoreBridge getLDMPStoreBridge(ResourceType type) throws StorageException
    {
        // start() only adds LDM_LVWebResourceType instances to the supported set, so this cast
        // holds for those. The type-specific factory must return an LVWebPStoreToLDMPStoreBridge,
        // or the second cast throws ClassCastException.
        LDM_LVWebResourceType ldm_LVWebResourceType = (LDM_LVWebResourceType) type;
        return (LVWebPStoreToLDMPStoreBridge) typeSpecificLVWebPFactoryImpl.getPersistentStore(ldm_LVWebResourceType.getLVWebResourceTypeEnum());
    }


    /**
     * Builds a JSON array of dashboard models, one per input model, in input order. An empty list
     * gives an empty array.
     */
    protected JsonNode getJsonNode(List<BaseModel> data, ResourceType resourceType) throws IOException
    {
        try
        {
            // get the suitable Ldm to lvweb translator for the passed resourceType
            LDMModelToLVWebModelTranslator modelTranslator = getLDMPStoreBridge(resourceType).getTranslator();

            // translate models
            List<com.melnodor.liveview.server.core.dashboard.models.BaseModel> lvWebBaseModels = new ArrayList<com.melnodor.liveview.server.core.dashboard.models.BaseModel>(data.size());
            for (BaseModel ldmBaseModel : data)
                lvWebBaseModels.add(modelTranslator.parse(ldmBaseModel));

            // convert to JsonNode to get to underlying data
            return objectMapper.convertValue(lvWebBaseModels, JsonNode.class);
        }
        catch (StorageException e)
        { throw new IOException(e); }
    }


    protected List<BaseModel> getBaseModels(ResourceType resourceType, JsonNode jsonNode) throws LiveViewException
    {
        try
        {
            // get the suitable Ldm to lvweb translator for the passed resourceType
            LDMModelToLVWebModelTranslator modelTranslator = getLDMPStoreBridge(resourceType).getTranslator();

            // deserialise the rows in jsonNode into a List of appropriate LVWeb BaseModels, as declared by the resourceType that is passed
            CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, ((LDM_LVWebResourceType) resourceType).getLVWebResourceTypeEnum().getClazz());
            // The element class comes from the dashboard enum, so each row becomes the concrete
            // dashboard model subclass that convert expects.
            List<? extends com.melnodor.liveview.server.core.dashboard.models.BaseModel> lvWebBaseModels = objectMapper.convertValue(jsonNode, collectionType);

            // translate lvWebBaseModels into LDM BaseModels
            List<BaseModel> ldmBaseModels = new ArrayList<BaseModel>(lvWebBaseModels.size());
            for (com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel : lvWebBaseModels)
            {
                BaseModel ldmBaseModel = modelTranslator.convert(lvWebBaseModel);
                // Set after conversion so every returned model carries the passed resource type,
                // whatever the translator assigned.
                ldmBaseModel.setType(resourceType);     // set the resource type on the translated model
                ldmBaseModels.add(ldmBaseModel);
            }

            return ldmBaseModels;
        }
        catch (StorageException e)
        { throw LiveViewExceptionType.IMPORT_DATA_FAILURE.error(e, new Object[] { e.getMessage() }); }
    }

}
