/*
 * A schema migration worker for any given version that only logs the version it migrates to and
 * changes no schema.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.version.Version;

class DummySchemaMigrationWorker extends SchemaMigrationWorker {

	DummySchemaMigrationWorker(String version) {
		super(new Version(version));
	}

	@Override
	protected void migrate() throws StorageException {
		logger.info("Migrating to " + version);
	}

}
