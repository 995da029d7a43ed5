package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;

import java.util.concurrent.Callable;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that the Background jobs have to extend. All the dependencies required for the
 * Job could be injected with the respective set methods.
 * 
 * 
 */
public abstract class Job implements Callable<JobOutput> {

	public static final int INDEFINITE = Integer.MIN_VALUE;

	private String remoteHost;
	private STATUS status;
	protected Logger logger;
	protected PersistentStoreFactory persistentStoreFactory;
	protected MetaDataService metaDataService;
	protected JobProgressMonitor progressMonitor;
	private Subject subject;

	public static enum STATUS {
		CREATED, RUNNING, ERRORED, COMPLETED;
	}

	protected Job() {
		// Every job starts as CREATED. Dependencies are injected through the setters after
		// construction and before call.
		updateStatus(STATUS.CREATED);
	}

	/**
	 * @param remoteHost
	 *            the IP Address or hostname which requested for this job
	 */
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/**
	 * @return the IP Address or hostname which requested for this job
	 */
	public String getRemoteHost() {
		return remoteHost;
	}

	protected void updateStatus(STATUS status) {
		this.status = status;
	}

	public final STATUS getStatus() {
		return status;
	}

	/**
	 * @param logger
	 *            {@link org.slf4j.Logger}
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @param persistentStoreFactory
	 *            {@link PersistentStoreFactory}
	 */
	public void setPersistentStoreFactory(PersistentStoreFactory persistentStoreFactory) {
		this.persistentStoreFactory = persistentStoreFactory;
	}

	/**
	 * @param metaDataService
	 *            {@link MetaDataService}
	 */
	public void setMetaDataService(MetaDataService metaDataService) {
		this.metaDataService = metaDataService;
	}

	/**
	 * @param progressMonitor
	 *            {@link JobProgressMonitor}
	 */
	public void setProgressMonitor(JobProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/**
	 * @param subject
	 *            shiro subject who kicked off the job
	 */
	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	/**
	 * Invoked upon cancellation, any cleanup activities must be performed here.
	 */
	public void cancelled() {

	}

	@Override
	public JobOutput call() throws IllegalArgumentException, UnauthorizedException, JobException {
		// The store factory and the metadata service are required and fail the job before run. The
		// logger and the progress monitor get defaults instead.
		if (this.persistentStoreFactory == null) {
			updateStatus(STATUS.ERRORED);
			throw new JobException("Missing Persistent Store Factory");
		}

		if (this.metaDataService == null) {
			updateStatus(STATUS.ERRORED);
			throw new JobException("Missing MetaDataService");
		}

		if (this.logger == null) {
			this.logger = LoggerFactory.getLogger(this.getClass());
		}

		if (this.progressMonitor == null) {
			this.progressMonitor = new NullJobProgressMonitor();
		}

		updateStatus(STATUS.RUNNING);
		try {
			JobOutput output = run(subject);
			// run may set ERRORED itself without throwing. That status is kept and the output is
			// still returned.
			if (getStatus().compareTo(STATUS.ERRORED) != 0) {
				updateStatus(STATUS.COMPLETED);
			}

			return output;
		} catch (Exception e) {
			// Any exception marks the job ERRORED, is reported to the monitor, and is rethrown
			// unchanged. The monitor was defaulted above, so it is not null here.
			updateStatus(STATUS.ERRORED);
			progressMonitor.errored(e.getMessage(), e);

			throw e;
		}
	}

	protected abstract JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException;
}
