// Stand-in for the host server's class com.melnodor.liveview.server.util.SpringUtil.
package com.melnodor.liveview.server.util;

import com.melnodor.liveview.server.LiveViewServer;

public final class SpringUtil {

    private static final LiveViewServer SERVER = new LiveViewServer();

    private SpringUtil() {
    }

    /**
     * The server's own object (one per process).
     */
    public static LiveViewServer getLiveViewServer() {
        return SERVER;
    }
}
