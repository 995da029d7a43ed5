/*
 * Reads and writes public fields of StorageTransactionalModel objects by reflection, looking each
 * field up by name. The resource type's storage schema decides which fields are enums. Enum values
 * are stored as strings and are turned back into constants when read, so callers always see enum
 * constants.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;

import java.lang.reflect.Field;

class STMPropertyAccessor implements ObjectPropertyAccessor<StorageTransactionalModel>{
    private StorageSchema schema;

    STMPropertyAccessor(LDM_LVWebResourceType rType) {
        this.schema = rType.getLVWebStorageSchema();
    }

    @Override
    public Object get(StorageTransactionalModel ogObject, String name) throws LiveViewException {
        try {
            // getField finds only public fields, inherited ones included, which is why the model
            // classes declare their fields public.
            final Field field = ogObject.getClass().getField(name);
            Object value = field.get(ogObject);

            // perform enum conversion
            final Class<?> dataType = schema.getSystemField(name).getDataType();
            if (dataType.isEnum() && value != null) {
                // The stored string must be a constant name; an unset field reads as null.
                value = Enum.valueOf(dataType.asSubclass(Enum.class), String.valueOf(value));
            }

            return value;
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            // Reflection failures come out as an unchecked IllegalArgumentException, not as the
            // declared LiveViewException.
            throw new IllegalArgumentException(String.format("cannot find %s in %s", name, ogObject.getClass().getName()), e);
        }
    }

    @Override
    public void set(StorageTransactionalModel ogObject, String name, Object value) throws LiveViewException {
        // A null value is ignored, so set cannot clear a field. Its previous value stays.
        if (value != null) {
            try {
                final Field field = ogObject.getClass().getField(name);
    
                // perform enum conversion
                final Class<?> dataType = schema.getSystemField(name).getDataType();
                if (dataType.isEnum()) {
                    // The enum is stored through toString, while get reads it back through
                    // Enum.valueOf, which expects the constant's name. The round trip therefore
                    // holds only when the enum's toString returns its name.
                    value = String.valueOf(value);
                }
    
                field.set(ogObject, value);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                throw new IllegalArgumentException(String.format("cannot find %s in %s", name, ogObject.getClass().getName()), e);
            }
        }
    }
}
