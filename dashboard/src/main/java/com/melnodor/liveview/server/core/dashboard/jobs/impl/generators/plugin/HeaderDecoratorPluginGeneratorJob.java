package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

/**
 * Header decorator plugin generator job allow users to create simple custom header decorators contribution plugins.
 * Users only need to define the unique type of the requested header decorator.
 */
@JobInfo(
		name = "generate_header_decorator_plugin",
		displayName = "lvweb-generate-header-decorator-plugin",
		description = "Generates a single header decorator contribution plugin",
		produces = "application/octet-stream"
)
public class HeaderDecoratorPluginGeneratorJob extends DecoratorPluginGeneratorJob {
	/**
	 * The base job passes this type to addContribution.
	 */
	@Override
	protected ContributionCfg.TYPE getType() {
		// As the contribution type, this selects the HEADER_DECORATOR cases, where start and
		// target arguments are "headerDOMElement" and the function name is "HeaderDecorator".
		return ContributionCfg.TYPE.HEADER_DECORATOR;
	}
}
