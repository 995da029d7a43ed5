/*
 * Links a source card to a target card by their ids, with a free-form mapping of values, on top of
 * the fields BaseMetaData supplies. Null fields are left out of the JSON, and final accessors keep
 * subclasses from changing how the fields are read or written.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.SuggestedSize;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Linkage extends BaseMetaData {

	/**
	 * Annotated the same way as targetCardId below.
	 */
	@SystemField
	@SuggestedSize(36)
	private String						sourceCardId;
	@SystemField
	@SuggestedSize(36)
	private String						targetCardId;
	private Map<String, Object>			mapping;

	public final String getSourceCardId() {
		return sourceCardId;
	}

	public final void setSourceCardId(String sourceCardId) {
		this.sourceCardId = sourceCardId;
	}

	public final String getTargetCardId() {
		return targetCardId;
	}

	public final void setTargetCardId(String targetCardId) {
		this.targetCardId = targetCardId;
	}

	/**
	 * Returns the stored copy itself, so callers that change it change this linkage.
	 */
	public final Map<String, Object> getMapping() {
		return mapping;
	}

	public final void setMapping(Map<String, Object> mappings) {
		// A null mapping stays null and is omitted from the JSON; otherwise the caller's map is
		// copied so its later changes do not show here.
		this.mapping = mappings == null ? null : new HashMap<String, Object>(mappings);
	}

}
