/*
 * Starts the DTM-backed storage. For each LDM_LVWebResourceType it builds an
 * LVWebDTMPersistentStore from that type's DTM storage class and wraps it in a bridge that carries
 * the notification service. It starts the bridge, then registers it in the inherited stores map
 * under the matching LVWeb resource type. getStorageType identifies this factory as DTM.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm;

import com.melnodor.liveview.server.core.dashboard.storage.PSTORE_TYPE;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LVWebPStoreToLDMPStoreBridge;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LVWebSB10AbstractPStorePersistentFactory;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;

public class LVWebDTMPersistentStoreFactoryImpl extends LVWebSB10AbstractPStorePersistentFactory {
    @Override
    public void doStart(PersistentStoreNotificationService notificationService) throws StorageException {
        for (LDM_LVWebResourceType ldmRTypeForLVWebRType: LDM_LVWebResourceType.values()) {
            LVWebDTMPersistentStore persistentStore =
                    new LVWebDTMPersistentStore(ldmRTypeForLVWebRType, ldmRTypeForLVWebRType.getDTMStorageClazz());
            LVWebPStoreToLDMPStoreBridge pStore = new LVWebPStoreToLDMPStoreBridge(
                    ldmRTypeForLVWebRType, persistentStore, notificationService);

            // Each bridge is started before it is registered. If start throws, the loop stops:
            // types already processed stay registered and the remaining types are never added.
            pStore.start();

            stores.put(ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), pStore);
        }
    }

    @Override
    public PSTORE_TYPE getStorageType() {
        return PSTORE_TYPE.DTM;
    }
}
