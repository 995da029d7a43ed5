// Stand-in for the host server's class com.melnodor.liveview.client.LiveViewException.
package com.melnodor.liveview.client;

public class LiveViewException extends Exception {

    private static final long serialVersionUID = 1L;

    public LiveViewException(String message) {
        super(message);
    }

    public LiveViewException(String message, Throwable cause) {
        super(message, cause);
    }

    public LiveViewException(LiveViewExceptionType type, Object... args) {
        super(type.getMessage(args));
    }
}
