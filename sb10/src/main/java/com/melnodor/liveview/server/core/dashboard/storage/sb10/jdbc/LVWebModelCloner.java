/*
 * Copies a storage record by cloning the dashboard model it wraps with the dashboard ModelCloner
 * and wrapping that copy in a new LVWebStorageRecordDTO; a cloning failure is rethrown as
 * MODEL_CLONING_EXCEPTION.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.ModelCloner;

class LVWebModelCloner implements ModelCloner {

	public <T extends BaseModel> T clone(T metadata) throws LiveViewException {
		try {
			// Any other BaseModel subtype fails this cast with ClassCastException, which is not
			// caught below.
			LVWebStorageRecordDTO record = (LVWebStorageRecordDTO)metadata;
			com.melnodor.liveview.server.core.dashboard.models.BaseModel clone = com.melnodor.liveview.server.core.dashboard.models.ModelCloner.clone(record
					.getLVWebBaseModel());
			@SuppressWarnings("unchecked")
			T newRecord = (T)new LVWebStorageRecordDTO(clone);
			return newRecord;
		}
		catch (ModelCloningException e) {
			throw LiveViewExceptionType.MODEL_CLONING_EXCEPTION.error(e.toString(), e);
		}
	}
}
