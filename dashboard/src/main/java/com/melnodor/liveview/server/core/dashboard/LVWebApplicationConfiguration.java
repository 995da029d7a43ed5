/*
 * Spring configuration that builds the dashboard's services as beans and scans the resource
 * package for the REST classes. Some bean methods take parameters they never use. Spring must
 * create those beans first, so the parameters fix the start order, and on close Spring destroys a
 * bean before the beans it depends on. The file store, migration and auth come first, then
 * metadata and search, jobs, timers and plugins.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.core.dashboard.client.JobExecutor;
import com.melnodor.liveview.server.core.dashboard.jobs.CoreJobExecutor;
import com.melnodor.liveview.server.core.dashboard.jobs.FileParametersCache;
import com.melnodor.liveview.server.core.dashboard.jobs.JobExecutorImpl;
import com.melnodor.liveview.server.core.dashboard.jobs.JobFactory;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionFinderByJSEngineImpl;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginContributionConfigurationMigratorImpl;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginsLoader;
import com.melnodor.liveview.server.core.dashboard.plugins.ScriptEngineFactory;
import com.melnodor.liveview.server.core.dashboard.search.LuceneSearchEngine;
import com.melnodor.liveview.server.core.dashboard.search.SearchEngine;
import com.melnodor.liveview.server.core.dashboard.service.FolderWatcherService;
import com.melnodor.liveview.server.core.dashboard.service.LinkageSyncingMetaDataServiceImpl;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.LVWebSB7PersistentStoreFactoryImpl;
import com.melnodor.liveview.server.core.dashboard.storage.PSTORE_TYPE;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactoryProvider;
import com.melnodor.liveview.server.core.dashboard.storage.StorageMigrator;
import com.melnodor.liveview.server.core.dashboard.timer.TimerService;
import com.melnodor.liveview.server.core.dashboard.timer.TimerServiceImpl;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The application's wiring: creates and starts the dashboard's parts in order, stops them in
 * reverse, and scans the REST resources. The host loads it and serves the resources' @Path beans.
 */
@Configuration
@ComponentScan("com.melnodor.liveview.server.core.dashboard.resource")
public class LVWebApplicationConfiguration {

    /**
     * The provider comes from getInstance rather than a new object. The context calls its stop on
     * close.
     */
    @Bean(destroyMethod = "stop")
    public PersistentStoreFactoryProvider storeFactory() {
        return PersistentStoreFactoryProvider.getInstance();
    }

    /**
     * With the FILE store and liveview.web.pstore.file.scan.enabled=true, the SB7 factory is
     * restarted with the watcher, so that its file stores hear records edited on disk.
     */
    @Bean(destroyMethod = "stop")
    public FolderWatcherService folderWatcherService(PersistentStoreFactory storeFactory) throws Exception {
        FolderWatcherService folderWatcherService = new FolderWatcherService();
        // The watcher is used only when the scan property says true and the factory is the SB7
        // implementation using FILE storage. In every other case the watcher is returned
        // unstarted, yet its stop still runs on close.
        if (Boolean.valueOf(LVWebProperties.FILE_STORE_MODIFICATION_SCAN_ENABLED)
                && storeFactory instanceof LVWebSB7PersistentStoreFactoryImpl
                && storeFactory.getStorageType() == PSTORE_TYPE.FILE) {
            // The watcher is started before the factory gets it. The factory is then stopped,
            // handed the watcher and started again, so that its stores open with the watcher
            // already in place.
            folderWatcherService.start();
            LVWebSB7PersistentStoreFactoryImpl sb7Factory = (LVWebSB7PersistentStoreFactoryImpl) storeFactory;
            sb7Factory.stop();
            sb7Factory.setFileWatcherService(folderWatcherService);
            sb7Factory.start();
        }
        return folderWatcherService;
    }

    /**
     * The unused folderWatcherService parameter makes migration start only after any factory
     * restart above. Spring calls start after this method returns, so the setter has run by then.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public StorageMigrator storageMigrator(PersistentStoreFactory storeFactory, FolderWatcherService folderWatcherService) {
        StorageMigrator storageMigrator = new StorageMigrator();
        storageMigrator.setPersistentStoreFactory(storeFactory);
        return storageMigrator;
    }

    /**
     * storageMigrator is unused here; it only makes auth configuration wait until migration has
     * started.
     */
    @Bean(destroyMethod = "stop")
    public LVWebAuthConfigurator authConfigurator(PersistentStoreFactory storeFactory, StorageMigrator storageMigrator) throws Exception {
        return new LVWebAuthConfigurator(storeFactory);
    }

