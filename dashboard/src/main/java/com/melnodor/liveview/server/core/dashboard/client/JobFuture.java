package com.melnodor.liveview.server.core.dashboard.client;

import com.melnodor.liveview.server.core.dashboard.models.JobLog;
import com.melnodor.liveview.server.core.dashboard.models.JobProgress;

import java.io.IOException;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * Interface that enables the users(other modules/3rd party developers/Streambase) to interact with
 * the Job Task execution. Interface a JobFuture allows the users to check the status of the job and
 * retrieve the results of the job execution
 * 
 */
public interface JobFuture {

	/**
	 * 
	 * @return current JobProgress
	 */
	public JobProgress getProgress();

	/**
	 * Retrieve unread logs that were generated while the job was running.
	 * 
	 * @return list of unread job logs
	 */
	public List<JobLog> getUnreadProgressLogs();

	/**
	 * Block until complete
	 * 
	 * @param timeout
	 *            to wait for the job to complete
	 * @return Instance of output of type
	 * @throws IllegalArgumentException
	 *             if the input to the Job does not match the requirements or is invalid
	 * @throws UnauthorizedException
	 *             if the user does not have access to the job
	 * @throws IOException
	 *             generic exception
	 */
	public <T> T getOutput(Long timeout) throws IllegalArgumentException, UnauthorizedException, IOException;

}
