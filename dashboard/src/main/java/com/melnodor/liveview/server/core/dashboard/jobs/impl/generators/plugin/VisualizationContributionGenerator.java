/*
 * Generates the source files for one visualization contribution from named templates: a directive
 * script and HTML template for the visualization, the same pair for its editor, optional migrator
 * scripts, and a factory script. One template-variable map is built up step by step and passed to
 * each template as it is rendered. Later steps add or overwrite keys, so each template sees only
 * the values set before its generate call. Script and HTML outputs go through addOutput, migrators
 * through addMigratorOutput, and the two CSS blocks, the icon and the factory registration go back
 * to the caller in a SharedArtifacts object.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;
import com.melnodor.liveview.server.core.dashboard.utils.FileUtils;

import java.io.IOException;
import java.util.Map;

class VisualizationContributionGenerator extends MigratableContributionGenerator
{
    /**
     * Set only in the constructor: the caller's name, or the simple sub-type plus "Vis" when it
     * was null, then passed through sanitize.
     */
    private String directiveName;
    /**
     * Built the same way as directiveName, with the default suffix "VisEditor".
     */
    private String editorDirectiveName;

    VisualizationContributionGenerator(String moduleName, String name, ContributionCfg.TYPE contributionType, String contributionSubType, String directiveName, String editorDirectiveName, boolean generateMigrator)
    {
        super(moduleName, name, contributionType, contributionSubType, generateMigrator);
        // Only null triggers the default, so an empty string is kept and sanitized as given.
        // Example: a simple sub-type "Gauge" with no name gives "GaugeVis".
        this.directiveName = directiveName == null ? getSimpleSubContributionType()+"Vis" : directiveName;
        this.directiveName = sanitize(this.directiveName);
        this.editorDirectiveName = editorDirectiveName == null ? getSimpleSubContributionType()+"VisEditor" : editorDirectiveName;
        this.editorDirectiveName = sanitize(this.editorDirectiveName);
    }
    
    @Override
    public SharedArtifacts doGenerate(String baseDir) throws IOException
    {
        // Passing null as the map makes this the first entry; every later call passes the returned
        // map on.
        Map<String, String> templateVariables = addTemplateVariableTo(null, "module_name", moduleName);
        templateVariables = addTemplateVariableTo(templateVariables, "contribution_sub_type", contributionSubType);
        templateVariables = addTemplateVariableTo(templateVariables, "simple_contribution_sub_type", getSimpleSubContributionType());
        templateVariables = addTemplateVariableTo(templateVariables, "directive_name", directiveName);
        templateVariables = addTemplateVariableTo(templateVariables, "directive_function_name", directiveName);
        templateVariables = addTemplateVariableTo(templateVariables, "directive_controller_name", generateControllerName(directiveName));
        templateVariables = addTemplateVariableTo(templateVariables, "css_class_name", getAngularUsageFormat(directiveName));
        // The path is relative when baseDir is null. Example: baseDir "viz" and directive
        // "GaugeVis" give "viz/GaugeVis.tpl.html", otherwise "GaugeVis.tpl.html".
        String templateFileName = (baseDir != null ? String.format("%s/%s.tpl.html", baseDir, directiveName) : String.format("%s.tpl.html", directiveName));
        templateVariables = addTemplateVariableTo(templateVariables, "directive_template_file_name", templateFileName);
        String output = TemplateFactory.getTemplate("viz_contribution_directive_template.js").generate(templateVariables);
        addOutput(String.format("%s.directive.js", directiveName), output, true);
        output = TemplateFactory.getTemplate("viz_contribution_directive_template.tpl.html").generate(templateVariables);
        addOutput(String.format("%s.tpl.html", directiveName), output, false);
        // The CSS is not written as its own file; it is kept here and added to the shared
        // artifacts at the end.
        String cssBlock = TemplateFactory.getTemplate("viz_contribution_css_template.css").generate(templateVariables);
        // The editor keys are added only after the visualization templates have been rendered, so
        // those templates never see them.
        templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_name", editorDirectiveName);
        templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_function_name", editorDirectiveName);
        templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_controller_name", generateControllerName(editorDirectiveName));
        templateVariables = addTemplateVariableTo(templateVariables, "editor_css_class_name", getAngularUsageFormat(editorDirectiveName));
        templateFileName = (baseDir != null ? String.format("%s/%s.tpl.html", baseDir, editorDirectiveName) : String.format("%s.tpl.html", editorDirectiveName));
        templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_template_file_name", templateFileName);
        output = TemplateFactory.getTemplate("viz_contribution_editor_directive_template.js").generate(templateVariables);
        addOutput(String.format("%s.directive.js", editorDirectiveName), output, true);
        output = TemplateFactory.getTemplate("viz_contribution_editor_directive_template.tpl.html").generate(templateVariables);
        addOutput(String.format("%s.tpl.html", editorDirectiveName), output, false);
        String editorCSSBlock = TemplateFactory.getTemplate("viz_contribution_editor_css_template.css").generate(templateVariables);
        if (generateMigrator) {
            // Without migrator code the template gets an empty body and the literal text "null" as
            // the migrated configuration.
            templateVariables = addTemplateVariableTo(templateVariables, "migrator_code", migratorCode != null ? migratorCode : "");
            templateVariables = addTemplateVariableTo(templateVariables, "migrated_configuration", migratorCode != null ? "configuration" : "null");
            output = TemplateFactory.getTemplate("migrator_template.js").generate(templateVariables);
            addMigratorOutput(String.format("%s.migrator.js", contributionSubType), output);
        }
        // The same keys are overwritten for the second migrator, so each migrator template sees
        // only its own code.
        if (generateSecondMigrator) {
            templateVariables = addTemplateVariableTo(templateVariables, "migrator_code", secondMigratorCode != null ? secondMigratorCode : "");
            templateVariables = addTemplateVariableTo(templateVariables, "migrated_configuration", secondMigratorCode != null ? "configuration" : "null");
            output = TemplateFactory.getTemplate("migrator_template.js").generate(templateVariables);
            addMigratorOutput(String.format("%s.second.migrator.js", contributionSubType), output);
        }
        // Example: directiveName "GaugeVis" gives the function name "GaugeVisFactory", while the
        // factory name comes from the full sub-type.
        String contributionFactoryName = contributionSubType+"Factory";
        String contributionFactoryFunctionName = directiveName+"Factory";
        templateVariables = addTemplateVariableTo(templateVariables, "contribution_factory_name", contributionFactoryName);
        templateVariables = addTemplateVariableTo(templateVariables, "contribution_factory_function_name", contributionFactoryFunctionName);
        templateVariables = addTemplateVariableTo(templateVariables, "name", contributionName);
        // This overwrites the raw directive names with their getAngularUsageFormat form, but only
        // after every directive, CSS and migrator template is done; only the factory template sees
        // the converted values.
        templateVariables = addTemplateVariableTo(templateVariables, "directive_name", getAngularUsageFormat(directiveName));
        templateVariables = addTemplateVariableTo(templateVariables, "editor_directive_name", getAngularUsageFormat(editorDirectiveName));
        output = TemplateFactory.getTemplate("viz_contribution_factory_template.js").generate(templateVariables);
        addOutput(String.format("%s.js", contributionFactoryName), output, true);
        // The registration snippet is stored with its %s placeholder still in it.
        ContributionFactory contributionFactory = new ContributionFactory(contributionFactoryName, "PluginRegistry.register(%s.getVisualization());");
        SharedArtifacts sharedArtifacts = new SharedArtifacts(contributionFactory);
        // getResourceAsStream takes a relative name from this class's package, so viz_icon.png
        // must sit next to this class on the classpath.
        sharedArtifacts.addBinaryOutput("images/icon.png", FileUtils.readAsBinary(getClass().getResourceAsStream("viz_icon.png")));
        sharedArtifacts.addCSSBlock(cssBlock);
        sharedArtifacts.addCSSBlock(editorCSSBlock);
        return sharedArtifacts;
    }
}
