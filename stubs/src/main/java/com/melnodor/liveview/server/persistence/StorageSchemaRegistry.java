// Stand-in for the host server's class com.melnodor.liveview.server.persistence.StorageSchemaRegistry.
package com.melnodor.liveview.server.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The storage schemas of the resource types, per data source. A registration without a data
 * source name applies to every data source that has none of its own for the type. Registering
 * again replaces the earlier schema.
 */
public final class StorageSchemaRegistry {

    private static final Map<String, Map<ResourceType, StorageSchema>> SCHEMAS = new HashMap<String, Map<ResourceType, StorageSchema>>();

    private StorageSchemaRegistry() {
    }

    public static synchronized void registerStorageSchema(String dataSourceName, ResourceType type, StorageSchema schema) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(schema, "schema");
        SCHEMAS.computeIfAbsent(dataSourceName, k -> new HashMap<ResourceType, StorageSchema>()).put(type, schema);
    }

    /**
     * @return the schema for the type in the data source, or null when none is registered
     */
    public static synchronized StorageSchema getStorageSchema(String dataSourceName, ResourceType type) {
        Map<ResourceType, StorageSchema> schemas = SCHEMAS.get(dataSourceName);
        StorageSchema schema = schemas == null ? null : schemas.get(type);
        if (schema == null && dataSourceName != null) {
            schemas = SCHEMAS.get(null);
            schema = schemas == null ? null : schemas.get(type);
        }
        return schema;
    }
}
