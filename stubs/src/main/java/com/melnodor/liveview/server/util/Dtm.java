// Stand-in for the host server's class com.melnodor.liveview.server.util.Dtm.
package com.melnodor.liveview.server.util;

public final class Dtm {

    /** The setting saying whether transactional memory is available (default true). */
    private static final String ENABLED_PROPERTY = "liveview.dtm.enabled";

    private Dtm() {
    }

    /**
     * Whether the server runs with transactional memory (com.kabira.platform). The stand-in's
     * in-memory object store is always there, so only the setting can turn it off.
     */
    public static boolean isEnabled() {
        return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
    }
}
