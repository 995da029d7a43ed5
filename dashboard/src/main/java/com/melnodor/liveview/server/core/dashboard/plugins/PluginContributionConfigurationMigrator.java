/*
 * Contract for a migrator with a start step and a stop step.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;

public interface PluginContributionConfigurationMigrator { 

	public void start() throws MigrationException;

	public void stop() throws IOException;

}
