package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Managed;

/**
 *
 * Stores Query models: the system fields of BaseMetaData, the rest of the model being in the
 * serialized content.
 */
@Managed
public class LVWebQuerySTM extends LVWebBaseMetaDataSTM {

    public LVWebQuerySTM(String id) {
        super(id);
    }
}
