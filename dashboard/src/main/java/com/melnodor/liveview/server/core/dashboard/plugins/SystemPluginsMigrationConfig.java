/*
 * Holds the helper names and system plugin configurations of a plugin migration as plain arrays;
 * the getters hand back the stored arrays themselves.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

public class SystemPluginsMigrationConfig {
	private String[] helpers;

	private SystemPluginConfig[] plugins;

	public final String[] getHelpers() {
		return helpers;
	}

	public final void setHelpers(final String[] helpers) {
		this.helpers = helpers;
	}

	public final SystemPluginConfig[] getPlugins() {
		return plugins;
	}

	public final void setPlugins(final SystemPluginConfig[] plugins) {
		this.plugins = plugins;
	}

}
