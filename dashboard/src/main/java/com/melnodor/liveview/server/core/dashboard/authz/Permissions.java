package com.melnodor.liveview.server.core.dashboard.authz;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * <b>INTERNALAPI</b><br/>
 * The POJO/Bean class responsible for creating the permission mask as well as helping to de-duce permissions from the
 * mask value
 * 
 */
public enum Permissions {
	/**
	 * ANY is -1, so all 32 bits are set and allow() with ANY sets every bit. The others are
	 * distinct powers of two that combine by OR, e.g. READ|UPDATE = 2|4 = 6.
	 */
	ANY(-1), CREATE(1), READ(2), UPDATE(4), DELETE(8), CLONE(16), SHARE(32), PERSONALIZE(64), EXPORT_DATA(128), EXPORT(
	        256);

	private int mask;

	private Permissions(int mask) {
		this.mask = mask;
	}

	/**
	 * @param value
	 *            value to change
	 * @return allows the permission to the input value and returns the new value
	 */
	public int allow(int value) {
		return value | mask;
	}

	/**
	 * @param value
	 *            value to change
	 * @return disallows the permission to the input value and returns the new value
	 */
	public int disallow(int value) {
		return value & ~mask;
	}

	/**
	 * @param value
	 *            value to check
	 * @return True if the permission is allowed for the input value
	 */
	public boolean isAllowed(int value) {
		// Every bit of the mask must be present, so ANY matches only a value of -1. For example,
		// READ.isAllowed(6) is true and CREATE.isAllowed(6) is false.
		return (value & mask) == mask;
	}

	/**
	 * @param permissions
	 *            to generate mask
	 * @return mask value that can be persisted
	 */
	public static int generateValue(Permissions... permissions) {
		int value = 0;

		for (Permissions permission : permissions) {
			value = permission.allow(value);
		}

		return value;
	}

	/**
	 * @param permissions
	 *            comma separated permissions
	 * @return mask value that can be persisted
	 * @throws IllegalArgumentException
	 *             if a permission supplied is unknown
	 */
	public static int generateValue(String permissions) throws IllegalArgumentException {
		// Entries are not trimmed, so " read" is rejected. "" yields one empty entry, which
		// valueOf rejects. Only an input of commas alone, such as ",,", yields no entries.
		String[] splits = permissions.split(",");
		if (splits.length == 0) {
			throw new IllegalArgumentException("Invalid permissions");
		}

		int value = 0;

		for (String split : splits) {
			try {
				Permissions permission = Permissions.valueOf(split.toUpperCase());
				value = permission.allow(value);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format("Invalid permission[%s]", split));
			}
		}

		return value;
	}

	/**
	 * @param value
	 *            permission mask persisted
	 * @return deduce list of permissions
	 */
	public static List<Permissions> deducePermissions(int value) {

		// A value with all bits set is reported as ANY alone, not as every single permission.
		if (ANY.isAllowed(value)) {
			return Arrays.asList(ANY);
		}

		List<Permissions> permissions = new LinkedList<Permissions>();
		for (Permissions permission : Permissions.values()) {
			if (permission != ANY) {
				if (permission.isAllowed(value)) {
					permissions.add(permission);
				}
			}
		}

		return permissions;
	}

	/**
	 * Useful if we need to present/render the permissions as a String
	 * 
	 * @param lowercase
	 *            true if we should only print lowercase
	 * @param skipAny
	 *            Skip Any
	 * @return String List of all permissions
	 */
	public static String toString(boolean lowercase, boolean skipAny) {

		StringBuilder sb = new StringBuilder("[");

		for (int i = 0; i < Permissions.values().length; i++) {
			Permissions value = Permissions.values()[i];
			if (!(skipAny && value.compareTo(Permissions.ANY) == 0)) {
				if (lowercase) {
					sb.append(value.toString().toLowerCase());
				} else {
					sb.append(value.toString());
				}
				if (i + 1 < Permissions.values().length) {
					sb.append(", ");
				}
			}
		}

		sb.append("]");

		return sb.toString();
	}
}
