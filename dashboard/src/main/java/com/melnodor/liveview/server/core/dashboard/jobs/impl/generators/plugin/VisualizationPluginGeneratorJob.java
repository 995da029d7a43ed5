/*
 * Defines a plugin generator job that produces one visualization contribution. Setters marked as
 * job parameters collect the visualization's name, type, optional directive names and migrator
 * options. addContributions then registers one VISUALIZATION contribution with the given generator
 * and attaches each optional setting that was supplied.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

@JobInfo(name = "generate_visualization_plugin", displayName = "lvweb-generate-visualization-plugin",
        description = "Generates a single visualization contribution plugin", produces = "application/octet-stream")
public class VisualizationPluginGeneratorJob extends PluginGeneratorJob
{
    /**
     * Display name handed to addContribution; this parameter is marked required.
     */
    private String visualizationName;
    /**
     * Sub-type passed with ContributionCfg.TYPE.VISUALIZATION; this parameter is marked required.
     */
    private String visualizationType;
    private String visualizationDirectiveName;
    private String visualizationEditorDirectiveName;
    /**
     * A primitive, so it stays false unless the parameter is set.
     */
    private boolean generateMigrator;
    /**
     * Forwarded only when generateMigrator is true; setting the code without the flag has no
     * effect.
     */
    private String migratorCode;

    @JobParameterInfo(name = "visualizationName", description = "The name of the visualization which will be shown in the visualization chooser in the card editor",
            required = true)
    public void setVisualizationName(String visualizationName)
    {
        this.visualizationName = visualizationName;
    }

    @JobParameterInfo(name = "visualizationType", description = "The unique type of the visualization which is used internally", required = true)
    public void setVisualizationType(String visualizationType)
    {
        this.visualizationType = visualizationType;
    }

    @JobParameterInfo(name = "visualizationDirectiveName", description = "The angular directive name which will represent the visualization", required = false)
    public void setVisualizationDirectiveName(String visualizationDirectiveName)
    {
        this.visualizationDirectiveName = visualizationDirectiveName;
    }

    @JobParameterInfo(name = "visualizationEditorDirectiveName", description = "The angular directive name which will represent the visualization editor", required = false)
    public void setVisualizationEditorDirectiveName(String visualizationEditorDirectiveName)
    {
        this.visualizationEditorDirectiveName = visualizationEditorDirectiveName;
    }

    @JobParameterInfo(name = "generateMigrator", description = "Flag indicating whether to generate a migrator", required = false)
    public void setGenerateMigrator(boolean generateMigrator)
    {
        this.generateMigrator = generateMigrator;
    }

    @JobParameterInfo(name = "migratorCode", description = "Code to be added in the migrator if migrator generation is requested", required = false)
    public void setMigratorCode(String migratorCode)
    {
        this.migratorCode = migratorCode;
    }

    @Override
    protected void addContributions(PluginGenerator generator)
    {
        // The migrator flag goes to addContribution directly, while the code travels separately as
        // extra configuration.
        ContributionInfo contributionInfo = generator.addContribution(visualizationName, ContributionCfg.TYPE.VISUALIZATION, visualizationType, generateMigrator);
        // Optional names are attached only when non-null, so an unset parameter adds no
        // configuration entry.
        if (visualizationDirectiveName != null) {
            contributionInfo.addAdditionalConfiguration(PluginGenerator.DIRECTIVE_NAME, visualizationDirectiveName);
        }
        if (visualizationEditorDirectiveName != null) {
            contributionInfo.addAdditionalConfiguration(PluginGenerator.EDITOR_DIRECTIVE_NAME, visualizationEditorDirectiveName);
        }
        // Both conditions must hold: code given with the flag off is dropped, and the flag with no
        // code adds no MIGRATOR_CODE entry.
        if (generateMigrator && migratorCode != null) {
            contributionInfo.addAdditionalConfiguration(PluginGenerator.MIGRATOR_CODE, migratorCode);
        }
    }
}
