/*
 * Carries one job parameter's description as a plain bean. Jackson can fill it through the
 * no-argument constructor and the setters, while the four-argument constructor builds it in one
 * step. A null name, description or type is left out of the JSON.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Describes one parameter of a job: its name, description, type (as Class.getName(), e.g. "int"
 * or "java.io.InputStream") and whether it is required.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobParameterMetaInfo {

	private String							name;
	private String							description;
	private String							type;
	/**
	 * A primitive, so it defaults to false and is always written to JSON, since NON_NULL never
	 * drops a primitive.
	 */
	private boolean							required;

	public JobParameterMetaInfo() {

	}

	public JobParameterMetaInfo(String name, String description, String type, boolean required) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
