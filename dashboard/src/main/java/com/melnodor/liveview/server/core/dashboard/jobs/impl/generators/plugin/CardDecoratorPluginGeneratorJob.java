package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

/**
 * Card decorator plugin generator job allow users to create simple custom card decorators contribution plugins.
 * Users only need to define the unique type of the requested card decorator.
 */
@JobInfo(
		name = "generate_card_decorator_plugin",
		displayName = "lvweb-generate-card-decorator-plugin",
		description = "Generates a single card decorator contribution plugin",
		produces = "application/octet-stream"
)
public class CardDecoratorPluginGeneratorJob extends DecoratorPluginGeneratorJob {
	/**
	 * The base job passes this type to addContribution.
	 */
	@Override
	protected ContributionCfg.TYPE getType() {
		// As the contribution type, this selects the CARD_DECORATOR cases of the decorator
		// generator's argument and function-name switches.
		return ContributionCfg.TYPE.CARD_DECORATOR;
	}
}
