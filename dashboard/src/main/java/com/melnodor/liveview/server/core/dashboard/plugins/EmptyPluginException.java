/*
 * Checked exception for a plugin source that has no entries at all; Plugin.validate throws it
 * before reading plugin.json, which keeps an empty source apart from an invalid one.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

public class EmptyPluginException extends Exception {

    private static final long serialVersionUID = 3211737149265566109L;

    public EmptyPluginException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public EmptyPluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmptyPluginException(String message) {
        super(message);
    }

    public EmptyPluginException(Throwable cause) {
        super(cause);
    }

    public EmptyPluginException() {
        super();
    }
}
