// Stand-in for the host server's class com.melnodor.liveview.server.persistence.ldm.util.Util_LDM.
package com.melnodor.liveview.server.persistence.ldm.util;

import java.util.UUID;

public final class Util_LDM {

    private Util_LDM() {
    }

    /**
     * A new random GUID (8-4-4-4-12 hexadecimal).
     */
    public static String getGUID() {
        return UUID.randomUUID().toString();
    }
}
