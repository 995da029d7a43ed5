package com.melnodor.liveview.server.core.dashboard.jobs;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

/**
 * The result of a Job, readable as any of the media types its JobInfo produces.
 */
public interface JobOutput {

	/**
	 * @return name of the output, e.g. a file name
	 */
	public String getName();

	/**
	 * @param mediaType
	 *            one of the media types the job produces
	 * @return the output in the given media type
	 * @throws IllegalArgumentException
	 *             if the media type is not supported
	 */
	public Object getEntity(MediaType mediaType) throws IllegalArgumentException, IOException;

	/**
	 * @param mediaType
	 *            one of the media types the job produces
	 * @return the length of the output in the given media type, -1 if not known in advance
	 */
	public long getLength(MediaType mediaType) throws IllegalArgumentException, IOException;
}
