/*
 * Reads a source URL and returns the contribution configurations that source declares.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;
import java.net.URL;

public interface ContributionFinder {

    ContributionCfg[] findContributions(URL sourceURL) throws IOException;

}
