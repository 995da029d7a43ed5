// Stand-in for the host server's class com.melnodor.liveview.server.persistence.DataStatus.
package com.melnodor.liveview.server.persistence;

/**
 * The outcome of importing the data of one resource type.
 */
public class DataStatus {

    public enum STATUS {
        SUCCESS,
        ABORT,
        ERROR
    }

    private final STATUS status;
    private final String message;

    public DataStatus(STATUS status, String message) {
        if (status == null) {
            throw new IllegalArgumentException("no status given");
        }
        this.status = status;
        this.message = message;
    }

    public static DataStatus INSTANCE(STATUS status, String message) {
        return new DataStatus(status, message);
    }

    public static DataStatus SUCCESS_INSTANCE() {
        return new DataStatus(STATUS.SUCCESS, null);
    }

    public STATUS getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return message == null ? status.toString() : status + ": " + message;
    }
}
