/*
 * Migrator whose start and stop do nothing, so neither one ever throws its declared exception.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;

public class NoOpPluginContributionConfigurationMigratorImpl implements PluginContributionConfigurationMigrator {

    @Override
    public void start() throws MigrationException {
        // don't do anything
    }

    @Override
    public void stop() throws IOException {
        // don't do anything
    }

}
