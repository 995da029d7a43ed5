// Stand-in for the host server's class com.melnodor.liveview.server.persistence.StorageSchema.
package com.melnodor.liveview.server.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How one resource type is stored: a storage (table) name, system fields kept as columns of their
 * own (in the order added), a primary key, an optional identity key and an optional content field
 * holding the whole serialized model.
 */
public class StorageSchema {

    private final String storageName;
    private final Map<String, Class<?>> systemFields = new LinkedHashMap<String, Class<?>>();
    private String primaryKey;
    private String identityKey;
    private String contentField;
    private boolean largeContent;

    public StorageSchema(String storageName) {
        if (storageName == null || storageName.trim().isEmpty()) {
            throw new IllegalArgumentException("no storage name given");
        }
        this.storageName = storageName;
    }

    public String getStorageName() {
        return storageName;
    }

    public void addSystemField(String name, Class<?> dataType) {
        if (systemFields.containsKey(name)) {
            throw new IllegalArgumentException(String.format("%s is already a system field of %s", name, storageName));
        }
        if (name.equals(contentField)) {
            throw new IllegalArgumentException(String.format("%s is the content field of %s", name, storageName));
        }
        systemFields.put(name, dataType);
    }

    /**
     * Name to data type, in the order the fields were added.
     */
    public Map<String, Class<?>> getSystemFields() {
        return Collections.unmodifiableMap(systemFields);
    }

    public Class<?> getSystemFieldType(String name) {
        return systemFields.get(name);
    }

    public void setPrimaryKey(String fieldName) {
        requireSystemField(fieldName);
        this.primaryKey = fieldName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * A second field whose values are unique.
     */
    public void setIdentityKey(String fieldName) {
        requireSystemField(fieldName);
        this.identityKey = fieldName;
    }

    public String getIdentityKey() {
        return identityKey;
    }

    /**
     * @param fieldName the field holding the serialized model, not a system field
     * @param largeContent whether the content may exceed an ordinary string column
     */
    public void setContentField(String fieldName, boolean largeContent) {
        if (fieldName != null && systemFields.containsKey(fieldName)) {
            throw new IllegalArgumentException(String.format("%s is a system field of %s", fieldName, storageName));
        }
        this.contentField = fieldName;
        this.largeContent = largeContent;
    }

    public String getContentField() {
        return contentField;
    }

    public boolean isLargeContent() {
        return largeContent;
    }

    private void requireSystemField(String fieldName) {
        if (!systemFields.containsKey(fieldName)) {
            throw new IllegalArgumentException(String.format("%s is not a system field of %s", fieldName, storageName));
        }
    }
}
