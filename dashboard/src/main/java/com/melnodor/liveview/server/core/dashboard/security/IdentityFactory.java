package com.melnodor.liveview.server.core.dashboard.security;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;

import org.apache.shiro.subject.Subject;

/**
 * An authenticated subject acts as its primary principal; an unauthenticated one, which means
 * security is off, acts as LVWebProperties.UNAUTHENTICATED_PRINCIPAL.
 */
public final class IdentityFactory {

    private IdentityFactory() {
    }

    public static Identity getIdentity(Subject subject) {
        if (subject != null && subject.isAuthenticated() && subject.getPrincipal() != null) {
            return new Identity(String.valueOf(subject.getPrincipal()));
        }
        return new Identity(LVWebProperties.UNAUTHENTICATED_PRINCIPAL);
    }
}
