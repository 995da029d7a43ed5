// Stand-in for the host server's realm com.melnodor.liveview.server.auth.LiveViewAuthorizerRealm:
// authenticates the users configured in "liveview.users" ("name:password,name:password") and
// answers permission checks by asking the registered LiveViewAuthorizers.
package com.melnodor.liveview.server.auth;

import com.melnodor.sb.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class LiveViewAuthorizerRealm extends AuthorizingRealm {

    private static final LiveViewAuthorizerRealm INSTANCE = new LiveViewAuthorizerRealm();

    private final List<LiveViewAuthorizer> authorizers = new CopyOnWriteArrayList<>();
    private final Map<String, String> users = new LinkedHashMap<>();

    private LiveViewAuthorizerRealm() {
        setName("liveview");
        setAuthorizationCachingEnabled(false);
        String configured = Util.getSystemProperty("liveview.users", "");
        for (String entry : configured.split(",")) {
            int idx = entry.indexOf(':');
            if (idx > 0) {
                users.put(entry.substring(0, idx).trim(), entry.substring(idx + 1));
            }
        }
    }

    public static LiveViewAuthorizerRealm getInstance() {
        return INSTANCE;
    }

    /** Whether any user is configured; without users, security is off. */
    public boolean hasUsers() {
        return !users.isEmpty();
    }

    public void addLiveViewAuthorizer(LiveViewAuthorizer authorizer) {
        authorizers.add(authorizer);
    }

    public void removeLiveViewAuthorizer(LiveViewAuthorizer authorizer) {
        authorizers.remove(authorizer);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        String name = ((UsernamePasswordToken) token).getUsername();
        String password = users.get(name);
        if (password == null) {
            throw new AuthenticationException("unknown user " + name);
        }
        return new SimpleAuthenticationInfo(name, password, getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        return new SimpleAuthorizationInfo();
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, Permission permission) {
        for (LiveViewAuthorizer authorizer : authorizers) {
            if (authorizer.isPermitted(principals, permission)) {
                return true;
            }
        }
        return false;
    }
}
