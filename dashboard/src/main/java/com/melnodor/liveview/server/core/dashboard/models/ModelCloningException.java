/*
 * Checked exception for a failed model copy, offering the standard Exception constructors, each
 * passing its arguments straight to the superclass.
 */
package com.melnodor.liveview.server.core.dashboard.models;

public class ModelCloningException extends Exception {

	private static final long serialVersionUID = -5103017524266434616L;

	public ModelCloningException() {
		super();
	}

	public ModelCloningException(String message) {
		super(message);
	}

	public ModelCloningException(Throwable cause) {
		super(cause);
	}

	public ModelCloningException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModelCloningException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
