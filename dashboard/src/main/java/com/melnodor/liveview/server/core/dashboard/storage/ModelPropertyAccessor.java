/*
 * A contract to read and write a named property on a model record, passing any reflection failure
 * to the caller.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

public interface ModelPropertyAccessor {
	Object get(BaseModel record, String propertyId) throws ReflectiveOperationException;
	void set(BaseModel record, String propertyId, Object value) throws ReflectiveOperationException;
}
