package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Managed;

/**
 *
 * Stores the StoredVersion model: the system fields of BaseModel, the version itself being in
 * the serialized content.
 */
@Managed
public class LVWebStoredVersionSTM extends LVWebBaseModelSTM {

    public LVWebStoredVersionSTM(String id) {
        super(id);
    }
}
