package com.melnodor.liveview.server.core.dashboard.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * An Interface that enables the users(other modules/3rd party developers/Streambase) to execute
 * Jobs(synchronously/asynchronously) through LiveView Webserver
 * 
 */
public interface JobExecutor extends Closeable {

	/**
	 * Executes the job in the same thread and blocks till completion
	 * 
	 * @param parameters
	 *            Job Parameters
	 * @param name
	 *            name of the Job
	 * @param outputType
	 *            class of type for the return type
	 * @return Instance of output
	 * @throws IllegalArgumentException
	 *             if the input to the Job does not match the requirements or is invalid
	 * @throws UnauthorizedException
	 *             if the user does not have access to the job
	 * @throws IOException
	 *             generic exception
	 */
	public <T> T execute_sync(Map<String, Object> parameters, String name, Class<T> outputType)
	        throws IllegalArgumentException, UnauthorizedException, IOException;

	/**
	 * Executes the job as asynchronous task and returns the future the JobTask. Use the JobFuture to
	 * check the status and get final output once it is complete
	 * 
	 * @param parameters
	 *            Job Parameters
	 * @param name
	 *            name of the Job
	 * @return JobFuture
	 * @throws IllegalArgumentException
	 *             if the input to the Job does not match the requirements or is invalid
	 * @throws UnauthorizedException
	 *             if the user does not have access to the job
	 * @throws IOException
	 *             generic exception
	 */
	public JobFuture execute_async(Map<String, Object> parameters, String name, Class<?> outputType)
	        throws IllegalArgumentException, UnauthorizedException, IOException;

	/**
	 * Narrows Closeable.close so it declares no IOException. Callers, including try-with-resources
	 * blocks, need not catch one.
	 */
	@Override
	public void close();
}
