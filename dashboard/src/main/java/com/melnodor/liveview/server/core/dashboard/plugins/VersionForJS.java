/*
 * Exposes version comparison to scripts as static methods, parsing strings into new Version
 * objects on every call. The compareTo and compareAllTo methods compare the running product
 * version with one string. The compare and compareAll methods compare two strings and sort null
 * before any value.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.core.dashboard.version.Version;

/**
 * Facade over the Version class that provides static methods for use within JavaScript scripting engine.
 *
 */
public class VersionForJS {

	public static String getCurrentVersion() {
		return LVWebVersionInfo.INSTANCE.getCompleteVersion();
	}

	/**
	 * Calls the two-argument compareTo with true, whereas compareAllTo uses the one-argument form.
	 */
	public static int compareTo(String otherVersionStr) {
		Version curVersion = new Version(getCurrentVersion());
		Version otherVersion = new Version(otherVersionStr);

		return curVersion.compareTo(otherVersion, true);
	}

	public static int compareAllTo(String otherVersionStr) {
		Version curVersion = new Version(getCurrentVersion());
		Version otherVersion = new Version(otherVersionStr);

		return curVersion.compareTo(otherVersion);
	}

	public static int compare(String versionOne, String versionTwo) {
		// Two nulls compare equal and a null sorts first, so compare(null, "1.0") returns -1
		// without parsing anything.
		if (versionOne == null && versionTwo == null) {
			return 0;
		} else if (versionOne == null && versionTwo != null) {
			return -1;
		} else if (versionOne != null && versionTwo == null) {
			return 1;
		} else {
			Version v1 = new Version(versionOne);
			Version v2 = new Version(versionTwo);

			return v1.compareTo(v2, true);
		}
	}

	public static int compareAll(String versionOne, String versionTwo) {
		if (versionOne == null && versionTwo == null) {
			return 0;
		} else if (versionOne == null && versionTwo != null) {
			return -1;
		} else if (versionOne != null && versionTwo == null) {
			return 1;
		} else {
			Version v1 = new Version(versionOne);
			Version v2 = new Version(versionTwo);

			return v1.compareTo(v2);
		}
	}
}
