package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.jobs.Job;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.impl.ZipStreamJobOutput;
import com.melnodor.liveview.server.core.dashboard.utils.FileUtils;
import com.melnodor.liveview.util.zip.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipOutputStream;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for generator jobs for custom plugins
 *
 */
abstract class PluginGeneratorJob extends Job {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginGeneratorJob.class);

    /** user provided plugin name, i.e. my.liveview.plugin */
    protected String name;

    /** Temporary directory for the generator */
    private Path generatorTempDir;

    /**
     * Sets the name of the plugin which is used by the generator
     *
     * @param name of the generator
     */
    @JobParameterInfo(name = "pluginName", description = "The name of the plugin which also becomes it's angular module name", required = true)
    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected final JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException {
        try {
            this.generatorTempDir = Files.createTempDirectory("plugin_generator");
            PluginGenerator generator = new PluginGenerator();
            generator.setName(this.name);
            addContributions(generator);

            File pluginDir = generator.generate(this.generatorTempDir.toFile());
            File zipFile = new File(this.generatorTempDir.toFile(), this.name + ".zip");
            /* Archive the plugin dir */
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))){
                ZipUtils.addDirectoryToZipOutputStream(pluginDir, zipOutputStream, null, null);
            }

            return new ZipStreamJobOutput(zipFile);
        } catch (IOException e) {
            // the partly generated files are removed as on a cancel
            if (this.generatorTempDir != null) {
                cancelled();
            }
            throw new JobException("Could not generate plugin", e);
        }
    }

    /**
     * Callback method to add all contributions from within this generator
     *
     * @param generator instance to add contributions to
     */
    protected abstract void addContributions(PluginGenerator generator);

    @Override
    public void cancelled() {
        try {
            FileUtils.deleteTree(this.generatorTempDir);
        } catch (IOException e) {
            LOGGER.warn(String.format("could not delete %s", this.generatorTempDir), e);
        }
        super.cancelled();
    }

}
