package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

/**
 * Handles decorator contribution metadata
 */
abstract class DecoratorPluginGeneratorJob extends PluginGeneratorJob {
	
	/**
	 * Required job parameter; it becomes the contribution's user-facing name.
	 */
	private String decoratorName;
	/**
	 * Required job parameter; it becomes the contribution subtype, unique within the decorator
	 * type.
	 */
	private String decoratorType;

	/**
	 * Sets The name of the decorator.
	 *  
	 * @param decoratorName the name of the decorator
	 */
	@JobParameterInfo(
			name = "decoratorName",
			description = "The name of the decorator",
			required = true
	)
	public void setDecoratorName(String decoratorName) {
		this.decoratorName = decoratorName;
	}
	
	/**
	 * Sets the unique type of the decorator which is used internally
	 * 
	 * @param decoratorType the unique type of the decorator 
	 */
	@JobParameterInfo(
			name = "decoratorType",
			description = "The unique type of the decorator which is used internally",
			required = true
	)
	public void setDecoratorType(String decoratorType) {
		this.decoratorType = decoratorType;
	}
	
	@Override
	protected void addContributions(PluginGenerator generator) {
		// Decorator contributions are always added without a migrator.
		generator.addContribution(decoratorName, getType(), decoratorType, false);
	}
	
	/**
	 * @return The type of the created decorator
	 */
	protected abstract ContributionCfg.TYPE getType();
}
