package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

import java.io.IOException;
import java.util.Map;

/**
 * Decorators are not migratable, so this generator never produces migrator files.
 */
class DecoratorContributionGenerator extends ContributionGenerator {

	/**
	 * Instantiates a new decorator contribution generator instance.
	 * @param moduleName the name of the module the decorator belongs to
	 * @param contributionName the user facing name of the decorator
	 * @param contributionType the contribution type which refers to the requested decorator type
	 * @param contributionSubType the unique name of the decorator which is used internally by LiveView runtime to identify it
	 */
	public DecoratorContributionGenerator(String moduleName,
			String contributionName, ContributionCfg.TYPE contributionType, String contributionSubType) {
		super(moduleName, contributionName, contributionType, contributionSubType);
	}

	@Override
	public SharedArtifacts doGenerate(String baseDir) throws IOException {
		// Create default template parameters
		Map<String, String> templateVariables = addTemplateVariableTo(null, "module_name", moduleName);
		// The lower-cased form of the type's toString is passed to the template.
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_type", contributionType.toString().toLowerCase());
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_sub_type", contributionSubType);
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_name", contributionName);
		
		// Generate the plugin factory registration
		String contributionFactoryName = contributionSubType + "Factory";
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_factory_name", contributionFactoryName);
		// The factory name keeps the full subtype; the function name uses only the part after the
		// last dot.
		templateVariables = addTemplateVariableTo(templateVariables, "contribution_factory_function_name", getSimpleSubContributionType() + "Factory");
		
		// Generate decorator specific properties
		// PageDecorator
		// decorateStartFunctionArguments: "page"
		// decorateStopFunctionArguments: "page"
		// decorateFunctionName: "PageDecorator"
		// CardDecorator
		// decorateStartFunctionArguments: "card, page, cardDOMElement, pageDOMElement"
		// decorateStopFunctionArguments: "card, page, cardDOMElement, pageDOMElement"
		// decorateFunctionName" = "CardDecorator"
		// HeaderDecorator
		// decorateStartFunctionArguments: "headerDOMElement"
		// decorateStopFunctionArguments: "headerDOMElement"
		// decorateFunctionName" = "HeaderDecorator"
		templateVariables = addTemplateVariableTo(templateVariables, "decorator_start_arguments", getStartFunctionArgs(contributionType));
		// The target argument is the single element the decorator acts on; for cards it is "card",
		// not the full argument list.
		templateVariables = addTemplateVariableTo(templateVariables, "decorator_start_target_argument", getStartTargetArgument(contributionType));
		templateVariables = addTemplateVariableTo(templateVariables, "decorator_stop_arguments", getStartFunctionArgs(contributionType));
		templateVariables = addTemplateVariableTo(templateVariables, "decorator_stop_target_argument", getStartTargetArgument(contributionType));
		templateVariables = addTemplateVariableTo(templateVariables, "decorator_function_name", getDecoratorFunctionName(contributionType));

		String output = TemplateFactory.getTemplate("decorator_contribution_factory_template.js").generate(templateVariables);
		// The factory script is the only file this generator writes, and it is exposed.
		addOutput(String.format("%s.js", contributionFactoryName), output, true);
		
		// Generate the injectable artifacts to be later added to the plugin exposed contribution interface
		return new SharedArtifacts(new ContributionFactory(contributionFactoryName, "PluginRegistry.register(%s.getDecorator());"));
	}
	
	// decorateStartFunctionArguments for the given decorator type
	private String getStartFunctionArgs(ContributionCfg.TYPE type) {
		// Types outside the three decorators fall through to an empty argument list.
		switch (type){
		case HEADER_DECORATOR:
			return "headerDOMElement";
		case PAGE_DECORATOR:
			return "page";
		case CARD_DECORATOR:
			return "card, page, cardDOMElement, pageDOMElement";
		}
		return "";
	}

	// decorateStartTargetArgument for the given decorator type
	private String getStartTargetArgument(ContributionCfg.TYPE type) {
		// Types outside the three decorators give an empty target argument.
		switch (type){
		case HEADER_DECORATOR:
			return "headerDOMElement";
		case PAGE_DECORATOR:
			return "page";
		case CARD_DECORATOR:
			return "card";
		}
		return "";
	}

	// decorateFunctionName for the given decorator type
	private String getDecoratorFunctionName(ContributionCfg.TYPE type) {
		// Types outside the three decorators give an empty function name.
		switch (type){
		case HEADER_DECORATOR:
			return "HeaderDecorator";
		case PAGE_DECORATOR:
			return "PageDecorator";
		case CARD_DECORATOR:
			return "CardDecorator";
		}
		return ""; 
	}
}
