/*
 * Wraps a principal's id as an immutable string. The constructor is package-private, so instances
 * come from IdentityFactory.
 */
package com.melnodor.liveview.server.core.dashboard.security;

/**
 * The principal a request acts as.
 */
public final class Identity {

    private final String id;

    Identity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
