package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

/**
 * Action plugin generator job allow users to create simple custom action contribution plugins.
 * Users only need to define the type and name of the action.
 */
@JobInfo(
		name = "generate_action_plugin",
		displayName = "lvweb-generate-action-plugin",
		description = "Generates a single action contribution plugin",
		produces = "application/octet-stream"
)
public class ActionPluginGeneratorJob extends PluginGeneratorJob {

	// Action Contribution config params
	private String actionName;
	/**
	 * Unique type of the action; it becomes the contribution subtype, and its last dot-separated
	 * part drives the default names.
	 */
	private String actionType;
	private String actionEditorDirectiveName;
	/**
	 * A primitive flag, so it stays false when the optional parameter is never set.
	 */
	private boolean generateMigrator;
	private String migratorCode;
	
	// Set the action name
	@JobParameterInfo(
			name = "actionName",
			description = "The name of the action which will be shown in the action editor",
			required = true
	)
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	
	// Set the action type
	@JobParameterInfo(
			name = "actionType",
			description = "The unique type of the action which is used internally",
			required = true
	)
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
	// Set alternative action editor directive name
	@JobParameterInfo(
			name = "actionEditorDirectiveName",
			description = "The angular directive name which will represent the action editor",
			required = false
	)
	public void setActionEditorDirectiveName(String actionEditorDirectiveName) {
		this.actionEditorDirectiveName = actionEditorDirectiveName;
	}
	
	// Flag indicating whether to generate a migrator
	@JobParameterInfo(
			name = "generateMigrator",
			description = "Flag indicating whether to generate a migrator",
			required = false
	)
	public void setGenerateMigrator(boolean generateMigrator) {
		this.generateMigrator = generateMigrator;
	}
	
	// Migrator code
	@JobParameterInfo(
			name = "migratorCode",
			description = "Code to be added in the migrator if migrator generation is requested",
			required = false
	)
	public void setMigratorCode(String migratorCode) {
		this.migratorCode = migratorCode;
	}
		
	@Override
	protected void addContributions(PluginGenerator generator) {
		// The migrator flag is passed as given, whether or not any migrator code was supplied.
		ContributionInfo contributionInfo = generator.addContribution(actionName, ContributionCfg.TYPE.ACTION, actionType, generateMigrator);
		// If flexible editor directive name was requested add it as additional configuration
		if ( actionEditorDirectiveName != null )
			contributionInfo.addAdditionalConfiguration(PluginGenerator.EDITOR_DIRECTIVE_NAME, actionEditorDirectiveName);
		// If migrator requested - add migrator code as additional configuration
		if (generateMigrator && migratorCode != null)
			contributionInfo.addAdditionalConfiguration(PluginGenerator.MIGRATOR_CODE, migratorCode);
	}
}
