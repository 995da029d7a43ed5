/*
 * Builds and hands out the persistent stores for every persistable resource type, backed by the
 * embedded H2 database or by files under a metadata directory. start picks the storage type from
 * the constructor, the liveview.web.pstore.type system property, or H2 by default, then creates
 * and starts one store per type. getPersistentStore works only between start and stop. The H2
 * stores share one connection, taken lazily from H2DBProvider unless setConnection supplied one,
 * and stop closes that connection only when the factory obtained it itself. File stores can be
 * told of outside edits through a folder watcher when scanning is enabled.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.FolderWatcherService;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.storage.file.PermissionsStorageRecordPersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.file.SingleElementStorageRecordPersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordFilePersistor;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2VersionPersistentStore;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link PersistentStoreFactory} implementation that creates
 * {@link PersistentStore}s backed by H2 or by files.
 */
public final class LVWebSB7PersistentStoreFactoryImpl implements PersistentStoreFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(LVWebSB7PersistentStoreFactoryImpl.class);
	
	private static final String DB_SUB_DIR = "lv-metadata";
	
	/**
	 * Null until start resolves it, unless the second constructor supplied it. Once set, later
	 * starts keep it.
	 */
	private PSTORE_TYPE storageType;
	/**
	 * Filled by start and emptied by stop. Its contents are returned by
	 * getPersistentStore(ResourceType).
	 */
	private Map<ResourceType, PersistentStore> stores;
	private FolderWatcherService fileWatcherService;
	private Connection connection;
	/**
	 * Once setConnection has been called this stays true, so stop never closes that connection.
	 */
	private boolean externalConn;

	/**
	 * Volatile so that a thread calling getPersistentStore sees the flag set by the thread that
	 * ran start.
	 */
	private volatile boolean started;
	
	public LVWebSB7PersistentStoreFactoryImpl() { }
	
	public LVWebSB7PersistentStoreFactoryImpl(PSTORE_TYPE storageType) {
		this.storageType = storageType;
	}
	
	/**
	 * Set a {@link FolderWatcherService} used to detect external 
	 * modifications to file persistent stores.  Only used with file persistent
	 * stores.
	 * @param fileWatcherService
	 */
	public final void setFileWatcherService(FolderWatcherService fileWatcherService) {
		this.fileWatcherService = fileWatcherService;
	}
	
	/**
	 * {@inheritDoc}
	 * <p> Determines the storage type and creates a store for every persistable
	 * resource type.
	 */
	@Override
	public void start() throws StorageException {
		// A second start without a stop in between does nothing.
		if (!started) {
			if (storageType == null) {
				// we aren't injecting which storage type to use explicitly, so check the
				// system properties!
				final String typeVal = Util.getSystemProperty("liveview.web.pstore.type");
				
				// Matches the enum names without regard to case. For example, the property value
				// file picks FILE. An unset or unknown value leaves the type null, so the H2
				// default below applies.
				for (PSTORE_TYPE pstoreType : PSTORE_TYPE.values()) {
					if (pstoreType.toString().equalsIgnoreCase(typeVal)) {
						storageType = pstoreType;
						break;
					}
				}
				
				// if we are still null at this point then that means
				// we need to set a default value
				if (storageType == null) {
					storageType = PSTORE_TYPE.H2;
				}
			}
			
			LOGGER.info("Using {} as the storage type...", storageType);
			if (storageType.isDeprecated()) {
				LOGGER.warn("{} has been deprecated...", storageType);
			}
			
			try {
				stores = new HashMap<ResourceType, PersistentStore>();
				// Each store is created and started before the next one. A failure stops the loop,
				// started stays false, and the stores built so far stay in the map.
				for (ResourceType resourceType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
					stores.put(resourceType, createStore(storageType, resourceType, StorageSchemaProvider.getSchema(resourceType)));
				}
			} catch (SQLException | LiveViewException e) {
				throw new StorageException(String.format("could not create %s persistent store", storageType.toString()), e);
			}
			// Set only after every store was created, so a failed start can be retried.
			started = true;
		}
	}
	
	/**
	 * Sets an external connection to be used by the H2 stores.
	 * If an external connection is set it's life cycle is owned by the caller.
	 * 
	 * @param connection an open connection
	 */
	public void setConnection(final Connection connection) {
		this.connection = connection;
		// This must be called before start to take effect, because the H2 stores receive their
		// connection when they are created.
		externalConn = true;
	}

	protected PersistentStore createStore(PSTORE_TYPE storageType, ResourceType resourceType, StorageSchema schema) throws StorageException, SQLException, LiveViewException {
		PersistentStore pStore = null;
		
		// Any storage type other than H2 and FILE is rejected with IllegalArgumentException.
		switch (storageType) {
			case H2:
				pStore = createH2Store(resourceType, schema);
				break;
			case FILE:
				pStore = createFileStore(resourceType, schema, null);
				break;
			default:
				throw new IllegalArgumentException();
		}
		// Every store is started here before start places it in the map.
		pStore.start();
		return pStore;
	}
	
	protected PersistentStore createH2Store(ResourceType type, StorageSchema schema) throws LiveViewException, StorageException, SQLException {
		PersistentStore pStore = null;
		// compareTo returns zero only for the same enum constant, so only VERSION gets the
		// version-specific H2 store.
		if (type.compareTo(ResourceType.VERSION) == 0) {
			pStore = new H2VersionPersistentStore(schema, getConnection());
		} else {
			pStore = new H2PersistentStore(type, schema, getConnection());
		}
		return pStore;
	}
	
	protected PersistentStore createFileStore(ResourceType type, StorageSchema schema, StorageRecordPersistor persistor) throws StorageException {
		Class<?> clazz = type.getClazz();
		if (type.compareTo(ResourceType.PERMISSION) == 0) {
			// permissions are persisted as BulkPermissions records
			clazz = BulkPermissions.class;
		}
		// A caller-supplied persistor is used as given. Otherwise a file persistor is built for
		// the record class under this schema's base directory.
		if (persistor == null) {
			persistor = new StorageRecordFilePersistor(clazz, getBaseDirectory(schema), getFileWatcherService());
		}
		// PERMISSION gets a store that works with BulkPermissions records. Every other type gets a
		// single-element store.
		if (type.compareTo(ResourceType.PERMISSION) == 0) {
			return new PermissionsStorageRecordPersistentStore(type, schema).setRecordPersistor(persistor);
		}
		return new SingleElementStorageRecordPersistentStore(type, schema).setRecordPersistor(persistor);
	}
	
	@Override
	public PSTORE_TYPE getStorageType() {
		return storageType;
	}

	@Override
	public PersistentStore getPersistentStore(ResourceType type) {
		// Guards against use before start or after stop, when the map is empty or absent.
		if (!started) {
			throw new IllegalStateException(String.format("%s has not been started...", this.getClass().getSimpleName()));
		}
		return stores.get(type);
	}

	@Override
	public PersistentStore getPersistentStore(ResourceType type, StorageRecordPersistor persistor) throws StorageException {
		// Always builds a new file store with the given persistor, whatever the configured storage
		// type. The store is not cached, so each call returns a separate started instance.
		PersistentStore pStore = createFileStore(type, StorageSchemaProvider.getSchema(type), persistor);
		pStore.start();
		return pStore;
	}


	@Override
	public boolean addPersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener) {
		return getPersistentStore(type).addPersistentStoreChangeListener(listener);
	}

	@Override
	public final boolean removePersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener) {
		return getPersistentStore(type).removePersistentStoreChangeListener(listener);
	}

	@Override
	public void stop() {
		// Every store is stopped before the shared connection is closed below.
		for (PersistentStore store : stores.values()) {
			store.stop();
		}
		stores.clear();
		if(!externalConn && connection != null) {
			try {
				connection.close();
			} catch(SQLException ignored) {
			}
			// a later start obtains a new one
			connection = null;
		}
		// Clearing the flag lets a later start build fresh stores.
		started = false;
	}

	
	
	private File getBaseDirectory(StorageSchema storageSchema) throws StorageException {
		// The base root comes from the H2 database directory property, then the
		// liveview.project.out system property, then the current directory.
		String rootDir = LiveViewProperties.H2Service.DB_DIR_PROPERTY;
		if (Util.isEmpty(rootDir)) {
			rootDir = Util.getSystemProperty("liveview.project.out");
			if (Util.isEmpty(rootDir)) {
				rootDir = ".";
			}
		}
		
		final File root = new File(rootDir);
		// The root must already exist and be a readable, writable directory. Only the subdirectory
		// beneath it is created.
		if (!root.exists()) {
			throw new StorageException(root.toString() + " does not exist");
		}
		
		if (!root.isDirectory()) {
			throw new StorageException(root.toString() + " is not a directory");
		}
		
		if (!root.canRead()) {
			throw new StorageException(root.toString() + " is not readable");
		}
		
		if (!root.canWrite()) {
			throw new StorageException(root.toString() + " is not writable");
		}
		
		// For example, root . and storage name Cards give ./lv-metadata/cards.
		final File baseDir = new File(root, DB_SUB_DIR + File.separator + storageSchema.getStorageName().toLowerCase());
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return baseDir;
	}
	
	private FolderWatcherService getFileWatcherService() {
		// Boolean.parseBoolean yields true only for the text true in any case. A null or any other
		// value turns the watcher off, and the file persistor gets null.
		if (Boolean.parseBoolean(LVWebProperties.FILE_STORE_MODIFICATION_SCAN_ENABLED)) {
			return fileWatcherService;
		}
		return null;
	}
	
	private Connection getConnection() throws SQLException, LiveViewException, IllegalArgumentException, StorageException {
		// The connection is fetched once and shared by every H2 store created until stop.
		if (connection == null) {
			connection = H2DBProvider.getInstance().getConnection();
		}
		return connection;
	}
	
}
