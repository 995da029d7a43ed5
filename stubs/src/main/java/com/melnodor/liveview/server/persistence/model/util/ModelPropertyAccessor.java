// Stand-in for the host server's class com.melnodor.liveview.server.persistence.model.util.ModelPropertyAccessor.
package com.melnodor.liveview.server.persistence.model.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * Reads and writes a model's system fields by their schema names.
 */
public interface ModelPropertyAccessor {

    Object get(BaseModel data, String fieldName) throws LiveViewException;

    void set(BaseModel data, String fieldName, Object value) throws LiveViewException;
}
