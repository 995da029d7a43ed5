// Stand-in for the host server's class com.melnodor.liveview.config.VersionCheck: reports the
// host's version, taken from the setting "liveview.host.version".
package com.melnodor.liveview.config;

import com.melnodor.sb.util.Util;

public class VersionCheck {

    public String getLVVersionString() {
        return Util.getSystemProperty("liveview.host.version", "2.2.0");
    }
}
