/*
 * At start-up, builds one JDBC-backed store for each LDM_LVWebResourceType value and puts it into
 * the inherited stores map, keyed by the type's LVWeb resource enum. For each type, the translated
 * storage schema is registered first. A data converter and the JDBC store are then created on the
 * metadata data source, wrapped in a bridge that carries the notification service, and started
 * before being added. A LiveViewException for any type ends the loop and is rethrown as
 * StorageException, so stores already started for earlier types stay in the map.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.dashboard.storage.PSTORE_TYPE;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LVWebPStoreToLDMPStoreBridge;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LVWebSB10AbstractPStorePersistentFactory;
import com.melnodor.liveview.server.persistence.StorageSchemaRegistry;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;

public class LVWebJDBCPersistentStoreFactoryImpl extends LVWebSB10AbstractPStorePersistentFactory  {

	public LVWebJDBCPersistentStoreFactoryImpl() {

	}

	@Override
	protected void doStart(PersistentStoreNotificationService notificationService) throws StorageException {
		try {
			for (LDM_LVWebResourceType ldmRTypeForLVWebRType : LDM_LVWebResourceType.values())
			{
				//Register Storage Schema of resource Type
				StorageSchemaRegistry.registerStorageSchema(null, ldmRTypeForLVWebRType, ldmRTypeForLVWebRType
						.getTranslatedLDMStorageSchema());

				//Create the JDBC store and data converter for the resource type
				LVWebDataConvertor dataConverter = new LVWebDataConvertor(ldmRTypeForLVWebRType);
				// Every resource type uses the same metadata data source name, so all types share
				// one database source.
				String jdbcDataSourceForMetadata=LiveViewProperties.SecondaryStorage.JDBC_DATA_SOURCE_FOR_METADATA;
				LVWebJDBCPersistentStore lvWebJDBCPersistentStore = new LVWebJDBCPersistentStore(ldmRTypeForLVWebRType,
						jdbcDataSourceForMetadata, dataConverter);

				//LVWebPStoreToLDMPStoreBridge to wrap the store of the resource type
				LVWebPStoreToLDMPStoreBridge pStore = new LVWebPStoreToLDMPStoreBridge(ldmRTypeForLVWebRType,
						lvWebJDBCPersistentStore, notificationService);
				// Start
				pStore.start();
				// A store is added only after start() has returned without throwing.
				stores.put(ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), pStore);
			}
		} catch (LiveViewException e) {
			// Wrapping turns the client-side LiveViewException into the StorageException that
			// doStart declares.
			throw new StorageException(e);
		}

	}

	@Override
	public PSTORE_TYPE getStorageType() {
		// Identifies this factory as the JDBC variant among the storage types.
		return PSTORE_TYPE.JDBC;
	}

}
