/*
 * Describes how one resource type is laid out in storage: a storage name, an optional
 * post-migration name, an ordered set of named system fields mapped to Java property names, and
 * optional primary-key, identity-key and content-field choices. System fields must be added before
 * they can be chosen as primary or identity key, because those setters look the name up and reject
 * unknown ones. The content field must be a name that is not a system field. clone rebuilds a copy
 * through the same public methods, so the same checks run again.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import java.util.Collection;
import java.util.LinkedHashMap;

public class StorageSchema implements Cloneable {

    /**
     * One column-like entry holding the storage name, the Java property it is read from, its type,
     * and an optional size hint that is null when none was given.
     */
    public static class Field {

        private String name;
        private Class<?> dataType;
        private String propertyName;
        private Integer suggestedSize;

        /**
         * Delegates with a null size hint.
         */
        public Field(String name, String propertyName, Class<?> dataType) {
            this(name, propertyName, dataType, null);
        }

        public Field(String name, String propertyName, Class<?> dataType, Integer suggestedSize) {
            this.name = name;
            this.dataType = dataType;
            this.propertyName = propertyName;
            this.suggestedSize = suggestedSize;
        }

        public String getName() {
            return name;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public Class<?> getDataType() {
            return dataType;
        }

        public Integer getSuggestedSize() {
            return suggestedSize;
        }

        /**
         * The suggested size is left out of the text.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Field [name=");
            builder.append(this.name);
            builder.append(", propertyName=");
            builder.append(this.propertyName);
            builder.append(", dataType=");
            builder.append(this.dataType);
            builder.append("]");
            return builder.toString();
        }

    }

    private String storageName;
    private String postMigrationStorageName;
    /**
     * LinkedHashMap keeps fields in insertion order, so getSystemFields and clone see them in the
     * order they were added.
     */
    private LinkedHashMap<String, Field> systemFields;
    /**
     * Both keys hold the Field object itself, looked up from systemFields when set.
     */
    private Field primaryKey;
    private Field identityKey;
    private String contentField;

    public StorageSchema(String storageName) {
        this.storageName = storageName;
        this.systemFields = new LinkedHashMap<String, StorageSchema.Field>();
    }

    public String getStorageName() {
        return this.storageName;
    }

    public void setPostMigrationStorageName(String postMigrationStorageName) {
        this.postMigrationStorageName = postMigrationStorageName;
    }

    public String getPostMigrationStorageName() {
        return postMigrationStorageName;
    }

    public Field addSystemField(String name, String propertyName, Class<?> dataType, Integer suggestedSize) {
        // Names must be unique: a second field with the same name throws instead of replacing the
        // first.
        if (this.systemFields.containsKey(name)) {
            throw new IllegalArgumentException(String.format("System Field with name as '%s' already exists.", name));
        }
        Field field = new Field(name, propertyName, dataType, suggestedSize);
        this.systemFields.put(name, field);
        return field;
    }

    public Collection<Field> getSystemFields() {
        // Returns the map's live values view in insertion order, not a copy.
        return this.systemFields.values();
    }

    public Field getSystemField(String name) {
        return this.systemFields.get(name);
    }

    public Field getSystemFieldByPropertyName(String propertyName) {
        // Linear search in insertion order, where the first field whose property name matches
        // wins. A null argument throws NullPointerException once any field exists.
        for (Field field: this.systemFields.values()) {
            if (propertyName.equals(field.getPropertyName())) {
                return field;
            }
        }
        return null;
    }

    public void setPrimaryKey(String fieldName) {
        // Only a name already added through addSystemField is accepted.
        Field field = this.systemFields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException(String.format("%s does not exist in schema as system field", fieldName));
        }
        this.primaryKey = field;
    }

    public Field getPrimaryKey() {
        return this.primaryKey;
    }

    public void setIdentityKey(String fieldName) {
        Field field = this.systemFields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException(String.format("%s does not exist in schema as system field", fieldName));
        }
        this.identityKey = field;
    }

    public Field getIdentityKey() {
        return identityKey;
    }

    public void setContentField(String fieldName) {
        Field field = this.systemFields.get(fieldName);
        // The check is the opposite of the key setters: the content field must not be a system
        // field name. A null name passes unless null was used as a system field name.
        if (field != null) {
            throw new IllegalArgumentException(String.format("%s is already defined as system field", fieldName));
        }
        this.contentField = fieldName;
    }

    public String getContentField() {
        return this.contentField;
    }

    @Override
    public StorageSchema clone() throws CloneNotSupportedException {
        // Fields are re-added in their original order. The keys are set afterwards by name, so
        // they point at the clone's own Field objects.
        StorageSchema clone = new StorageSchema(this.storageName);
        for (Field field: this.getSystemFields()) {
            clone.addSystemField(field.getName(), field.getPropertyName(), field.getDataType(), field.getSuggestedSize());
        }
        clone.setPostMigrationStorageName(this.postMigrationStorageName);
        if (this.getPrimaryKey() != null) {
            clone.setPrimaryKey(this.getPrimaryKey().getName());
        }
        if (this.getIdentityKey() != null) {
            clone.setIdentityKey(this.getIdentityKey().getName());
        }
        // Called even when the content field is null.
        clone.setContentField(this.getContentField());
        return clone;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StorageSchema [storageName=");
        builder.append(this.storageName);
        builder.append(", systemFields=");
        builder.append(this.systemFields);
        builder.append(", primaryKey=");
        builder.append(this.primaryKey);
        builder.append(", contentField=");
        builder.append(this.contentField);
        builder.append("]");
        return builder.toString();
    }

}
