/*
 * Holds one principal's entry for a user listing as a plain bean filled through setters.
 * privileged is a primitive flag. hasCreations and hasPersonalizations are Boolean, so they can
 * stay null and be dropped from the JSON.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A principal known from the permissions, as the admin users listing shows it. The creations and
 * personalizations flags are null for a privileged user.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class User {

	private String name;
	private String displayName;
	/**
	 * Primitive, so it is always present in the JSON, false unless set.
	 */
	private boolean privileged;
	private Boolean hasCreations;
	private Boolean hasPersonalizations;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isPrivileged() {
		return privileged;
	}

	public void setPrivileged(boolean privileged) {
		this.privileged = privileged;
	}

	/**
	 * Jackson treats an is-prefixed getter as a property only for primitive boolean, so this
	 * Boolean getter needs the annotation to be written as hasCreations.
	 */
	@JsonProperty("hasCreations")
	public Boolean isHasCreations() {
		return hasCreations;
	}

	public void setHasCreations(Boolean hasCreations) {
		this.hasCreations = hasCreations;
	}

	/**
	 * Needed for the same reason as on isHasCreations.
	 */
	@JsonProperty("hasPersonalizations")
	public Boolean isHasPersonalizations() {
		return hasPersonalizations;
	}

	public void setHasPersonalizations(Boolean hasPersonalizations) {
		this.hasPersonalizations = hasPersonalizations;
	}
}
