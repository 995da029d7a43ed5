package com.melnodor.liveview.server.core.dashboard.storage;

/**
 * <p>
 * <code>ElementNotFoundException</code> signifies that the requested element is not stored
 * </p>
 */
public class ElementNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ElementNotFoundException() {
        super();
    }

    public ElementNotFoundException(String message) {
        super(message);
    }
}
