/*
 * Extends the base accessor with the name, tags and desc fields of BaseNamedModel, and delegates
 * any other field name to the base class.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.BaseNamedModel;

public class BaseNamedModelPropertyAccessor extends BaseModelPropertyAccessor {

    @Override
    public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
        // Every model passed here must be a BaseNamedModel, because the cast happens before any
        // name is checked; tags is read and written as a single String.
        BaseNamedModel castedData = (BaseNamedModel) data;

        if (fieldName.equals("name")) {
            return castedData.getName();
        } else if (fieldName.equals("tags")) {
            return castedData.getTags();
        } else if (fieldName.equals("desc")) {
            return castedData.getDesc();
        } else {
            return super.get(data, fieldName);
        }
    }

    @Override
    public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
        // The same cast-first rule applies to writes, and all three values must be Strings or
        // null.
        BaseNamedModel castedData = (BaseNamedModel) data;
        if (fieldName.equals("name")) {
            castedData.setName((String) value);
        } else if (fieldName.equals("tags")) {
            castedData.setTags((String) value);
        } else if (fieldName.equals("desc")) {
            castedData.setDesc((String) value);
        } else {
            super.set(data, fieldName, value);
        }
    }
}
