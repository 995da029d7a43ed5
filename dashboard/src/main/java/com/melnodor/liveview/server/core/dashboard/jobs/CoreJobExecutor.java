/*
 * Keeps jobs submitted for background execution in a bounded, recently-used map keyed by a random
 * id, so later calls can look up a job's name, parameters, progress, status and output, or cancel
 * it. Jobs run on one worker thread, one after another in submission order. start must run before
 * any asynchronous submission, because the executor is null until then; stop shuts the worker
 * down. Synchronous runs bypass the map and get no id.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.utils.LRUHashMap;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * Executes the job asynchronously
 * 
 */
public class CoreJobExecutor {

	/**
	 * Capacity comes from JOBS_CACHE_SIZE. When an id is not in this map, whether never submitted,
	 * cancelled or no longer held, every lookup below returns null or an empty map.
	 */
	private LRUHashMap<String, JobRunInfo> runningJobs = new LRUHashMap<String, JobRunInfo>(LVWebProperties.JOBS_CACHE_SIZE);
	private ExecutorService executor;

	public void start() {
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Runs the job on the caller's thread and returns or throws whatever call does. The job is not
	 * registered, so none of the id lookups can see it.
	 */
	public JobOutput executeSync(Job job) throws IllegalArgumentException, UnauthorizedException, JobException {
		return job.call();
	}

	public String executeASync(Job job) throws IllegalArgumentException, UnauthorizedException, JobException {
		JobRunInfo runInfo = new JobRunInfo(job);

		runInfo.future = executor.submit(job);
		runningJobs.put(runInfo.id, runInfo);

		return runInfo.id;
	}

	public String getJobName(String id) {
		JobRunInfo jobRunInfo = runningJobs.get(id);
		if (jobRunInfo == null) {
			return null;
		}

		// Relies on the job class carrying the JobInfo annotation, as the classes JobFactory
		// registers do.
		return jobRunInfo.job.getClass().getAnnotation(JobInfo.class).name();
	}

	public Map<String, String> getJobParameters(String id) throws IllegalArgumentException, IllegalAccessException {

		JobRunInfo jobRunInfo = runningJobs.get(id);
		if (jobRunInfo == null) {
			return Collections.emptyMap();
		}

		Map<String, String> parameters = new HashMap<String, String>();

		Field[] declaredFields = jobRunInfo.job.getClass().getDeclaredFields();
		for (Field field : declaredFields) {
			JobParameterInfo jobParameterAnnotation = field.getAnnotation(JobParameterInfo.class);
			if (jobParameterAnnotation != null) {
				parameters.put(jobParameterAnnotation.name(), String.valueOf(field.get(jobRunInfo.job)));
			}
		}

		return parameters;
	}

	public JobProgressMonitor getJobProgress(String id) {
		JobRunInfo jobRunInfo = runningJobs.get(id);
		if (jobRunInfo == null) {
			return null;
		}

		return jobRunInfo.job.progressMonitor;
	}

	public Job.STATUS getJobStatus(String id) {
		JobRunInfo jobRunInfo = runningJobs.get(id);
		if (jobRunInfo == null) {
			return null;
		}

		return jobRunInfo.job.getStatus();
	}

	public JobOutput getJobOutput(String id) throws InterruptedException, ExecutionException {
		JobRunInfo jobRunInfo = runningJobs.get(id);
		if (jobRunInfo == null) {
			return null;
		}
		// Blocks without limit until the job finishes; an exception thrown by the job arrives
		// wrapped in ExecutionException.
		return jobRunInfo.future.get();
	}

	public JobOutput getJobOutput(String id, long timeout, TimeUnit unit) throws ExecutionException {
		JobRunInfo jobRunInfo = runningJobs.get(id);
		if (jobRunInfo == null) {
			return null;
		}

		try {
			return jobRunInfo.future.get(timeout, unit);
		} catch (InterruptedException | TimeoutException e) {
			// Null here also covers a timeout or an interrupt, so a caller cannot tell those apart
			// from an unknown id.
			return null;
		}
	}

	public void cancelJob(String id) {
		JobRunInfo jobRunInfo = runningJobs.get(id);
		if (jobRunInfo != null) {
			// Passing true interrupts the worker if the job is already running. The job's
			// cancelled hook then does its cleanup, and the removal makes later lookups by this id
			// return null.
			jobRunInfo.future.cancel(true);
			jobRunInfo.job.cancelled();
			runningJobs.remove(id);
		}
	}

	public void stop() {
		executor.shutdown();
		try {
			executor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class JobRunInfo {

		private String id;
		private Job job;
		private Future<JobOutput> future;

		public JobRunInfo(Job job) {
			this.id = UUID.randomUUID().toString();
			this.job = job;
		}
	}
}
