/*
 * Builds one StorageSchema per ResourceType once, when the class is first loaded, by reading
 * annotations on the type's model class and all its superclasses. Types with no model class get no
 * schema, so getSchema rejects them. After the static block has run, the map is only read.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;
import com.melnodor.liveview.server.core.dashboard.SuggestedSize;
import com.melnodor.liveview.server.core.dashboard.SystemField;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.lang.reflect.Field;
import java.util.HashMap;

public class StorageSchemaProvider {

    /**
     * Filled only by the static initializer. A throw there surfaces as ExceptionInInitializerError
     * on first use of the class.
     */
    private static HashMap<ResourceType, StorageSchema> schemas = new HashMap<ResourceType, StorageSchema>();
    static {
        for (ResourceType type: ResourceType.values()) {
            Class<?> clazz = type.getClazz();
            if (clazz == null) {
                continue;
            }
            Content content = clazz.getAnnotation(Content.class);
            Storage storage = clazz.getAnnotation(Storage.class);

            //
            // Default storage name is ResourceType.toString() followed by "s"
            // * If storage annotation is specified and name field is specified, its used instead
            //
            String storageName = type.toString() + "s";
            String postMigrationStorageName = null;
            // A Storage annotation replaces the default name and also supplies the post-migration
            // name. Without it, the post-migration name stays null.
            if (storage != null && storage.name() != null) {
                storageName = storage.name();
                postMigrationStorageName = storage.postMigrationName();
            }

            StorageSchema schema = new StorageSchema(storageName);
            schema.setPostMigrationStorageName(postMigrationStorageName);
            // Walks from the model class up through its superclasses, so subclass fields are
            // registered before inherited ones. A field name already used lower in the hierarchy
            // makes addSystemField throw.
            while(clazz != null) {
                for (Field field: clazz.getDeclaredFields()) {
                    SystemField sysField = field.getAnnotation(SystemField.class);
                    if (sysField != null) {
                        String name = sysField.name();
                        // A blank annotation name, such as "  ", falls back to the Java field
                        // name.
                        if (name.trim().length() == 0) {
                            name = field.getName();
                        }
                        Integer suggestedSize = null;
                        // The size hint is read only for String fields; on other types the
                        // annotation is ignored.
                        if (field.getType().equals(String.class) && field.getAnnotation(SuggestedSize.class) != null) {
                            suggestedSize = field.getAnnotation(SuggestedSize.class).value();
                        }
                        schema.addSystemField(name, field.getName(), field.getType(), suggestedSize);
                        if (sysField.primary()) {
                            // Only one primary field is allowed across the whole class hierarchy,
                            // and the same holds for identity fields below.
                            if (schema.getPrimaryKey() != null) {
                                throw new IllegalArgumentException(String.format("Too many primary fields in %s", type.toString()));
                            }
                            // The key is looked up by the name the field was registered under.
                            schema.setPrimaryKey(name);
                        }

                        if (sysField.identity()) {
                            if (schema.getIdentityKey() != null) {
                                throw new IllegalArgumentException(String.format("Too many identity fields in %s", type.toString()));
                            }
                            schema.setIdentityKey(name);
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }

            //
            // The content field is "data" unless a content annotation is specified with enabled set to false
            //
            if (content == null || content.enabled()) {
                // If a system field is already named "data", setContentField throws here.
                schema.setContentField("data");
            }

            schemas.put(type, schema);
        }
    }

    public static StorageSchema getSchema(ResourceType type) {
        StorageSchema sc = StorageSchemaProvider.schemas.get(type);
        // Null means the type had no model class when the table was built.
        if (sc == null) {
            throw new IllegalArgumentException(String.format("%s does not have a storage schema", type.toString()));
        }
        return sc;
    }
}
