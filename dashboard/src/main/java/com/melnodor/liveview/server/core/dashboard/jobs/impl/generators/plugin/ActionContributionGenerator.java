package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

import java.io.IOException;
import java.util.Map;

/**
 * Describes the process of Action Contribution generation
 */
class ActionContributionGenerator extends MigratableContributionGenerator {

	// action specific attributes
	private String editorDirectiveName;

	/**
	 * Instantiates a new action contribution generator instance.
	 * 
	 * @param moduleName the name of the module the new action contribution will be associated to
	 * @param contributionName the user facing name of the action contribution
	 * @param contributionType the contribution type which is {@link ContributionCfg.TYPE#ACTION} 
	 * @param contributionSubType the unique name of the action which is used internally by LiveView runtime to identify it
	 * @param editorDirectiveName the name of the angular directive which will be used to represent the action editor
	 * @param generateMigrator a flag indicating whether a migrator needs to be generated  
	 */
	public ActionContributionGenerator(String moduleName,
			String contributionName, ContributionCfg.TYPE contributionType,
			String contributionSubType, String editorDirectiveName, boolean generateMigrator) {
		// The base class keeps the migrator flag; the name and subtype must be set before
		// getSimpleSubContributionType below can run.
		super(moduleName, contributionName, contributionType, contributionSubType, generateMigrator);
		
		this.editorDirectiveName = editorDirectiveName;
		// With no name given, the directive name comes from the simple subtype, e.g.
		// "my.actions.Highlight" gives "HighlightEditor", which sanitize then turns into
		// "highlightEditor".
		if ( this.editorDirectiveName == null ) // If no name specified for the directive use the simple action contribution subType as directive name
			this.editorDirectiveName = getSimpleSubContributionType()+"Editor"; 
		// Fix directive to start with lower case
		this.editorDirectiveName = sanitize(this.editorDirectiveName);
	}

	/* (non-Javadoc)
	 * @see com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin.ContributionGenerator#doGenerate(java.lang.String)
	 */
	@Override
	public SharedArtifacts doGenerate(String baseDir)
			throws IOException {
		// Create default template parameters
		Map<String, String> templateVariables = addTemplateVariableTo(null, "module_name", moduleName);
		// The full subtype, dots included, is kept alongside the simple form because the two are
		// used in different template slots.
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_sub_type", contributionSubType);
		templateVariables = addTemplateVariableTo(templateVariables, "simple_contribution_sub_type", getSimpleSubContributionType());
		// Add the editor template code specific parameters
		templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_name", editorDirectiveName);
		// The function name and the directive name are the same camel-cased string, e.g.
		// "highlightEditor".
		templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_function_name", editorDirectiveName);
		// The template URL carries baseDir as a prefix, e.g. "ui/highlightEditor.tpl.html". The
		// file itself is added under the bare name, relative to the directory given to commit.
		String templateFileName = baseDir != null ? String.format("%s/%s.tpl.html", baseDir, editorDirectiveName) : String.format("%s.tpl.html", editorDirectiveName);
		templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_template_file_name", templateFileName);
		// Controller name example: "highlightEditor" gives "HighlightEditorCtrl".
		templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_controller_name", generateControllerName(editorDirectiveName));
		// CSS class example: "highlightEditor" gives "highlight-editor".
		templateVariables = addTemplateVariableTo(templateVariables, "editor_css_class_name", getAngularUsageFormat(editorDirectiveName));
		
		// Generate the angularjs code
		String output = TemplateFactory.getTemplate("action_contribution_editor_directive_template.js").generate(templateVariables);
		// The directive script is exposed, so commit returns it. The HTML template below is
		// written but not returned.
		addOutput(String.format("%s.directive.js", editorDirectiveName), output, true);
		
		// Generate the template html code
		output = TemplateFactory.getTemplate("action_contribution_editor_directive_template.tpl.html").generate(templateVariables);
		// This is rendered with the same variable map as the directive script, before any of the
		// factory variables are added.
		addOutput(String.format("%s.tpl.html", editorDirectiveName), output, false);
		
		// Generate the template CSS code
		String editorCSSBlock = TemplateFactory.getTemplate("action_contribution_editor_css_template.css").generate(templateVariables);
	
		// Generate the contribution factory
		String contributionFactoryName = contributionSubType + "Factory";
		// The factory name keeps the full subtype, e.g. "my.actions.HighlightFactory". The
		// function name uses only the simple part, "HighlightFactory".
		String contributionFactoryFunctionName = getSimpleSubContributionType() + "Factory";
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_factory_name", contributionFactoryName);
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_factory_function_name", contributionFactoryFunctionName);
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_name", contributionName);
		// This overwrites the camel-cased editor_directive_name set earlier. The directive and
		// HTML templates were already rendered, so only the factory template sees the dashed form,
		// e.g. "highlight-editor".
		templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_name", getAngularUsageFormat(editorDirectiveName));
		output = TemplateFactory.getTemplate("action_contribution_factory_template.js").generate(templateVariables);
		addOutput(String.format("%s.js", contributionFactoryName), output, true);
		// The snippet gets the text after the last dot, e.g.
		// "ActionsRegistry.register(HighlightFactory.getAction());".
		ContributionFactory contributionFactory = new ContributionFactory(contributionFactoryName, "ActionsRegistry.register(%s.getAction());");
	
		// If required generate a migrator
		if ( generateMigrator ){
			// With no code, the body is empty and the migrated configuration renders as "null"
			// instead of "configuration".
			templateVariables = addTemplateVariableTo(templateVariables, "migrator_code", migratorCode != null ? migratorCode : "");
			templateVariables = addTemplateVariableTo(templateVariables, "migrated_configuration", migratorCode != null ? "configuration" : "null");
			output = TemplateFactory.getTemplate("migrator_template.js").generate(templateVariables);
			addMigratorOutput(String.format("%s.migrator.js", contributionSubType), output);
		}
		
		// Create the second migrator, if needed
		if (generateSecondMigrator) {
			// This overwrites the first migrator's variables in the shared map. The first migrator
			// has already been rendered, so it keeps its own values.
			templateVariables = addTemplateVariableTo(templateVariables, "migrator_code", secondMigratorCode != null ? secondMigratorCode : "");
			templateVariables = addTemplateVariableTo(templateVariables, "migrated_configuration", secondMigratorCode != null ? "configuration" : "null");
			output = TemplateFactory.getTemplate("migrator_template.js").generate(templateVariables);
			// The second migrator is only produced when its flag was set; setting its code alone
			// is not enough.
			addMigratorOutput(String.format("%s.second.migrator.js", contributionSubType), output);
		}
		
		// Generate the injectable artifacts to be later added to the plugin exposed contribution interface
		SharedArtifacts injectableArtifacts = new SharedArtifacts(contributionFactory);
		// The CSS is never written as a file here. It only travels in the shared artifacts.
		injectableArtifacts.addCSSBlock(editorCSSBlock);
		return injectableArtifacts;
	}
	
}
