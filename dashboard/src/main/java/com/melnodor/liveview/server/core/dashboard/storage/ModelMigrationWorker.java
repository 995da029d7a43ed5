/*
 * An abstract base that marks a storage migration worker as a model migration for its version.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.version.Version;

public abstract class ModelMigrationWorker extends StorageMigrationWorker {

	public ModelMigrationWorker(Version version) {
		super(version);
	}

}
