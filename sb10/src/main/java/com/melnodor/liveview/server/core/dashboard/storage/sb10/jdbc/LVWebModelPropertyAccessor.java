/*
 * Reads and writes storage record fields by name. The constructor maps each system field name in
 * the resource type's LVWeb storage schema to its property name. get and set translate the field
 * name, unwrap the dashboard model through the translator, and call the accessor that
 * ModelPropertyAccessorFactory returns for the model's class. Failures are rethrown as
 * IllegalArgumentException naming the property.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.core.dashboard.storage.ModelPropertyAccessorFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDMModelToLVWebModelTranslator;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.ModelPropertyAccessor;

import java.util.HashMap;

class LVWebModelPropertyAccessor implements ModelPropertyAccessor {

	private LDMModelToLVWebModelTranslator translator;
	private HashMap<String, String> fieldNameToPropertyNameMap;

	public LVWebModelPropertyAccessor(LDM_LVWebResourceType lvwebResourceType,
			LDMModelToLVWebModelTranslator translator) {
		this.translator = translator;
		fieldNameToPropertyNameMap = new HashMap<String, String>();

		StorageSchema schema = lvwebResourceType.getLVWebStorageSchema();

		// Only system fields are mapped, so any other field name looks up to null and a null
		// property name reaches the accessor.
		for (StorageSchema.Field field : schema.getSystemFields()) {
			fieldNameToPropertyNameMap.put(field.getName(), field.getPropertyName());
		}
	}

	@Override
	public Object get(BaseModel data, String fieldName) throws LiveViewException {

		String propertyName = fieldNameToPropertyNameMap.get(fieldName);

		// Any exception, including a LiveViewException from parse, becomes an
		// IllegalArgumentException whose message names the storage record class.
		try {
			com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel = translator.parse(data);
			return ModelPropertyAccessorFactory.getPropertyAccessor(lvWebBaseModel.getClass()).get(lvWebBaseModel,
					propertyName);
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("cannot find %s in %s", propertyName, data.getClass()
					.getName()), e);
		}

	}

	@Override
	public void set(BaseModel data, String fieldName, Object value) throws LiveViewException {

		String propertyName = fieldNameToPropertyNameMap.get(fieldName);

		// parse sits outside the try here, so its exceptions propagate unchanged, unlike in get;
		// the error message below names the dashboard model class instead.
		com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel = translator.parse(data);
		try {

			ModelPropertyAccessorFactory.getPropertyAccessor(lvWebBaseModel.getClass()).set(lvWebBaseModel,
					propertyName, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("cannot find %s in %s", propertyName, lvWebBaseModel
					.getClass().getName()), e);

		}
	}

}