    @Bean(destroyMethod = "close")
    public LuceneSearchEngine searchEngine() throws IOException {
        return new LuceneSearchEngine();
    }

    /**
     * authConfigurator is taken only for ordering. The store factory and search engine are set
     * before Spring calls start.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public MetaDataService metaDataService(PersistentStoreFactory storeFactory, SearchEngine searchEngine,
            LVWebAuthConfigurator authConfigurator) {
        LinkageSyncingMetaDataServiceImpl metaDataService = new LinkageSyncingMetaDataServiceImpl();
        metaDataService.setPersistentStoreFactory(storeFactory);
        metaDataService.setSearchEngine(searchEngine);
        return metaDataService;
    }

    @Bean(initMethod = "start", destroyMethod = "stop")
    public FileParametersCache fileParametersCache() {
        return new FileParametersCache();
    }

    /**
     * metaDataService is unused; it delays the job factory until the metadata service has started.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public JobFactory jobFactory(FileParametersCache fileParametersCache, MetaDataService metaDataService) {
        JobFactory jobFactory = new JobFactory();
        jobFactory.setFileParametersCache(fileParametersCache);
        return jobFactory;
    }

    /**
     * jobFactory is taken only for ordering. The executor gets no dependencies of its own.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public CoreJobExecutor coreJobExecutor(JobFactory jobFactory) {
        return new CoreJobExecutor();
    }

    /**
     * There is no initMethod. Because this bean depends on coreJobExecutor, Spring calls close
     * here before stopping the core executor, so close can still cancel running async jobs.
     */
    @Bean(destroyMethod = "close")
    public JobExecutor jobExecutor(JobFactory jobFactory, CoreJobExecutor coreJobExecutor,
            FileParametersCache fileParametersCache, PersistentStoreFactory storeFactory, MetaDataService metaDataService) {
        JobExecutorImpl jobExecutor = new JobExecutorImpl();
        jobExecutor.setJobFactory(jobFactory);
        jobExecutor.setCoreJobExecutor(coreJobExecutor);
        jobExecutor.setFileParametersCache(fileParametersCache);
        jobExecutor.setPersistentStoreFactory(storeFactory);
        jobExecutor.setMetaDataService(metaDataService);
        return jobExecutor;
    }

    @Bean(initMethod = "start", destroyMethod = "stop")
    public TimerService timerService() {
        return new TimerServiceImpl();
    }

    /**
     * There is no lifecycle method. One instance is shared by the plugin loader's contribution
     * finder and the migrator below.
     */
    @Bean
    public ScriptEngineFactory scriptEngineFactory() {
        return new ScriptEngineFactory();
    }

    /**
     * getInstance returns a shared loader, so these setters act on that one object. The timer
     * service, finder and reload interval are all set before Spring calls start.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public PluginsLoader pluginsLoader(TimerService timerService, ScriptEngineFactory scriptEngineFactory) {
        PluginsLoader pluginsLoader = PluginsLoader.getInstance();
        pluginsLoader.setTimerService(timerService);
        pluginsLoader.setContributionFinder(new ContributionFinderByJSEngineImpl(scriptEngineFactory));
        pluginsLoader.setReloadInterval(LVWebProperties.PLUGINS_FOLDER_RELOAD_INTERVAL);
        return pluginsLoader;
    }

    /**
     * metaDataService is unused and only orders this after metadata. pluginsLoader is both passed
     * in and makes the migrator start after plugins are loaded.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public PluginContributionConfigurationMigratorImpl pluginContributionConfigurationMigrator(PersistentStoreFactory storeFactory,
            ScriptEngineFactory scriptEngineFactory, PluginsLoader pluginsLoader, MetaDataService metaDataService) {
        return new PluginContributionConfigurationMigratorImpl(storeFactory, scriptEngineFactory, pluginsLoader);
    }
}
