package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.client.JobFuture;
import com.melnodor.liveview.server.core.dashboard.models.JobLog;
import com.melnodor.liveview.server.core.dashboard.models.JobMetaInfo;
import com.melnodor.liveview.server.core.dashboard.models.JobProgress;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * The handle of one job started by JobExecutorImpl.execute_async. Progress and logs come from the
 * job's LoggingJobProgressMonitor; the output is converted to the type given to execute_async.
 */
class JobFutureImpl implements JobFuture {

	private JobExecutorImpl executor;
	private String id;
	private Job job;
	private LoggingJobProgressMonitor progressMonitor;
	private JobMetaInfo jobMetaInfo;
	private Class<?> outputType;
	private List<String> fileIds;
	/**
	 * How many log entries getUnreadProgressLogs has handed out so far.
	 */
	private int logsRead;

	JobFutureImpl(JobExecutorImpl executor, String id, Job job, LoggingJobProgressMonitor progressMonitor, JobMetaInfo jobMetaInfo,
	        Class<?> outputType, List<String> fileIds) {
		this.executor = executor;
		this.id = id;
		this.job = job;
		this.progressMonitor = progressMonitor;
		this.jobMetaInfo = jobMetaInfo;
		this.outputType = outputType;
		this.fileIds = fileIds;
	}

	String getId() {
		return id;
	}

	Job getJob() {
		return job;
	}

	JobMetaInfo getJobMetaInfo() {
		return jobMetaInfo;
	}

	List<String> getFileIds() {
		return fileIds;
	}

	/**
	 * The job's status (CREATED, RUNNING, ERRORED, COMPLETED), its progress as a fraction from 0
	 * to 1 (null when not known) and all its logs so far.
	 */
	@Override
	public JobProgress getProgress() {
		JobProgress jobProgress = new JobProgress();
		jobProgress.setStatus(job.getStatus().name());
		jobProgress.setProgress(progressMonitor.getProgress());
		jobProgress.setLogs(getLogs());
		return jobProgress;
	}

	@Override
	public synchronized List<JobLog> getUnreadProgressLogs() {
		List<JobLog> logs = getLogs();
		List<JobLog> unread = new LinkedList<>(logs.subList(Math.min(logsRead, logs.size()), logs.size()));
		logsRead = logs.size();
		return unread;
	}

	/**
	 * @param timeout
	 *            milliseconds to wait, null to wait until the job ends
	 * @return the output as the type given to execute_async; null if the job has not ended
	 *         within the timeout or produced no output
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOutput(Long timeout) throws IllegalArgumentException, UnauthorizedException, IOException {
		return (T) executor.getOutput(this, timeout, outputType);
	}

	private List<JobLog> getLogs() {
		return progressMonitor.getLogs();
	}
}
