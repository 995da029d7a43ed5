package com.melnodor.liveview.server.core.dashboard.plugins;

/**
 * Thrown when the contribution configurations of the stored resources cannot be migrated.
 */
public class MigrationException extends Exception {

    private static final long serialVersionUID = -6313405470658132811L;

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MigrationException(String message) {
        super(message);
    }
}
