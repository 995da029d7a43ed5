/*
 * Describes a job as a JSON-serializable record: a name, a display name, a description, the output
 * media types it can produce, and its parameter descriptors keyed by parameter name. Both the
 * Jackson 1 and Jackson 2 annotations are present, so either library leaves null fields out of the
 * JSON. Media types are held as strings so they serialize plainly, and they are turned back into
 * MediaType objects on demand.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobMetaInfo {

	private String							name;
	private String							displayName;
	private String							description;
	private String[]						contentTypes;

	private Map<String, JobParameterMetaInfo> parameters;

	public JobMetaInfo() {

	}

	public JobMetaInfo(String name, String displayName, String description, MediaType[] outputMediaTypes) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;

		// A null outputMediaTypes array throws NullPointerException here; an empty one gives an
		// empty contentTypes array.
		contentTypes = new String[outputMediaTypes.length];
		for (int i = 0; i < outputMediaTypes.length; i++)
			contentTypes[i] = outputMediaTypes[i].toString();

		// Only this constructor creates the map; after the no-arg constructor, addParameter needs
		// setParameters to run first.
		this.parameters = new HashMap<String, JobParameterMetaInfo>();
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getContentTypes() {
		return contentTypes;
	}

	@JsonIgnore
	@org.codehaus.jackson.annotate.JsonIgnore
	public MediaType[] getContentTypesAsMediaType() {

		// MediaType.valueOf rebuilds each entry; two entries give a two-element array in the same
		// order.
		MediaType[] mediaTypes = new MediaType[contentTypes.length];
		for (int i = 0; i < contentTypes.length; i++)
			mediaTypes[i] = MediaType.valueOf(contentTypes[i]);

		return mediaTypes;
	}

	public void setContentTypes(String[] contentTypes) {
		// Every entry is parsed before the field is assigned, so one malformed entry throws
		// IllegalArgumentException and leaves the old value in place.
		for (int i = 0; i < contentTypes.length; i++)
			MediaType.valueOf(contentTypes[i]); // will fail if not in
												// compliance

		this.contentTypes = contentTypes;
	}

	public Map<String, JobParameterMetaInfo> getParameters() {
		return this.parameters;
	}

	public void setParameters(Map<String, JobParameterMetaInfo> parameters) {

		// The incoming map's keys are ignored; entries are re-keyed by each value's getName, so a
		// duplicate name throws partway through.
		this.parameters = new HashMap<String, JobParameterMetaInfo>();

		for (JobParameterMetaInfo parameterMetaInfo : parameters.values())
			addParameter(parameterMetaInfo);

	}

	public void addParameter(JobParameterMetaInfo parameterMetaInfo) {

		String name = parameterMetaInfo.getName();

		// Parameter names must be unique; a second parameter with the same name is rejected rather
		// than replacing the first.
		if (parameters.containsKey(name))
			throw new IllegalArgumentException();

		this.parameters.put(name, parameterMetaInfo);
	}

}
