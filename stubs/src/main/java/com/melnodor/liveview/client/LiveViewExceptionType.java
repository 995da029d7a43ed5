// Stand-in for the host server's class com.melnodor.liveview.client.LiveViewExceptionType.
package com.melnodor.liveview.client;

import java.text.MessageFormat;

/**
 * The kinds of LiveViewException, each with its message pattern ({0}, {1}, ... are the
 * arguments given to error(...)).
 */
public enum LiveViewExceptionType {
    STORAGE_EXCEPTION("Storage error: {0}"),
    ERROR_STARTING_DATA_STORE("Could not start the data store: {0}"),
    TRANSACTIONAL_MEMORY_NOT_AVAILABLE("Transactional memory is not available on this server"),
    CANNOT_SAVE_DATA_WITH_NULL_ID("Cannot save data without an id: {0}"),
    MODEL_CLONING_EXCEPTION("Could not clone the model: {0}"),
    JDBC_LIVEVIEW_ENTITY_CREATION_ERROR("Could not create the entity read from the JDBC store: {0}"),
    IMPORT_DATA_FAILURE("Could not import the data: {0}"),
    IMPORT_DATA_FAILURE_ABORT_POLICY("Import aborted as per the ABORT policy: {0}"),
    EXPORT_DATA_FAILURE("Could not export the data: {0}"),
    INTERNAL_ERROR("Internal error: {0}");

    private final String pattern;

    LiveViewExceptionType(String pattern) {
        this.pattern = pattern;
    }

    /**
     * The message of this kind with the arguments filled in; arguments the pattern does not use
     * are ignored.
     */
    public String getMessage(Object... args) {
        return MessageFormat.format(pattern, args == null ? new Object[0] : args);
    }

    public LiveViewException error(Object... args) {
        return new LiveViewException(getMessage(args));
    }

    public LiveViewException error(Throwable cause, Object... args) {
        return new LiveViewException(getMessage(args), cause);
    }

    /**
     * @param detail the message's argument
     */
    public LiveViewException error(String detail, Throwable cause) {
        return new LiveViewException(getMessage(detail), cause);
    }

    /**
     * A LiveViewException as it is, anything else as an INTERNAL_ERROR with it as cause.
     */
    public static LiveViewException error(Throwable throwable) {
        if (throwable instanceof LiveViewException) {
            return (LiveViewException) throwable;
        }
        return INTERNAL_ERROR.error(throwable, String.valueOf(throwable));
    }
}
