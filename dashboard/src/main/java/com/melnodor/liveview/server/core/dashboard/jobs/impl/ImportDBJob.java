/*
 * Restores the dashboard store from an export zip. run rejects remote callers, erases existing
 * data through an EraseDBJob, then, for each persistable resource type, reads that type's records
 * from the zip and imports each one as a simulated subject built from its author. The version
 * record is held back until every other type is loaded, and the storage migrator runs last.
 * Progress and failures go to progress-monitor tasks, and TaskBasedLogger routes the migrator's
 * log output into the migration child task. Storage, IO and metadata failures are wrapped in
 * JobException, and setFile must be called before run.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageMigrator;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.StoredVersionUtils;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordZipFilePersistor;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * This job imports data from zipped export files and replaces the existing db by the imported ones.
 *
 */
//@formatter:off
@JobInfo(name = "import_db", displayName = "lvweb-import-db", description = "import data from a zip file "
		+ "produce via export. Existing data is wiped out")
//@formatter:on
public class ImportDBJob extends BaseLVWebJob {

	/**
	 * The export zip. Every per-type persistor in run opens this same file, so it has to be set
	 * before the job runs.
	 */
	private File dbFile;

	/**
	 * This method sets the name of the zip file which is used to restore the data
	 *
	 * @param dbFile
	 */
	@JobParameterInfo(name = "file",
			description = "The zip file which contains the data to be imported",
			required = true)
	public void setFile(File dbFile) {
		this.dbFile = dbFile;
	}

	@Override
	protected JobOutput run(Subject subject)
			throws IllegalArgumentException, UnauthorizedException, JobException {
		// A non-null remote host means the job was requested remotely, and it is rejected before
		// wipeOut touches any data.
		if (getRemoteHost() != null) {
			throw new IllegalArgumentException("import_db can only be run locally");
		}
		JobProgressMonitor.Task task = progressMonitor.beginTask("db-import");
		try {
			// Existing data is erased before the zip is opened, so the import replaces previous
			// content and never merges with it.
			wipeOut(subject); // clean up

			// Holds the last version record read from the zip. It stays null when the zip holds no
			// version entries, and then no version is written.
			StoredVersion version = null;
			for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
				// Permissions are stored in the zip in bulk form, so the PERMISSION type is read
				// as BulkPermissions. Every other type is read as its own model class.
				Class<?> storedClass = rType.compareTo(ResourceType.PERMISSION) == 0 ? BulkPermissions.class
						: rType.getClazz();
				// Each type is read from the zip entry named by its schema storage name in lower
				// case.
				StorageRecordZipFilePersistor persistor = new StorageRecordZipFilePersistor(dbFile,
						StorageSchemaProvider.getSchema(rType).getStorageName().toLowerCase(), storedClass);

				PersistentStore pStore = persistentStoreFactory.getPersistentStore(rType, persistor);

				// For an enum, compareTo returning 0 means the same constant, so this branch runs
				// only for VERSION.
				if (rType.compareTo(ResourceType.VERSION) == 0) { // the version is only read here and saved
																	// after all other data
					try (CloseableIterator<StoredVersion> storedVersions = pStore.load(null)) {
						while (storedVersions.hasNext()) {
							// Only the last element read survives the loop. If there are two
							// version records, the first is discarded.
							version = storedVersions.next();
						}
					}
				} else {
					int count = 0;
					try (CloseableIterator<BaseModel> elementsIterator = pStore.load(null)) {
						while (elementsIterator.hasNext()) {
							BaseModel element = elementsIterator.next();
							task.worked("Importing " + toString(element) + "...");
							// Each element is imported as a simulated subject built from its
							// recorded author, not as the subject that started the job.
							metaDataService.importMetaData(getSimulatedSubject(element.getAuthor()), rType, element);
							count++;
						}
						// The per-type summary is reported once the iterator is exhausted, even
						// when count is 0.
						task.worked("Imported " + count + " " + rType.toString().toLowerCase() + "(s)...");
					}
				}
				// Each type's store is stopped before the next type builds a new persistor over
				// the same zip.
				pStore.stop();
			}

			if (version != null) {
				// create is used when no stored version exists, and save overwrites the current
				// one otherwise.
				if (StoredVersionUtils.getStoredVersion(persistentStoreFactory) == null) {
					// since there's no version, we create a new one
					metaDataService.create(subject, ResourceType.VERSION, version);
				} else {
					metaDataService.save(subject, ResourceType.VERSION, version);
				}
				task.worked("Imported " + toString(version) + "...");
			}

			// Migration starts only after all data and the version are in place.
			doMigrate(subject);
		} catch (MetaDataException | IOException | StorageException | ElementNotFoundException | StaleElementException e) {
			throw new JobException(e);
		}

