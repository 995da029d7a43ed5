/*
 * Reads and writes the fields of a BaseMetaData model by name. ogElemId and ogElemModifiedDate are
 * handled here, and any other name is passed up to the named-model accessor, which in turn falls
 * back to the base accessor's fixed fields and bean introspection.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

public class BaseMetaDataPropertyAccessor extends BaseNamedModelPropertyAccessor {

    @Override
    public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
        // The cast runs before the name check, so a model that is not a BaseMetaData fails with
        // ClassCastException even for inherited names such as id.
        BaseMetaData castedData = (BaseMetaData) data;

        if (fieldName.equals("ogElemId")) {
            return castedData.getOgElemId();
        } else if (fieldName.equals("ogElemModifiedDate")) {
            return castedData.getOgElemModifiedDate();
        } else {
            return super.get(data, fieldName);
        }
    }

    @Override
    public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
        BaseMetaData castedData = (BaseMetaData) data;
        if (fieldName.equals("ogElemId")) {
            castedData.setOgElemId((String) value);
        } else if (fieldName.equals("ogElemModifiedDate")) {
            // The value must be a Long or null; an Integer here fails the cast.
            castedData.setOgElemModifiedDate((Long) value);
        } else {
            super.set(data, fieldName, value);
        }
    }
}
