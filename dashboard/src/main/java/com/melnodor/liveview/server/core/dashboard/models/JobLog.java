package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One entry of a job's progress log: the task that wrote it, its kind, its message and, for
 * errors, details such as a stack trace.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobLog {

	public static enum TYPE {
		INFO, ERROR;
	}

	private String							name;
	private TYPE							type;
	private String							message;
	private String							details;

	public JobLog() {

	}

	/**
	 * An INFO entry without details.
	 */
	public JobLog(String name, String message) {
		this(name, TYPE.INFO, message, null);
	}

	public JobLog(String name, TYPE type, String message, String details) {
		this.name = name;
		this.type = type;
		this.message = message;
		this.details = details;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