		// The job produces no output object, and its results are reported only through task
		// messages.
		return null;
	}

	/**
	 * Delegates erasure to an EraseDBJob running under a child task. It then reports one line per
	 * resource type that had at least one deletion, and types with zero deletions are not
	 * mentioned.
	 */
	private void wipeOut(Subject subject)
			throws StorageException, IOException, MetaDataException, JobException {
		JobProgressMonitor.Task task = progressMonitor.beginChildTask("db_wipeout");
		task.worked("Wiping out existing data...");

		EraseDBJob eraseDBJob = createJob(EraseDBJob.class, subject);
		// Passing false means privileged users are erased too, so the users in the zip replace
		// them.
		eraseDBJob.setPreservePrivilegedUsers(false);
		Map<ResourceType, EraseDBJob.Counts> perTypeErasedCounts = eraseDBJob.eraseDB(task, subject);

		for (Map.Entry<ResourceType, EraseDBJob.Counts> entry : perTypeErasedCounts.entrySet()) {
			if (entry.getValue().getDeleted() > 0) {
				task.worked("Deleted " + entry.getValue().getDeleted() + " " + entry.getKey().toString().toLowerCase()
						+ "(s)...");
			}
		}

	}

	/**
	 * Runs a StorageMigrator against the same persistent store factory, with its log output going
	 * to the db_migrate child task. On failure, the error is recorded on that task and rethrown,
	 * and run wraps it in JobException.
	 */
	private void doMigrate(Subject subject)
			throws StorageException, ElementNotFoundException, StaleElementException {
		JobProgressMonitor.Task task = progressMonitor.beginChildTask("db_migrate");
		task.worked("Migrating data...");
		try {
			StorageMigrator storageMigrator = new StorageMigrator();
			storageMigrator.setLogger(new TaskBasedLogger(task));
			storageMigrator.setPersistentStoreFactory(persistentStoreFactory);
			storageMigrator.start();
			task.done("Migrated data...");

		} catch (StorageException | ElementNotFoundException | StaleElementException e) {
			task.errored(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * SLF4J logger adapter over a progress task. Debug and trace calls are discarded, info and
	 * warn become worked updates, and error becomes errored. The info and warn variants that take
	 * a Throwable also mark the task errored. Formatted variants are expanded with
	 * MessageFormatter before forwarding.
	 */
	private class TaskBasedLogger extends MarkerIgnoringBase {
		private static final long serialVersionUID = -3794073565485910007L;

		private JobProgressMonitor.Task task;

		TaskBasedLogger(JobProgressMonitor.Task task) {
			this.task = task;
		}

		@Override
		public void debug(String msg) {
		}

		@Override
		public void debug(String format, Object arg) {
		}

		@Override
		public void debug(String format, Object... arguments) {
		}

		@Override
		public void debug(String msg, Throwable t) {
		}

		@Override
		public void debug(String format, Object arg1, Object arg2) {
		}

		@Override
		public void error(String msg) {
			task.errored(msg, null);
		}

		@Override
		public void error(String format, Object arg) {
			// For example, the format "Moved {} items" with arg 5 forwards "Moved 5 items".
			task.errored(MessageFormatter.format(format, arg).getMessage(), null);
		}

		@Override
		public void error(String format, Object... arguments) {
			task.errored(MessageFormatter.arrayFormat(format, arguments).getMessage(), null);
		}

		@Override
		public void error(String msg, Throwable t) {
			task.errored(msg, t);
		}

		@Override
		public void error(String format, Object arg1, Object arg2) {
			task.errored(MessageFormatter.format(format, arg1, arg2).getMessage(), null);
		}

		@Override
		public String getName() {
			// The logger reports the outer job's class name, not the inner class name.
			return ImportDBJob.class.getName();
		}

		@Override
		public void info(String msg) {
			task.worked(msg);
		}

		@Override
		public void info(String format, Object arg) {
			task.worked(MessageFormatter.format(format, arg).getMessage());
		}

		@Override
		public void info(String format, Object... arguments) {
			task.worked(MessageFormatter.arrayFormat(format, arguments).getMessage());
		}

		@Override
		public void info(String msg, Throwable t) {
			// An info call that carries a Throwable marks the task errored instead of worked.
			task.errored(msg, t);
		}

		@Override
		public void info(String format, Object arg1, Object arg2) {
			task.worked(MessageFormatter.format(format, arg1, arg2).getMessage());
		}

		@Override
		public boolean isDebugEnabled() {
			// Matches the no-op debug methods, so callers that check this flag skip building debug
			// messages.
			return false;
		}

		@Override
		public boolean isErrorEnabled() {
			return true;
		}

		@Override
		public boolean isInfoEnabled() {
			return true;
		}

		@Override
		public boolean isTraceEnabled() {
			return false;
		}

		@Override
		public boolean isWarnEnabled() {
			return true;
		}

		@Override
		public void trace(String msg) {
		}

		@Override
		public void trace(String format, Object arg) {
		}

		@Override
		public void trace(String format, Object... arguments) {
		}

		@Override
		public void trace(String format, Throwable t) {
		}

		@Override
		public void trace(String format, Object arg1, Object arg2) {
		}

		@Override
		public void warn(String msg) {
			task.worked(msg);
		}

		@Override
		public void warn(String format, Object arg) {
			task.worked(MessageFormatter.format(format, arg).getMessage());
		}

		@Override
		public void warn(String format, Object... arguments) {
			task.worked(MessageFormatter.arrayFormat(format, arguments).getMessage());
		}

		@Override
		public void warn(String msg, Throwable t) {
			// As with info, a warning with a Throwable is reported as an error on the task.
			task.errored(msg, t);
		}

		@Override
		public void warn(String format, Object arg1, Object arg2) {
			task.worked(MessageFormatter.format(format, arg1, arg2).getMessage());
		}

	}
}
