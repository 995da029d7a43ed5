// Stand-in for the host server's class com.kabira.platform.KeyNullValueError.
package com.kabira.platform;

/**
 * A key field was given a null value; keys cannot hold nulls.
 */
public class KeyNullValueError extends Error {

    private static final long serialVersionUID = 1L;

    public KeyNullValueError(String message) {
        super(message);
    }
}
