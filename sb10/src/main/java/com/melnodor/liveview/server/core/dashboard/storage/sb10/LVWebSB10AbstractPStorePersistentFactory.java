/*
 * Keeps one LVWebPStoreToLDMPStoreBridge per resource type in a map and hands them out through the
 * PersistentStoreFactory calls. start builds an empty map and passes the shared notification
 * service to the subclass's doStart. Each lookup and listener call needs start to have finished
 * first. A legacy type with no store gets a placeholder that holds nothing. stop shuts every
 * mapped store down, empties the map and allows another start.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreChangeListener;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An Abstract {@link PersistentStoreFactory} that manages, per resource type,
 * the {@link LVWebPStoreToLDMPStoreBridge} stores required by LVWeb
 *
 */
public abstract class LVWebSB10AbstractPStorePersistentFactory  implements PersistentStoreFactory {
	protected Map<ResourceType, LVWebPStoreToLDMPStoreBridge> stores;
	/**
	 * Read by getPersistentStore and set by start and stop; volatile so a thread sees the flag the
	 * latest start or stop wrote.
	 */
	private volatile boolean started;

	@Override
	public final void start() throws StorageException {
		// A second start while running does nothing, so the map and its stores are not replaced.
		if (!started) {
			stores = new HashMap<ResourceType, LVWebPStoreToLDMPStoreBridge>();
			doStart(PersistentStoreNotificationService.getInstance());
			// Set only after doStart returns, so if doStart throws, the factory stays unstarted
			// and a later start begins again with a fresh map.
			started = true;
		}
	}

	protected abstract void doStart(PersistentStoreNotificationService pnService) throws StorageException;

	@Override
	public PersistentStore getPersistentStore(ResourceType type) throws StorageException {
		if (!started) {
			throw new IllegalStateException(String.format("%s has not been started...",
					this.getClass().getSimpleName()));
		}

		LVWebPStoreToLDMPStoreBridge pStore = stores.get(type);
		// A missing legacy type gets a new placeholder on every call; it is not put into stores,
		// so stop never reaches it. A missing non-legacy type returns null.
		if (pStore == null && type.isLegacy()) {
			return new EmulatingPersistentStore(type, null);
		}

		return pStore;
	}

	@Override
	public PersistentStore getPersistentStore(ResourceType type, StorageRecordPersistor persistor) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addPersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener)
			throws StorageException {
		// Goes through getPersistentStore, so it throws IllegalStateException before start and
		// applies the same legacy-placeholder rule.
		return getPersistentStore(type).addPersistentStoreChangeListener(listener);
	}

	@Override
	public boolean removePersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener)
			throws StorageException {
		return getPersistentStore(type).removePersistentStoreChangeListener(listener);
	}

	@Override
	public void stop() {
		// Each bridge is stopped before the map is cleared.
		for (PersistentStore store : stores.values()) {
			store.stop();
		}
		stores.clear();
		started = false;
	}

	/**
	 * Placeholder store for a legacy type that has no backing store. It never exists and holds no
	 * data. Create, save and batch calls throw UnsupportedOperationException; import, delete and
	 * mark-as-migrated do nothing.
	 */
	private class EmulatingPersistentStore extends PersistentStore {
		public EmulatingPersistentStore(ResourceType type, StorageSchema schema) throws StorageException {
			// The schema argument is not used; the schema is always looked up from
			// StorageSchemaProvider by type.
			super(type, StorageSchemaProvider.getSchema(type));
		}

		@Override
		public void start() throws StorageException {}

		@Override
		public boolean exists() throws StorageException {
			return false;
		}

		@Override
		public boolean hasBeenMigrated() throws StorageException {
			return false;
		}

		@Override
		public void markAsMigrated() throws StorageException {}

		@Override
		protected BaseModel doCreate(BaseModel data) throws StorageException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void importModel(BaseModel data) throws StorageException {}

		@Override
		public <T extends BaseModel> CloseableIterator<T> loadShells(SearchQuery searchFilter) throws StorageException {
			return load(searchFilter);
		}

		@Override
		public <T extends BaseModel> CloseableIterator<T> load(SearchQuery searchFilter) throws StorageException {
			return new CloseableIterator<T>() {
				@Override
				public void close() throws IOException {}

				@Override
				public boolean hasNext() throws IOException {
					return false;
				}

				@Override
				public T next() throws IOException {
					// Returns null rather than throwing, because hasNext is always false.
					return null;
				}
			};
		}

		@Override
		public BaseModel loadById(String id) throws StorageException {
			return null;
		}

		@Override
		public BaseModel loadShellById(String id) throws StorageException {
			return null;
		}

		@Override
		protected BaseModel doSave(BaseModel data, boolean updateModifiedDate)
				throws StorageException, ElementNotFoundException, StaleElementException {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void doDelete(String id) throws StorageException, ElementNotFoundException {}

		@Override
		protected void doDelete() throws StorageException {}

		@Override
		protected Batch doProcess(Batch batch) throws StorageException, ElementNotFoundException, StaleElementException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void stop() {}
	}
}
