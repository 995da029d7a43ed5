/*
 * Makes an independent copy of a model by writing it to a JSON string with Jackson and reading
 * that string back into the same runtime class. Only what Jackson writes survives the trip, so
 * ignored fields or fields with no accessor come back unset.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ModelCloner {

	public static <T extends BaseModel> T clone(T metadata) throws ModelCloningException {
		try {
			ObjectMapper mapper = new ObjectMapper();

			final String json = mapper.writeValueAsString(metadata);

			@SuppressWarnings("unchecked")
			final T clone = (T) mapper.readValue(json, metadata.getClass());

			return clone;
		} catch (JsonProcessingException e) {
			// JsonProcessingException extends IOException, so its catch must come first; both wrap
			// the cause with the same message.
			throw new ModelCloningException(String.format("could not clone %s", metadata.toString()), e);
		} catch (IOException e) {
			throw new ModelCloningException(String.format("could not clone %s", metadata.toString()), e);
		}
	}
}
