package com.melnodor.liveview.server.core.dashboard.jobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.dashboard.client.JobExecutor;
import com.melnodor.liveview.server.core.dashboard.client.JobFuture;
import com.melnodor.liveview.server.core.dashboard.models.JobMetaInfo;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs jobs in process for other modules: JobFactory creates them, CoreJobExecutor runs them, and
 * they act as the calling thread's Shiro Subject. InputStream and File parameter values are copied
 * into the FileParametersCache and the job gets them from there; every other value is passed as
 * its String.valueOf form. All five dependencies are set before the first execute.
 */
public class JobExecutorImpl implements JobExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(JobExecutorImpl.class);
	/**
	 * Jobs run in process, so no remote host requested them (import_db runs only then).
	 */
	private static final String REMOTE_HOST = null;

	private JobFactory jobFactory;
	private CoreJobExecutor coreJobExecutor;
	private FileParametersCache fileParametersCache;
	private PersistentStoreFactory persistentStoreFactory;
	private MetaDataService metaDataService;
	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * The asynchronous jobs this executor started that close has not ended yet.
	 */
	private List<JobFutureImpl> futures = new LinkedList<>();
	private boolean closed;

	public void setJobFactory(JobFactory jobFactory) {
		this.jobFactory = jobFactory;
	}

	public void setCoreJobExecutor(CoreJobExecutor coreJobExecutor) {
		this.coreJobExecutor = coreJobExecutor;
	}

	public void setFileParametersCache(FileParametersCache fileParametersCache) {
		this.fileParametersCache = fileParametersCache;
	}

	public void setPersistentStoreFactory(PersistentStoreFactory persistentStoreFactory) {
		this.persistentStoreFactory = persistentStoreFactory;
	}

	public void setMetaDataService(MetaDataService metaDataService) {
		this.metaDataService = metaDataService;
	}

	@Override
	public <T> T execute_sync(Map<String, Object> parameters, String name, Class<T> outputType)
	        throws IllegalArgumentException, UnauthorizedException, IOException {
		List<String> fileIds = new LinkedList<>();
		try {
			Job job = createJob(parameters, name, fileIds, new LoggingJobProgressMonitor());
			JobOutput output;
			try {
				output = coreJobExecutor.executeSync(job);
			} catch (JobException e) {
				throw new IOException(e.getMessage(), e);
			}
			return convert(output, jobFactory.getJobMetaInfo(name), outputType);
		} finally {
			removeFiles(fileIds);
		}
	}

	@Override
	public JobFuture execute_async(Map<String, Object> parameters, String name, Class<?> outputType)
	        throws IllegalArgumentException, UnauthorizedException, IOException {
		List<String> fileIds = new LinkedList<>();
		LoggingJobProgressMonitor progressMonitor = new LoggingJobProgressMonitor();
		try {
			Job job = createJob(parameters, name, fileIds, progressMonitor);
			String id;
			try {
				id = coreJobExecutor.executeASync(job);
			} catch (JobException e) {
				throw new IOException(e.getMessage(), e);
			}
			JobFutureImpl future = new JobFutureImpl(this, id, job, progressMonitor, jobFactory.getJobMetaInfo(name), outputType,
			        fileIds);
			synchronized (this) {
				futures.add(future);
			}
			return future;
		} catch (RuntimeException | IOException e) {
			// A job that never started leaves no cached files behind.
			removeFiles(fileIds);
			throw e;
		}
	}

	/**
	 * Cancels the asynchronous jobs this executor started (a running job is interrupted, and every
	 * job cleans up its temporary files) and drops the files cached for them. Later calls to
	 * execute_sync or execute_async throw IllegalStateException.
	 */
	@Override
	public void close() {
		List<JobFutureImpl> started;
		synchronized (this) {
			closed = true;
			started = new LinkedList<>(futures);
			futures.clear();
		}
		for (JobFutureImpl future : started) {
			try {
				coreJobExecutor.cancelJob(future.getId());
			} catch (RuntimeException e) {
				// One job's failing clean-up does not keep the others from theirs.
				LOGGER.warn("could not cancel job " + future.getId(), e);
			}
			removeFiles(future.getFileIds());
		}
	}

	private Job createJob(Map<String, Object> parameters, String name, List<String> fileIds, LoggingJobProgressMonitor progressMonitor)
	        throws IllegalArgumentException, IOException {
		synchronized (this) {
			if (closed) {
				throw new IllegalStateException("JobExecutor is closed");
			}
		}
		Subject subject = SecurityUtils.getSubject();

		Map<String, String> jobParameters = new HashMap<>();
		if (parameters != null) {
			for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
				Object value = parameter.getValue();
				if (value == null) {
					continue;
				}
				if (value instanceof InputStream) {
					// The caller still owns the stream and closes it.
					String id = fileParametersCache.put(parameter.getKey(), MediaType.APPLICATION_OCTET_STREAM, (InputStream) value);
					fileIds.add(id);
					jobParameters.put(parameter.getKey(), id);
				} else if (value instanceof File) {
					File file = (File) value;
					try (InputStream in = new FileInputStream(file)) {
						String id = fileParametersCache.put(file.getName(), MediaType.APPLICATION_OCTET_STREAM, in);
						fileIds.add(id);
						jobParameters.put(parameter.getKey(), id);
					}
				} else {
					jobParameters.put(parameter.getKey(), String.valueOf(value));
				}
			}
		}

		Job job = jobFactory.createJob(name, REMOTE_HOST, jobParameters);
		job.setSubject(subject);
		job.setPersistentStoreFactory(persistentStoreFactory);
		job.setMetaDataService(metaDataService);
		job.setLogger(LoggerFactory.getLogger(job.getClass()));
		progressMonitor.setLogger(LoggerFactory.getLogger(job.getClass()));
		job.setProgressMonitor(progressMonitor);
		return job;
	}

	/**
	 * Waits up to timeout milliseconds (no limit when null) for an asynchronous job; null when it
	 * has not finished by then.
	 */
	<T> T getOutput(JobFutureImpl future, Long timeout, Class<T> outputType)
	        throws IllegalArgumentException, UnauthorizedException, IOException {
		JobOutput output;
		try {
			if (timeout == null) {
				try {
					output = coreJobExecutor.getJobOutput(future.getId());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			} else {
				output = coreJobExecutor.getJobOutput(future.getId(), timeout, TimeUnit.MILLISECONDS);
			}
		} catch (ExecutionException e) {
			removeFiles(future.getFileIds());
			Throwable cause = e.getCause();
			if (cause instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) cause;
			}
			if (cause instanceof UnauthorizedException) {
				throw (UnauthorizedException) cause;
			}
			throw new IOException(cause == null ? e.getMessage() : cause.getMessage(), cause == null ? e : cause);
		}
		if (output == null && future.getJob().getStatus() != Job.STATUS.COMPLETED) {
			// Not finished within the timeout
			return null;
		}
		removeFiles(future.getFileIds());
		return convert(output, future.getJobMetaInfo(), outputType);
	}

	private void removeFiles(List<String> fileIds) {
		for (String id : fileIds) {
			try {
				fileParametersCache.remove(id);
			} catch (FileNotFoundException e) {
				// already gone
			}
		}
		fileIds.clear();
	}

	/**
	 * Reads the output as the first media type the job produces whose entity is already of the
	 * requested type; otherwise converts an entity: a stream is read into a byte[] or a String
	 * (UTF-8), a String becomes a stream or bytes, and a JSON entity is written as JSON text,
	 * bytes or stream, or mapped onto the requested class. JobOutput itself returns the output
	 * as is.
	 */
	@SuppressWarnings("unchecked")
	<T> T convert(JobOutput output, JobMetaInfo jobMetaInfo, Class<T> outputType) throws IllegalArgumentException, IOException {
		if (output == null || outputType == null) {
			return null;
		}
		if (outputType.isInstance(output)) {
			return (T) output;
		}

		Map<MediaType, Object> entities = new LinkedHashMap<>();
		Object result = null;
		boolean found = false;
		try {
			for (MediaType mediaType : jobMetaInfo.getContentTypesAsMediaType()) {
				Object entity = output.getEntity(mediaType);
				entities.put(mediaType, entity);
				if (entity == null || outputType.isInstance(entity)) {
					result = entity;
					found = true;
					break;
				}
			}
			if (!found) {
				for (Map.Entry<MediaType, Object> entry : entities.entrySet()) {
					Object converted = convert(entry.getValue(), entry.getKey(), outputType);
					if (converted != null) {
						result = converted;
						found = true;
						break;
					}
				}
			}
		} finally {
			// Streams read but not handed out are closed.
			for (Object entity : entities.values()) {
				if (entity instanceof InputStream && entity != result) {
					((InputStream) entity).close();
				}
			}
		}
		if (!found) {
			throw new IllegalArgumentException("Output of " + jobMetaInfo.getName() + " cannot be read as " + outputType.getName());
		}
		return (T) result;
	}

	private Object convert(Object entity, MediaType mediaType, Class<?> outputType) throws IOException {
		if (entity instanceof InputStream) {
			if (outputType == byte[].class || outputType == String.class) {
				byte[] bytes = ((InputStream) entity).readAllBytes();
				return outputType == byte[].class ? bytes : new String(bytes, StandardCharsets.UTF_8);
			}
			return null;
		}
		if (entity instanceof String) {
			if (outputType == byte[].class) {
				return ((String) entity).getBytes(StandardCharsets.UTF_8);
			}
			if (outputType == InputStream.class) {
				return new ByteArrayInputStream(((String) entity).getBytes(StandardCharsets.UTF_8));
			}
		}
		if (mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
			if (outputType == String.class) {
				return mapper.writeValueAsString(entity);
			}
			if (outputType == byte[].class) {
				return mapper.writeValueAsBytes(entity);
			}
			if (outputType == InputStream.class) {
				return new ByteArrayInputStream(mapper.writeValueAsBytes(entity));
			}
			try {
				return mapper.convertValue(entity, outputType);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
