package com.melnodor.liveview.server.core.dashboard.plugins;

import com.melnodor.liveview.server.core.dashboard.models.ContributionMigratorsCfg;

/**
 * One entry of the system plugins migrators file: the migrators of a contribution of a plugin that
 * ships with the server, under the name of that plugin.
 */
public class SystemPluginConfig extends ContributionMigratorsCfg {
	private String name;

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

}
