/*
 * Keeps permissions in a map keyed by resource type, each type holding a linked list created the
 * first time that type is added. Adds and removes use the permission's own resource type to pick
 * the list. Reads either copy every list into one, or scan one type's list for a resource id.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A holder for a bulk collection of Permission objects, grouped by resource type
 *
 */
public class BulkPermissions extends HashMap<ResourceType, List<Permission>> {
	private static final long serialVersionUID = -1170494613937635968L;

	/**
	 * The list for a type is created on first use, and an equal permission added twice is stored
	 * twice.
	 */
	public void addPermission(Permission p) {
		final ResourceType resType = p.getResourceType();
		List<Permission> permissions = super.get(resType);
		if(permissions == null) {
			permissions = new LinkedList<Permission>();
			super.put(resType, permissions);
		}
		permissions.add(p);
	}

	public void addPermissions(List<Permission> perms) {
		for(Permission p : perms) {
			addPermission(p);
		}
	}

	public void removePermission(Permission p) {
		final ResourceType resType = p.getResourceType();
		List<Permission> permissions = super.get(resType);
		if (permissions != null) {
			// List.remove drops only the first equal element, and a list left empty stays in the
			// map under its type.
			permissions.remove(p);
		}
	}

	public void removePermissions(List<Permission> perms) {
		for(Permission p : perms) {
			removePermission(p);
		}
	}

	/**
	 * Builds a new list, so changing it leaves the map alone; the order follows HashMap iteration
	 * over types.
	 */
	public List<Permission> getPermissions() {
		List<Permission> permissions = new LinkedList<Permission>();
		for(List<Permission> existingPermissions : super.values()) {
			permissions.addAll(existingPermissions);
		}
		return permissions;
	}

	public Permission find(ResourceType resType, String resId) {
		List<Permission> resTypePerms = get(resType);
		if(resTypePerms != null) {
			for(Permission p : resTypePerms) {
				// Returns the first match in insertion order; a stored permission with a null
				// resource id makes this equals call throw NullPointerException.
				if(p.getResourceId().equals(resId)) {
					return p;
				}
			}
		}
		return null;
	}
}
