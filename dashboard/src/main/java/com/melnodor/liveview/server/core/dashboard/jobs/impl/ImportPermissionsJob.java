/*
 * Imports permissions for the principal from a properties stream. Each key goes to
 * GrantPermissionsJob.grantFilter as the resource selector, and each value is a comma-separated
 * list of permission names. If override is set, DeletePrincipalJob first removes the principal's
 * permissions under this job's task. Each entry is parsed into an allow value, grantFilter sorts
 * matches into new and to-update lists, and the two lists are created and saved after the loop.
 * Dashboards are optionally resynced, and the import is skipped entirely if the shared progress
 * monitor already holds an error.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.utils.OrderedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * This class imports permissions from an input stream.
 *
 */
//@formatter:off
@JobInfo(name = "import_permissions",
		displayName = "lvweb-permissions-import",
		description = "Allows import of permissions")
//@formatter:on
public class ImportPermissionsJob extends BaseLVWebPermissionsJob {

	/**
	 * The caller owns this stream. run reads it fully through Properties.load and does not close
	 * it.
	 */
	private InputStream inputStream;
	/**
	 * When true, run deletes every existing permission of the principal before importing.
	 */
	private boolean override;
	/**
	 * When true, dashboards for the principal are resynced after the permissions are written.
	 */
	private boolean updateDashboards;

	/**
	 * This method sets the input stream to be read.
	 *
	 * @param inputStream
	 *            , containing the permissions info
	 */
	@JobParameterInfo(name = "stream",
			description = "The inputstream which is read "
					+ "to gather the permission information to be imported",
			required = true)
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * This method sets the forced update, meaning that delete all the permissions matching the <code>principal</code>
	 * field before importing new one.
	 *
	 * @param override
	 *            if set to true, all existing permissions matching the <code>principal</code> field will be deleted.
	 */
	@JobParameterInfo(name = "override",
			description = "Override all existing permissions",
			required = false)
	public void setOverride(boolean override) {
		this.override = override;
	}

	/**
	 * Update all the dashboards with the latest list of accessible pages by the user
	 *
	 * @param updateDashboards
	 */
	@JobParameterInfo(
			name = "updateDashboards",
			description = "update the dashboard with latest list of accessible pages")
	public void setUpdateDashboards(boolean updateDashboards) {
		this.updateDashboards = updateDashboards;
	}

	/**
	 * Run method to import the permissions contained in this.<code>inputStream</code>
	 */
	@Override
	protected JobOutput run(Subject subject)
			throws IllegalArgumentException, UnauthorizedException, JobException {
		JobProgressMonitor.Task task = progressMonitor.beginTask("import");
		task.worked(String.format("Importing permissions(s) for %s", principal));

		// Override removes every existing permission of the principal first, under this job's
		// task (the shared monitor already holds this job's main task).
		if (override) {
			DeletePrincipalJob job = createJob(DeletePrincipalJob.class, subject);
			job.setPrincipal(principal);
			job.delete(subject, task);
		}
		// If the delete step reported an error on the shared monitor, nothing is imported and run
		// returns null without throwing.
		if (!progressMonitor.hasErrored()) {
			LinkedList<Permission> newPermissions = new LinkedList<>();
			LinkedList<Permission> updatePermissions = new LinkedList<>();
			try {
				ResourceFilter resourceFilter = new ResourceFilter(subject, metaDataService);
				Properties properties = new OrderedProperties();
				properties.load(inputStream);
				task.worked(
						String.format("Importing %d permissions(s) to %s", properties.size(), principal));

				// Existing permissions are fetched once before the loop. They are shared by every
				// grantFilter call, which decides per entry whether a permission goes to the new
				// list or the update list.
				BulkPermissions existingPermissions = getExistingPermissions(subject, principal);
				GrantPermissionsJob grantPermissionsJob = createJob(GrantPermissionsJob.class, subject);
				for (Enumeration<?> propertyNames = properties.propertyNames(); propertyNames
						.hasMoreElements();) {
					String key = (String) propertyNames.nextElement();
					try {
						// The value is parsed before grantFilter runs, so a bad permission name
						// stops the job before that entry is granted.
						Integer value = parsePermissionValue(properties.getProperty(key));
						grantPermissionsJob.grantFilter(subject, principal, resourceFilter, key,
								properties.getProperty(key), value, existingPermissions, newPermissions,
								updatePermissions);
					} catch (IllegalArgumentException e) {
						// The key is appended to the message, so for key a.b the result reads
						// "Invalid permission[FOO] defined for a.b".
						throw new IllegalArgumentException(e.getMessage() + " defined for " + key);
					} catch (Exception e) {
						// Any other failure aborts the loop at the first failing entry. Creation
						// and saving happen after the loop, so nothing collected so far is
						// written.
						throw new JobException(e.getMessage(), e);
					}
				}
				// Creation and update run only after every entry has been processed, and their
				// counts feed the final done message.
				int add = createPermissions(subject, newPermissions);
				int updated = savePermissions(subject, updatePermissions);

				if (updateDashboards) {
					List<Dashboard> updatedDashboards = syncDashboards(subject, principal, null);
					task.worked(String.format("Updated %d dashboards for %s", updatedDashboards.size(), principal));
				}

				task.done(String.format("Created %d and updated %d permissions for %s", add, updated, principal));
			} catch (IOException | MetaDataException | ElementNotFoundException | StaleElementException e) {
				throw new JobException("could not import permissions", e);
			}
		}
		return null;
	}

	/**
	 * Splits on commas, upper-cases each token and looks it up in Permissions, folding the results
	 * with allow starting from 0. For example, "read,write" becomes WRITE.allow(READ.allow(0)).
	 * Since String.split drops trailing empty strings, only inputs made of commas, such as ",,",
	 * reach the length-0 check. An empty middle token in "read,,write", or a padded token such as
	 * " write", fails valueOf and reports "Invalid permission[...]".
	 */
	private Integer parsePermissionValue(String permissions) throws IllegalArgumentException {
		String[] splits = permissions.split(",");
		if (splits.length == 0) {
			throw new IllegalArgumentException("Invalid permissions");
		}
		int value = 0;
		for (String split : splits) {
			try {
				value = Permissions.valueOf(split.toUpperCase()).allow(value);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format("Invalid permission[%s]", split));
			}
		}
		return value;
	}
}
