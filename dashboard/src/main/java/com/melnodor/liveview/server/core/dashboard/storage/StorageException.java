package com.melnodor.liveview.server.core.dashboard.storage;

/**
 * <p>
 * <code>StorageException</code> signifies a failure of the persistent storage
 * </p>
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
