/*
 * Ignores the source URL and always returns a new, empty contribution array.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;
import java.net.URL;

public class NoOpContributionFinderImpl implements ContributionFinder {

    @Override
    public ContributionCfg[] findContributions(URL sourceURL) throws IOException {
        return new ContributionCfg[0];
    }

}
