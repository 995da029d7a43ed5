package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

/**
 * <p>
 * <code>StaleElementException</code> signifies the element being updated/deleted is stale;
 * {@link #getLatest()} gives the latest known element
 * </p>
 */
public class StaleElementException extends Exception {

    private static final long serialVersionUID = -4175690190528255631L;
    private BaseModel latest;

    /**
     * latest carries the currently stored element, so a caller can merge or retry without a
     * separate load.
     */
    public StaleElementException(String message, BaseModel latest) {
        super(message);
        this.latest = latest;
    }

    public BaseModel getLatest() {
        return this.latest;
    }
}
