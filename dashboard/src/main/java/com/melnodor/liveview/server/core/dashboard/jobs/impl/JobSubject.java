/*
 * A Shiro Subject standing in for a named user, with a one-user principal collection and a map of
 * explicitly registered resource permissions. Only LiveViewWebPermission checks are evaluated.
 * With nothing registered, every such check passes; once any entry exists, a check passes only if
 * its exact resource type and id are registered and the registered value allows the requested
 * permission. String-based checks, roles, sessions, login, run-as and execution wrappers throw
 * UnsupportedOperationException, and isAuthenticated always returns true.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * This class implements the permission mechanism. It is used to simulate the <code>user</code>'s permission. Since
 * <code>jobs</code>
 * are also ran by <code>system</code> user which is allowed everything, the purpose of this implementation is to use
 * the permissions from a <code>user</code>, to test whether he is allowed to perform the required jobs
 * using permissions on the parameters of the <code>job</code>.
 *
 */
class JobSubject implements SimulatedSubject {

	/**
	 * Attribute used to identify the principal
	 */
	private String user;

	/**
	 * Holds only the user name under the realm "tooling", so getPrincipal returns that name.
	 */
	private PrincipalCollection principals;

	/**
	 * Maps a resource type and id to the value from Permissions.generateValue. Whether this map is
	 * empty switches isPermitted between allowing everything and checking entries.
	 */
	private Map<ResourceKey, Integer> allowedPermissions;

	JobSubject(String user) {
		this.user = user;
		this.principals = new SimplePrincipalCollection(Arrays.asList(user), "tooling");
		allowedPermissions = new HashMap<>();
	}

	/**
	 * This method registers a couple (rType,rId) that is considered as permitted.
	 *
	 * @param type
	 * @param id
	 */
	@Override
	public void registerPermission(ResourceType type, String id, Permissions ...permissions) {
		// Registering the same type and id again replaces the earlier value rather than combining
		// the two.
		allowedPermissions.put(new ResourceKey(type, id), Permissions.generateValue(permissions));
	}

	/**
	 * This method de-registers a previously <code>registered</code> permission
	 *
	 * @param type
	 * @param id
	 */
	@Override
	public void deregisterPermission(ResourceType type, String id) {
		// Removing the last entry leaves the map empty, after which every LiveViewWebPermission
		// check passes again.
		allowedPermissions.remove(new ResourceKey(type, id));
	}

	@Override
	public Object getPrincipal() {
		return getPrincipals().getPrimaryPrincipal();
	}

	@Override
	public PrincipalCollection getPrincipals() {
		return principals;
	}

	@Override
	public boolean isPermitted(String permission) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPermitted(Permission permission) {
		if (permission instanceof LiveViewWebPermission) {
			// With no registrations the subject is unrestricted, so permission checks do not limit
			// what it can do.
			if (allowedPermissions.isEmpty()) {
				return true;
			}
			LiveViewWebPermission lvWebPermission = (LiveViewWebPermission) permission;
			Integer registeredPermissionValue =
					allowedPermissions.get(new ResourceKey(lvWebPermission.getResourceType(), lvWebPermission.getResourceId()));
			if (registeredPermissionValue == null) {
				return false; // nothing set, what we are looking for is not registered, forbidden!
			}
			return lvWebPermission.getPermission().isAllowed(registeredPermissionValue);
		}
		// Any Permission that is not a LiveViewWebPermission is rejected with an exception instead
		// of a false result.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean[] isPermitted(String... permissions) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean[] isPermitted(List<Permission> permissions) {
		// The results follow the list's iteration order, one entry per permission.
		boolean[] permits = new boolean[permissions.size()];
		int i = 0;
		for (Permission permission : permissions) {
			permits[i++] = isPermitted(permission);
		}

		return permits;
	}

	@Override
	public boolean isPermittedAll(String... permissions) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPermittedAll(Collection<Permission> permissions) {
		// Returns at the first denied permission, and an empty collection yields true.
		for (Permission permission : permissions) {
			if (!isPermitted(permission)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void checkPermission(String permission) throws AuthorizationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkPermission(Permission permission) throws AuthorizationException {
		if (!isPermitted(permission)) {
			// Thrown without a message, so callers learn only that the check failed.
			throw new AuthorizationException();
		}
	}

	@Override
	public void checkPermissions(String... permissions) throws AuthorizationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkPermissions(Collection<Permission> permissions) throws AuthorizationException {
		// Stops at the first permission that fails and throws for it.
		for (Permission permission : permissions) {
			checkPermission(permission);
		}
	}

	@Override
	public boolean hasRole(String roleIdentifier) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean[] hasRoles(List<String> roleIdentifiers) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasAllRoles(Collection<String> roleIdentifiers) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkRole(String roleIdentifier) throws AuthorizationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkRoles(Collection<String> roleIdentifiers) throws AuthorizationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkRoles(String... roleIdentifiers) throws AuthorizationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void login(AuthenticationToken token) throws AuthenticationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAuthenticated() {
		// Always reports authenticated, so callers that check authentication accept this subject.
		return true;
	}

	@Override
	public boolean isRemembered() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Session getSession() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Session getSession(boolean create) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void logout() {
		throw new UnsupportedOperationException();
	}

	@Override
	public <V> V execute(Callable<V> callable) throws ExecutionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void execute(Runnable runnable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <V> Callable<V> associateWith(Callable<V> callable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Runnable associateWith(Runnable runnable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void runAs(PrincipalCollection principals) throws NullPointerException, IllegalStateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRunAs() {
		throw new UnsupportedOperationException();
	}

	@Override
	public PrincipalCollection getPreviousPrincipals() {
		throw new UnsupportedOperationException();
	}

	@Override
	public PrincipalCollection releaseRunAs() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Map key for registered permissions. Two keys are equal when their ids are equal (both may be
	 * null) and their types are the same enum constant, and hashCode covers exactly these two
	 * fields.
	 */
	private class ResourceKey {
		private ResourceType rType;
		private String rId;

		ResourceKey(ResourceType rType, String id) {
			this.rType = rType;
			this.rId = id;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// For example, a key with both fields null hashes to 31 * (31 * 1 + 0) + 0 = 961.
			result = prime * result + ((rId == null) ? 0 : rId.hashCode());
			result = prime * result + ((rType == null) ? 0 : rType.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ResourceKey other = (ResourceKey) obj;
			if (rId == null) {
				if (other.rId != null)
					return false;
			} else if (!rId.equals(other.rId))
				return false;
			// Enum constants are singletons, so a reference comparison is enough for the type.
			if (rType != other.rType)
				return false;
			return true;
		}
	}
}
