package com.melnodor.liveview.server.core.dashboard.plugins;

/**
 * Thrown when a plugin source cannot be read as a plugin, or its META-INF/plugin.json is missing or invalid.
 */
public class InvalidPluginException extends Exception {

    private static final long serialVersionUID = 2847290931184521263L;

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidPluginException(String message) {
        super(message);
    }
}
