package com.melnodor.liveview.server.core.dashboard.jobs;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

/**
 * Holds a result object that is served as is for JSON, the media type of jobs that do not name
 * their own.
 */
public class SimpleJobOutput implements JobOutput {

	private String name;
	private Object entity;

	public SimpleJobOutput(String name, Object entity) {
		this.name = name;
		this.entity = entity;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getEntity(MediaType mediaType) throws IllegalArgumentException, IOException {
		if (mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
			// The object itself; its serialization is left to the caller.
			return entity;
		}
		throw new IllegalArgumentException("Unsupported MediaType[" + mediaType + "]");
	}

	@Override
	public long getLength(MediaType mediaType) throws IllegalArgumentException, IOException {
		// Length not known in advance
		return -1;
	}
}
