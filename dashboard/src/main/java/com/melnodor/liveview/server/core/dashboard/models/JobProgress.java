/*
 * Holds a job's reported status, a fractional progress value and an ordered list of log entries,
 * for JSON output. Logs start as an empty list and grow through addLog.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobProgress {


	private String							status;
    /**
     * A Double rather than a double, so an unset progress stays null and is left out of the JSON.
     */
    private Double 						progress;
	private List<JobLog> 					logs;

	public JobProgress() {
		this.logs = new LinkedList<JobLog>();
	}

	public Double getProgress() {
		return progress;
	}

	public void setProgress(Double progress) {
		this.progress = progress;
	}

	public List<JobLog> getLogs() {
		return logs;
	}

	public void setLogs(List<JobLog> logs) {
		// Copied, so later changes to the caller's list do not reach this object; a null argument
		// throws NullPointerException.
		this.logs = new LinkedList<JobLog>(logs);
	}

	public void addLog(JobLog log) {
		this.logs.add(log);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

}
