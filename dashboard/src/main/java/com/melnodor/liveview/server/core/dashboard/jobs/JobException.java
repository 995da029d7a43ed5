package com.melnodor.liveview.server.core.dashboard.jobs;

/**
 * Thrown when a Job fails for a reason other than invalid input or missing rights.
 */
public class JobException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobException() {
		super();
	}

	public JobException(String message) {
		super(message);
	}

	public JobException(Throwable cause) {
		super(cause);
	}

	public JobException(String message, Throwable cause) {
		super(message, cause);
	}
}
