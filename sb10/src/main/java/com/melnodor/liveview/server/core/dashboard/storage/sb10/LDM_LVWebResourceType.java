/*
 * Adapts each persistable, non-legacy dashboard resource type into the persistence layer's
 * ResourceType, building one instance per type in a static map when the class loads. Each instance
 * carries the dashboard storage schema, a copy of it translated for the persistence layer with a
 * storage-name prefix applied, and a DTM model class found by naming convention. Lookups go
 * through getLDMResourceTypeFor or values. Identity rests on the wrapped dashboard enum alone, so
 * equality and hashing agree across instances.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model.LVWebBaseModelSTM;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc.LVWebStorageRecordDTO;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.util.HashMap;
import java.util.Map;

public class LDM_LVWebResourceType implements ResourceType
{
    /**
     * Keyed by dashboard enum and filled only by the static block below, so any type left out
     * there maps to nothing.
     */
    private static Map<com.melnodor.liveview.server.core.dashboard.models.ResourceType, LDM_LVWebResourceType> mapper = new HashMap<com.melnodor.liveview.server.core.dashboard.models.ResourceType, LDM_LVWebResourceType>();

    /**
     * Runs once at class load; a constructor failure here surfaces as ExceptionInInitializerError
     * and leaves the class unusable.
     */
    static
    {
        com.melnodor.liveview.server.core.dashboard.models.ResourceType[] persistableRTypes = com.melnodor.liveview.server.core.dashboard.models.ResourceType.valuesSupporting(com.melnodor.liveview.server.core.dashboard.models.ResourceType.FEATURE.PERSISTABLE);
        for (com.melnodor.liveview.server.core.dashboard.models.ResourceType persistableRType : persistableRTypes)
        {
            // Legacy types get no entry, so getLDMResourceTypeFor returns null for them, as it
            // does for non-persistable types.
            if (!persistableRType.isLegacy())
                mapper.put(persistableRType, new LDM_LVWebResourceType(persistableRType, LiveViewProperties.SecondaryStorage.JDBC_TABLE_PREFIX));
        }
    }

    public static final LDM_LVWebResourceType getLDMResourceTypeFor(com.melnodor.liveview.server.core.dashboard.models.ResourceType lvwebResourceType)
    {
        return mapper.get(lvwebResourceType);
    }

    /**
     * Order follows HashMap iteration and is not defined; callers needing a stable order must
     * sort, as the store factory does by exportable name.
     */
    public static final LDM_LVWebResourceType[] values()
    {
        return mapper.values().toArray(new LDM_LVWebResourceType[mapper.size()]);
    }

    private com.melnodor.liveview.server.core.dashboard.models.ResourceType lvwebResourceTypeEnum;
    private StorageSchema lvWebStorageSchema;
    private com.melnodor.liveview.server.persistence.StorageSchema translatedLDMStorageSchema;
    private String storageNamePrefix;
    private Class<? extends LVWebBaseModelSTM> dtmStorageClazz;

    /**
     * @param lvwebResourceTypeEnum
     * @param storageNamePrefix
     */
    private LDM_LVWebResourceType(com.melnodor.liveview.server.core.dashboard.models.ResourceType lvwebResourceTypeEnum, String storageNamePrefix)
    {
        try
        {
            this.lvwebResourceTypeEnum = lvwebResourceTypeEnum;
            this.storageNamePrefix = storageNamePrefix;

            // A null prefix becomes empty so the later format call does not write the text null
            // into the storage name.
            if (this.storageNamePrefix == null)
                this.storageNamePrefix = "";

            this.lvWebStorageSchema = StorageSchemaProvider.getSchema(lvwebResourceTypeEnum);
            // Must come after the prefix is set, because translateSchema reads storageNamePrefix.
            this.translatedLDMStorageSchema = translateSchema(lvWebStorageSchema);

            // Built from the model class's simple name: a model class Alert gives
            // dtm.model.LVWebAlertSTM under the same package root.
            String dtmStorageClazzName = String.format("com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model.LVWeb%sSTM",
                    lvwebResourceTypeEnum.getClazz().getSimpleName());

            // A missing class is wrapped below; a class that exists but does not extend
            // LVWebBaseModelSTM makes asSubclass throw ClassCastException, which is not caught.
            this.dtmStorageClazz = Class.forName(dtmStorageClazzName).asSubclass(LVWebBaseModelSTM.class);

        }
        catch (ClassNotFoundException e)
        { throw new RuntimeException(String.format("could not load DTM storage class for %s", lvwebResourceTypeEnum.toString()), e); }
    }

    private com.melnodor.liveview.server.persistence.StorageSchema translateSchema(StorageSchema lvwebStorageSchema)
    {
        // Example: prefix lv_ and storage name alerts give lv_alerts; with the empty prefix the
        // name is unchanged.
        String storageName = String.format("%s%s", storageNamePrefix, lvwebStorageSchema.getStorageName());
        
        com.melnodor.liveview.server.persistence.StorageSchema ldmStorageSchema = new com.melnodor.liveview.server.persistence.StorageSchema(storageName);

        // Only system fields are copied, each by name and data type.
        for (StorageSchema.Field field : lvwebStorageSchema.getSystemFields())
        {
            ldmStorageSchema.addSystemField(field.getName(), field.getDataType());
        }

        // Primary key, identity key and content field are each optional and carried over only when
        // present; the content field is passed with a true flag.
        if (lvwebStorageSchema.getPrimaryKey() != null)
            ldmStorageSchema.setPrimaryKey(lvwebStorageSchema.getPrimaryKey().getName());
        if (lvwebStorageSchema.getIdentityKey() != null)
            ldmStorageSchema.setIdentityKey(lvwebStorageSchema.getIdentityKey().getName());
        if (lvwebStorageSchema.getContentField() != null)
            ldmStorageSchema.setContentField(lvwebStorageSchema.getContentField(), true);

        return ldmStorageSchema;
    }

    public com.melnodor.liveview.server.core.dashboard.models.ResourceType getLVWebResourceTypeEnum()
    {
        return lvwebResourceTypeEnum;
    }

    public StorageSchema getLVWebStorageSchema()
    {
        return lvWebStorageSchema;
    }

    public com.melnodor.liveview.server.persistence.StorageSchema getTranslatedLDMStorageSchema()
    {
        return translatedLDMStorageSchema;
    }

    public Class<? extends LVWebBaseModelSTM> getDTMStorageClazz()
    {
        return dtmStorageClazz;
    }

    /**
     * Every type reports the same record DTO class, whatever its dashboard model class.
     */
    public Class<? extends BaseModel> getClazz()
    {
        return LVWebStorageRecordDTO.class;
    }

    @Override
    public String getExportableName()
    {
        return lvwebResourceTypeEnum.getExportName();
    }


    @Override
    public String toString()
    {
        // Lowercased form of the enum's toString, so a value printing as ALERT prints as alert.
        return lvwebResourceTypeEnum.toString().toLowerCase();
    }           



    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only the wrapped enum, matching the field that equals compares.
        result = prime * result + ((lvwebResourceTypeEnum == null) ? 0 : lvwebResourceTypeEnum.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals an instance of this
        // class.
        if (getClass() != obj.getClass())
            return false;
        LDM_LVWebResourceType other = (LDM_LVWebResourceType) obj;
        // Enum constants are singletons, so comparing references is enough.
        if (lvwebResourceTypeEnum != other.lvwebResourceTypeEnum)
            return false;
        return true;
    }
}
