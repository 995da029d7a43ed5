/*
 * Fixes the contribution type to page decorator and inherits all remaining job behaviour from
 * DecoratorPluginGeneratorJob.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

/**
 * Plugin generator for a single page decorator contribution
 *
 */
@JobInfo(
    name = "generate_page_decorator_plugin",
    displayName = "lvweb-generate-page-decorator-plugin",
    description = "Generates a single page decorator contribution plugin",
    produces = "application/octet-stream"
)
public class PageDecoratorPluginGeneratorJob extends DecoratorPluginGeneratorJob {

    /**
     * PluginGenerator's factory maps PAGE_DECORATOR to a DecoratorContributionGenerator, the same
     * generator used for header and card decorators.
     */
    @Override
    protected ContributionCfg.TYPE getType() {
        return ContributionCfg.TYPE.PAGE_DECORATOR;
    }

}
