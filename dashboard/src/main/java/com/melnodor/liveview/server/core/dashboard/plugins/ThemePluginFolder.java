/*
 * Watches one theme plugin folder and reports, per scan, at most one change against the plugin it
 * last reported. While the folder is missing it is re-checked on each scan. A loaded plugin is
 * reported as added the first time and as modified when its manifest is newer. A failed load, or a
 * folder that is still invalid, turns the last report into a delete.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * ThemePlugin folder.
 *
 */
class ThemePluginFolder extends PluginFolder {
	/**
	 * Null until a plugin has been reported as added; cleared whenever a delete is reported.
	 */
	Plugin lastScannedPlugin;

	ThemePluginFolder(Logger logger, String path) throws IllegalArgumentException {
		super(logger, new NoOpContributionFinderImpl(), path);
	}

	@Override
	List<Change> scan(boolean emitAllMessages) {
		Change retChange = null;

		if (folder == null) {
			folder = checkFolderValidity(path, true);

			// A folder that only becomes valid in this call is not loaded until the next scan.
			if (folder == null && lastScannedPlugin != null) {
				retChange = new Change(Change.KIND.DELETE, lastScannedPlugin);
				lastScannedPlugin = null;
			}
		}

		else {
			try {
				Plugin plugin = loadPlugin(folder);

				if (lastScannedPlugin == null) {
					// Create change
					// Store last scanned plugin
					lastScannedPlugin = plugin;
					retChange = new Change(Change.KIND.ADD, lastScannedPlugin);
				}

				else {
					// Check if plugin is different than the last scanned
					boolean changed = plugin.getManifest().getLastModified() > lastScannedPlugin.getManifest().getLastModified();

					// Only a strictly newer manifest timestamp counts: an equal or older time
					// leaves lastScannedPlugin as it is and reports nothing.
					if (changed) {
						lastScannedPlugin = plugin;
						retChange = new Change(Change.KIND.MODIFY, lastScannedPlugin);
					}
				}
			} catch (InvalidPluginException | EmptyPluginException | IOException e) {
				// The folder field is kept, so the next scan tries to load from the same folder
				// again.
				handlePluginException(folder, e, emitAllMessages);
				if (lastScannedPlugin != null) {
					// delete plugin is no longer valid
					retChange = new Change(Change.KIND.DELETE, lastScannedPlugin);
					lastScannedPlugin = null;
				}
			}
		}
		return (retChange == null ? Collections.emptyList() : Arrays.asList(retChange));
	}
}
