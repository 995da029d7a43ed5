/*
 * Chooses a storage backend when started and forwards every PersistentStoreFactory call to it.
 * LiveViewProperties.SecondaryStorage.STORE_TYPE picks JDBC, DTM or, for any other value, the
 * H2-based SB7 factory. Each choice pairs the LVWeb factory with a BasePersistentStoreFactory
 * bridge built over that same instance. The bridge is registered with the LiveView server once
 * both have started. Every delegating method needs start to have set lvWebImpl.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.LVWebSB7PersistentStoreFactoryImpl;
import com.melnodor.liveview.server.core.dashboard.storage.PSTORE_TYPE;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreChangeListener;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.LVWebDTMPersistentStoreFactoryImpl;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.h2.LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc.LVWebJDBCPersistentStoreFactoryImpl;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.SpringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class delegates to the {@link PersistentStoreFactory}
 * that actually manages the storage for LVWeb. The implementations
 * are picked based on the configuration of LVWeb
 *
 */
public class LVWebSB10PStoreFactoryImplAsPSFProvider implements PersistentStoreFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(LVWebSB10PStoreFactoryImplAsPSFProvider.class);

	private PersistentStoreFactory lvWebImpl;
	private BasePersistentStoreFactory ldmBridge;


	public LVWebSB10PStoreFactoryImplAsPSFProvider() {

	}


	@Override
	public void start() throws StorageException {
		try {

			// The literal is the receiver, so an unset property does not throw here and falls
			// through to the H2 branch; the match ignores case, so "jdbc" also selects JDBC.
			if( "JDBC".equalsIgnoreCase( LiveViewProperties.SecondaryStorage.STORE_TYPE)) {
				lvWebImpl = new LVWebJDBCPersistentStoreFactoryImpl();
				// The bridge wraps the same factory instance, cast to the abstract base, so LDM
				// and LVWeb reach the same per-type stores.
				ldmBridge = new LDMPStoreFactoryToLVWebPStoreFactoryBridge(
						(LVWebSB10AbstractPStorePersistentFactory)lvWebImpl);
			} else if( "DTM".equalsIgnoreCase( LiveViewProperties.SecondaryStorage.STORE_TYPE)) {
				// Use transactional memory as backend only when it is available
				if (Dtm.isEnabled()) {
					lvWebImpl = new LVWebDTMPersistentStoreFactoryImpl();
					ldmBridge = new LDMPStoreFactoryToLVWebPStoreFactoryBridge(
							(LVWebSB10AbstractPStorePersistentFactory)lvWebImpl);
				} else {
					// DTM requested but transactional memory is off: start fails instead of
					// falling back to another backend.
					throw new StorageException(LiveViewExceptionType.TRANSACTIONAL_MEMORY_NOT_AVAILABLE.error());
				}
			} else {
				// Any other value, including an unset one, uses the SB7 factory with H2.
				final LVWebSB7PersistentStoreFactoryImpl sb7Impl =
						new LVWebSB7PersistentStoreFactoryImpl(PSTORE_TYPE.H2);
				lvWebImpl = sb7Impl;
				ldmBridge = new LDMH2PStoreFactoryToLVWebH2PStoreFactoryBridge(sb7Impl);
			}
			// Runs after the assignment so that getStorageType can delegate to the chosen factory.
			LOGGER.info("Using {} as the storage type...", getStorageType());
			// The LVWeb factory starts before the bridge that wraps it; a wrapped
			// LVWebSB10AbstractPStorePersistentFactory throws IllegalStateException if asked for a
			// store before its start.
			lvWebImpl.start();
			ldmBridge.start();
			// Registration happens only after both starts succeed.
			SpringUtil.getLiveViewServer().registerPersistentStoreFactory(ldmBridge);

		} catch (LiveViewException e) {
			// The LiveViewException's message is kept and the exception is attached as the cause.
			throw new StorageException( e.getMessage(), e);
		}
	}


	@Override
	public PSTORE_TYPE getStorageType() {
		return lvWebImpl.getStorageType();
	}


	@Override
	public PersistentStore getPersistentStore(ResourceType type) throws StorageException {
		return lvWebImpl.getPersistentStore(type);
	}


	@Override
	public PersistentStore getPersistentStore(ResourceType type, StorageRecordPersistor persistor)
			throws StorageException {
		return lvWebImpl.getPersistentStore(type, persistor);
	}


	@Override
	public boolean addPersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener)
			throws StorageException {
		return lvWebImpl.addPersistentStoreChangeListener(type, listener);
	}


	@Override
	public boolean removePersistentStoreChangeListener(ResourceType type, PersistentStoreChangeListener listener)
			throws StorageException {
		return lvWebImpl.removePersistentStoreChangeListener(type, listener);
	}


	@Override
	public void stop() {
		lvWebImpl.stop();
		// Cleared so the delegating methods no longer reach the stopped factory until start runs
		// again.
		lvWebImpl = null;
		try {
			ldmBridge.stop();
		} catch (LiveViewException e) {
			// A bridge shutdown failure is only logged; stop still completes.
			LOGGER.warn(e.getMessage());
		}
	}



}
