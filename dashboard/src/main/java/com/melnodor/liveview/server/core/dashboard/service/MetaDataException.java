package com.melnodor.liveview.server.core.dashboard.service;

/**
 * <p>
 * <code>MetaDataException</code> signifies a failure of the metadata service
 * </p>
 */
public class MetaDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetaDataException(Throwable cause) {
        super(cause);
    }
}
