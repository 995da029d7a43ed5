// Stand-in for the host server's interface com.melnodor.liveview.server.auth.LiveViewAuthorizer:
// a component that answers the realm's permission checks.
package com.melnodor.liveview.server.auth;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.PrincipalCollection;

public interface LiveViewAuthorizer {

    boolean isPermitted(PrincipalCollection principals, Permission permission);

    boolean[] isPermitted(PrincipalCollection principals, List<Permission> permissions);

    boolean isPermittedAll(PrincipalCollection principals, Collection<Permission> permissions);
}
