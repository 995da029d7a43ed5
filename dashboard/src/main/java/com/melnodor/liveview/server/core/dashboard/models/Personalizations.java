/*
 * Records one set of personalizations per resource type: overrides map an original resource id to
 * the id of its personalized replacement, and deletes hold ids to be hidden. The constructor fills
 * both maps with an empty entry for each personalizable type, so the add and remove methods can
 * look a type up without a null check. Only the outer maps are copied by the setters.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name="dbpersonalizations", postMigrationName="dbpersonalizations_migrated")
@Content(enabled = true)
public class Personalizations  extends BaseModel{

	private Map<ResourceType, Map<String, String>> overrides = new HashMap<>();
	private Map<ResourceType, Set<String>> deletes = new HashMap<>();

	public Personalizations() {
		super();
		
		// Initialize maps to prevent NPEs
		for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSONALIZABLE)) {
			// This covers DASHBOARD, PAGE, CARD, LINKAGE, QUERY and PREFERENCES; any other type
			// has no entry.
			overrides.put(type, new HashMap<>());
			deletes.put(type, new HashSet<>());
		}
	}

	public Map<ResourceType, Map<String, String>> getOverrides() {
		return overrides;
	}

	public void setOverrides(Map<ResourceType, Map<String, String>> overrides) {
		// Only the outer map is copied; the inner maps stay shared with the caller, and types the
		// caller omits no longer have entries.
		this.overrides = new HashMap<>(overrides);
	}
	
	public void addOverride(ResourceType type, String originalId, String personalizationId) {
		// A type with no entry, such as PERMISSION, makes get return null and this throws
		// NullPointerException.
		overrides.get(type).put(originalId, personalizationId);
	}
	
	public void removeOverride(ResourceType type, String originalId) {
		overrides.get(type).remove(originalId);
	}
	
	public Map<ResourceType, Set<String>> getDeletes() {
		return deletes;
	}
	
	public void setDeletes(Map<ResourceType, Set<String>> deletes) {
		this.deletes = new HashMap<>(deletes);
	}
	
	public void addDelete(ResourceType type, String deletedId) {
		// Sets ignore a repeated id, so deleting the same id twice records it once.
		deletes.get(type).add(deletedId);
	}

}
