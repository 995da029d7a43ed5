/*
 * Parses a JSON array parameter into contribution descriptions and hands each one to the plugin
 * generator built by the base job. setContributions must run before the base job calls
 * addContributions, because looping over the unset array throws a NullPointerException.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;

import java.io.IOException;

/**
 * Generator job for plugins with multiple contribtions
 *
 */
@JobInfo(
    name = "generate_multi_contribution_plugin",
    displayName = "lvweb-generate-multi-contribution-plugin",
    description = "Generates a multi contribution plugin",
    produces = "application/octet-stream"
)
public class MultiContributionPluginGeneratorJob extends PluginGeneratorJob {

    private ObjectMapper mapper = new ObjectMapper();

    private ContributionInfo[] contributions;

    /**
     * Defines the contribution as JSON string, maps into an <code>ContributionInfo[]</code>
     *
     * @param contributions contributions defined as JSON string
     */
    @JobParameterInfo(name = "contributions", description = "JSON providing information of all the contributions", required = true)
    public void setContributions(String contributions) {
        try {
            // An empty JSON array gives zero contributions, so PluginGenerator writes no
            // bootstrap.js and no contribution entries.
            this.contributions = mapper.readValue(contributions, ContributionInfo[].class);
        } catch (IOException e) {
            // Malformed JSON or JSON that does not map to ContributionInfo is reported as an
            // argument error that wraps Jackson's IOException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void addContributions(PluginGenerator generator) {
        for (ContributionInfo contribution : this.contributions) {
            // Contributions are added in array order, and PluginGenerator keeps that order when it
            // builds the factory names and the registration code.
            generator.addContribution(contribution);
        }
    }

}
