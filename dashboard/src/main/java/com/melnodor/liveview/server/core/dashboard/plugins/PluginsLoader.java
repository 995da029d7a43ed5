/*
 * Keeps the live set of dashboard plugins gathered from two levels, server and project. Each level
 * has a plugins folder holding many plugins keyed by name and a theme folder holding one theme.
 * The setters must be called before start(), which reads all four folders once and merges them so
 * that project entries override server entries of the same name. If a timer service is set,
 * start() also schedules a scanner. The scanner applies later folder changes to the per-level maps
 * and rebuilds the merged set only when something changed, while readers use the volatile set and
 * theme.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.timer.ExceptionResistentTimerTask;
import com.melnodor.liveview.server.core.dashboard.timer.TimerService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginsLoader {
    static final Logger LOGGER = LoggerFactory.getLogger(PluginsLoader.class);

    /**
     * Lower-case names appear in log and error messages as "server" or "project".
     */
    enum LEVEL {
        SERVER, PROJECT;

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /**
     * Created lazily under the class lock; the public constructor still allows separate instances.
     */
    public static synchronized PluginsLoader getInstance() {
        if (instance == null) {
            instance = new PluginsLoader();
        }
        return instance;
    }
    private static PluginsLoader instance;

    private String serverLevelLVWebFolderPath;
    private PluginFolder serverPluginsFolder;
    /**
     * getPlugin reads the per-level name maps directly while the scanner task changes them, which
     * is why concurrent maps are used.
     */
    private ConcurrentHashMap<String, Plugin> serverPlugins;
    private PluginFolder serverThemePluginFolder;
    private Plugin serverThemePlugin;

    private String projectLevelLVWebFolderPath;
    private PluginFolder projectPluginsFolder;
    private ConcurrentHashMap<String, Plugin> projectPlugins;
    private PluginFolder projectThemePluginFolder;
    private Plugin projectThemePlugin;

    /**
     * Replaced as a whole by consolidatePlugins and never edited in place, so one volatile write
     * publishes a complete set.
     */
    private volatile Set<Plugin> plugins;
    private volatile Plugin themePlugin;
    private TimerService timerService;
    private long reloadInterval = 0L; // 0 for default, -1 for no reload
    private PluginsScanner pluginScanningTask;
    private ContributionFinder contributionFinder;

    public PluginsLoader() {
        this.serverPlugins = new ConcurrentHashMap<>();
        this.projectPlugins = new ConcurrentHashMap<>();
    }

    public void setTimerService(TimerService timerService) {
        this.timerService = timerService;
    }

    public void setServerLevelLVWebFolderPath(String serverLevelLVWebFolderPath) {
        this.serverLevelLVWebFolderPath = serverLevelLVWebFolderPath;
    }

    public void setProjectLevelLVWebFolderPath(String projectLevelLVWebFolderPath) {
        this.projectLevelLVWebFolderPath = projectLevelLVWebFolderPath;
    }

    public void setReloadInterval(long reloadInterval) {
        this.reloadInterval = reloadInterval;
    }

    public void setContributionFinder(ContributionFinder contributionFinder) {
        this.contributionFinder = contributionFinder;
    }

    /**
     * Plugins folders are read before themes, and consolidation runs only after all four folders
     * are loaded. A plugins path that exists but is not a readable directory, or a duplicate name
     * within one level, throws and aborts start.
     */
    public void start() {
        // server side lv-web folder initialization
        if (serverLevelLVWebFolderPath == null) {
            serverLevelLVWebFolderPath = System.getProperty("streambase.home") + "/liveview/server/lv-web";
        }

        // server side plugins folder initialization
        serverPluginsFolder = new PluginFolder(LOGGER, contributionFinder, serverLevelLVWebFolderPath + "/plugins");
        // server side plugins initial read
        loadPlugins(LEVEL.SERVER, serverPluginsFolder, serverPlugins);


        // project side lv-web folder initialization
        if (projectLevelLVWebFolderPath == null) {
            projectLevelLVWebFolderPath = System.getProperty("liveview.project.home") + "/lv-web";
        }

        // project side plugins folder initialization
        projectPluginsFolder = new PluginFolder(LOGGER, contributionFinder, projectLevelLVWebFolderPath + "/plugins");
        // project side plugins initial read
        loadPlugins(LEVEL.PROJECT, projectPluginsFolder, projectPlugins);


        // server side theme initialization
        serverThemePluginFolder = new ThemePluginFolder(LOGGER, serverLevelLVWebFolderPath + "/theme");
        // Null when the theme folder yields anything other than exactly one loaded entry.
        serverThemePlugin = loadThemePlugin(LEVEL.SERVER, serverThemePluginFolder);
        // project side theme initialization
        projectThemePluginFolder = new ThemePluginFolder(LOGGER, projectLevelLVWebFolderPath + "/theme");
        projectThemePlugin = loadThemePlugin(LEVEL.PROJECT, projectThemePluginFolder);

        consolidatePlugins();

        // start plugins scanning task
        if (timerService != null) {
            // Without a timer service the folders are read once and never rescanned.
            startWatching();
        }
    }

    public Collection<Plugin> getPlugins() {
        // Wraps the set published at this moment. A later consolidation publishes a new set, so a
        // collection obtained earlier keeps showing the older contents.
        return Collections.unmodifiableSet(plugins);
    }

    public Plugin getPlugin(String name) {
        // Looks up the project level, then the server level, then the current theme by name, which
        // matches the override rule of consolidatePlugins.
        Plugin plugin = this.projectPlugins.get(name);
        if (plugin == null) {
            plugin = this.serverPlugins.get(name);
        }
        if (plugin == null && themePlugin != null && themePlugin.getName().equals(name)) {
            plugin = themePlugin;
        }
        return plugin;
    }

    public Plugin getThemePlugin() {
        return themePlugin;
    }

    public void stop() {
        stopScanning();
        // Every cached plugin and both theme plugins are stopped, including a server theme hidden
        // by a project theme.
        for (Plugin plugin : serverPlugins.values()) {
            plugin.stop();
        }
        for (Plugin plugin : projectPlugins.values()) {
            plugin.stop();
        }
        if (serverThemePlugin != null) {
            serverThemePlugin.stop();
        }
        if (projectThemePlugin != null) {
            projectThemePlugin.stop();
        }
    }

    private void loadPlugins(LEVEL level, PluginFolder pluginFolder, Map<String, Plugin> pluginsCache)
            throws IllegalArgumentException, IllegalStateException {

        // A fresh folder has no recorded timestamps, so its scan yields no DELETE and every loaded
        // entry comes back as ADD; any other kind is treated as an internal error. emitAllMessages
        // is true so that every name-mismatch warning shows at startup.
        for (Change change : pluginFolder.scan(true)) {
            if (change.getKind().compareTo(Change.KIND.ADD) == 0) {
                Plugin plugin = change.getPlugin();
                // Names must be unique within a level. Two entries sharing one abort loading, and
                // the message names both sources.
                if (pluginsCache.containsKey(plugin.getName())) {
                    String msg = String.format("Duplicate %s level plugin name [%s] found in [%s] and [%s]", level,
                            plugin.getName(), plugin.getSource(), getPlugin(plugin.getName()).getSource());
                    throw new IllegalArgumentException(msg);
                }
                pluginsCache.put(plugin.getName(), plugin);
                LOGGER.info("Loaded {} as {} plugin from {}", plugin, level, pluginFolder.getPath());
            } else {
                throw new IllegalStateException(
                        String.format("Expecting only %s changes, received %s change", Change.KIND.ADD, change.getKind()));
            }
        }
    }

    private Plugin loadThemePlugin(LEVEL level, PluginFolder pluginFolder) throws IllegalStateException {
        List<Change> changes = pluginFolder.scan(true);
        // Example: two theme jars give two ADD changes, so null is returned and this level has no
        // theme. An empty folder, or one entry that failed to load, gives zero changes and also
        // null.
        if (changes.size() != 1) {
            return null;
        }

        Change change = changes.get(0);
        if (change.getKind().compareTo(Change.KIND.ADD) == 0) {
            LOGGER.info("Loaded {} as {} level theme plugin from {}", change.getPlugin(), level, pluginFolder.getPath());
            return change.getPlugin();
        }
        throw new IllegalStateException(
                String.format("Expecting only %s changes, received %s change", Change.KIND.ADD, change.getKind()));
    }

    private void consolidatePlugins() {
        LOGGER.debug("Consolidating plugins...");
        Set<Plugin> finalPlugins = new HashSet<>();

        // start with all server side plugins
        finalPlugins.addAll(serverPlugins.values());

        // add project side plugins and override server side
        for (Plugin plugin : projectPlugins.values()) {
            if (serverPlugins.containsKey(plugin.getName())) {
                LOGGER.info("Overriding server level {} with project level {}", serverPlugins.get(plugin.getName()), plugin);
                finalPlugins.remove(plugin);
            }
            finalPlugins.add(plugin);
        }

        // add theme plugin (project side overrides server side)
        if (projectThemePlugin != null) {
            if (serverThemePlugin != null) {
                LOGGER.info("Overriding server level {} with project level {} as theme plugin", serverThemePlugin, projectThemePlugin);
            }
            // The theme is chosen by level, not by date: a project theme always wins, and if
            // neither level has one, themePlugin is cleared.
            themePlugin = projectThemePlugin;
        } else if (serverThemePlugin != null) {
            LOGGER.info("Using server level {} as theme plugin", serverThemePlugin);
            themePlugin = serverThemePlugin;
        } else {
            themePlugin = null;
        }

        if (themePlugin != null) {
            // The theme is also a member of the merged set, so getPlugins includes it.
            finalPlugins.add(themePlugin);
        }

        // The set is built locally and assigned in one write, so readers never observe a partly
        // built set.
        plugins = finalPlugins;
    }

    private void startWatching() {
        // Example: 0 becomes the configured default and -1 schedules nothing. 5000 runs the first
        // scan after 5000 ms, then again with 5000 ms between runs.
        if (reloadInterval == 0) {
            reloadInterval = LVWebProperties.PLUGINS_FOLDER_RELOAD_INTERVAL;
        }
        if (reloadInterval != -1) {
            pluginScanningTask = new PluginsScanner();
            timerService.scheduleWithFixedDelay(pluginScanningTask, reloadInterval, reloadInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void stopScanning() {
        // Only a scheduled task is cancelled; with no timer, or an interval of -1, nothing was
        // scheduled.
        if (timerService != null && pluginScanningTask != null) {
            pluginScanningTask.cancel();
        }
    }

    private class PluginsScanner extends ExceptionResistentTimerTask {

        public PluginsScanner() {
            super("plugins scanner", LOGGER, false);
        }

        @Override
        protected void doRun() {
            // Set when any of the four folders changed, so the merged set is rebuilt at most once
            // per run.
            boolean consolidatePlugins = false;

            // server side plugins
            if (serverPluginsFolder.isScannable()) {
                // A missing or unreadable folder is skipped without calling scan, so its recorded
                // state is untouched and its cached plugins stay loaded. scanPlugins sits on the
                // left of || so it runs even when the flag is already set.
                consolidatePlugins = scanPlugins(serverPluginsFolder, LEVEL.SERVER, serverPlugins) || consolidatePlugins;
            }

            // server side theme
            if (serverThemePluginFolder.isScannable()) {
                Plugin existingThemePlugin = serverThemePlugin;
                serverThemePlugin = scanThemePlugin(serverThemePluginFolder, LEVEL.SERVER, existingThemePlugin);
                // scanThemePlugin returns the same object when nothing changed, so reference
                // inequality means the theme was loaded, replaced or removed.
                consolidatePlugins = (existingThemePlugin != serverThemePlugin) || consolidatePlugins;
            }

            // project side plugins
            if (projectPluginsFolder.isScannable()) {
                consolidatePlugins = scanPlugins(projectPluginsFolder, LEVEL.PROJECT, projectPlugins) || consolidatePlugins;
            }

            // project side theme
            if (projectThemePluginFolder.isScannable()) {
                Plugin existingThemePlugin = projectThemePlugin;
                projectThemePlugin = scanThemePlugin(projectThemePluginFolder, LEVEL.PROJECT, existingThemePlugin);
                consolidatePlugins = (existingThemePlugin != projectThemePlugin) || consolidatePlugins;
            }

            if (consolidatePlugins) {
                consolidatePlugins();
            }
        }

        private boolean scanPlugins(PluginFolder folder, LEVEL level, Map<String, Plugin> pluginsCache) {
            LOGGER.trace("Scanning {} for {} level plugin changes...", folder.getPath(), level);
            // The scan below passes false, so name-mismatch and load-failure messages appear only
            // for entries newer than their recorded timestamps.
            boolean hasChanges = false;

            // retrieve changes
            List<Change> changes = folder.scan(false);

            // process changes ordered by kind
            Collections.sort(changes, new Comparator<Change>() {
                @Override
                public int compare(final Change o1, final Change o2) {
                    // Changes are ordered by the numeric value of their kind, so all changes of
                    // one kind are applied before the next kind. The sort is stable, so within a
                    // kind the oldest-first order from the folder remains, and of two new entries
                    // sharing a name the older one wins.
                    return Integer.compare(o1.getKind().getValue(), o2.getKind().getValue());
                }
            });

            for (Change change : changes) {
                LOGGER.debug("Analyzing {}", change);

                Plugin changedPlugin = change.getPlugin();
                String changedPluginName = changedPlugin.getName();
                String changedPluginSource = changedPlugin.getSource();
                // This is the cached plugin, if any, whose source equals the changed entry's
                // source; it is used by DELETE and MODIFY.
                Plugin existingPluginBySource = getExistingPluginBySource(pluginsCache, changedPluginSource);

                switch (change.getKind()) {
                case DELETE:
                    // if source exists unload plugin
                    if (existingPluginBySource != null) {
                        // A deleted entry that never loaded has no cached plugin with its source,
                        // so nothing is unloaded.
                        LOGGER.info("Unloading {} from {}", existingPluginBySource, folder.getPath());
                        pluginsCache.remove(existingPluginBySource.getName());
                        hasChanges = true;
                    }
                    break;

                case ADD:
                    // An ADD never replaces a cached plugin: if the name is already held, possibly
                    // by another source, the cached one stays and the newcomer is rejected.
                    Plugin existingPluginByName = pluginsCache.get(changedPluginName);
                    // if name does not exist add plugin else ignore as duplicate
                    if (!pluginsCache.containsKey(changedPluginName)) {
                        LOGGER.info("Loaded {} as {} level plugin from {}", changedPlugin, level, folder.getPath());
                        pluginsCache.put(changedPluginName, changedPlugin);
                        hasChanges = true;
                    } else {
                        LOGGER.warn("{} has same name as {} rejecting {}", changedPlugin, existingPluginByName, changedPlugin);
                    }
                    break;

                case MODIFY:
                    existingPluginByName = pluginsCache.get(changedPluginName);
                    // The MODIFY branches compare the cached owner of this name with the cached
                    // owner of this source. Neither is cached when an entry was recorded while
                    // failing to load and later loaded with a newer time, so it is added here.
                    if (existingPluginByName == null && existingPluginBySource == null) {
                        if (!pluginsCache.containsKey(changedPluginName)) {
                            // neither name nor source is known, this plugin can be added
                            pluginsCache.put(changedPluginName, changedPlugin);
                            LOGGER.info("Loaded {} as {} level plugin from {}", changedPlugin, level, folder.getPath());
                            hasChanges = true;
                        } else {
                            LOGGER.warn("{} has same name as {} rejecting {}", changedPlugin, existingPluginByName, changedPlugin);
                        }
                    } else if (existingPluginByName != null && existingPluginBySource == null) {
                        // invalid reported source change
                        LOGGER.warn("{} has incompatible source changes, expecting {} got {}", changedPlugin,
                                existingPluginByName.getSource(), changedPlugin.getSource());
                        // The name is cached but no cached plugin has this source, so the entry
                        // under that name is replaced by the changed plugin with its new source.
                        LOGGER.info("Reloading {} from {}...", changedPlugin, changedPlugin.getSource());
                        pluginsCache.put(changedPluginName, changedPlugin);
                        hasChanges = true;
                    } else if (existingPluginByName == null && existingPluginBySource != null) {
                        // the source is known under another name
                        LOGGER.info("Unloading {} from {}...", existingPluginBySource, folder.getPath());
                        pluginsCache.remove(existingPluginBySource.getName());
                        if (!pluginsCache.containsKey(changedPluginName)) {
                            LOGGER.warn("{} has incompatible source changes, expecting {} got {}",
                                    changedPlugin, existingPluginBySource.getSource(), changedPlugin.getSource());
                            pluginsCache.put(changedPluginName, changedPlugin);
                            LOGGER.info("Loaded {} as {} level plugin from {}", changedPlugin, level, folder.getPath());
                            hasChanges = true;
                        } else {
                            LOGGER.warn("{} has same name as {} rejecting {}", changedPlugin, existingPluginByName, changedPlugin);
                        }
                    } else if (existingPluginByName == existingPluginBySource) {
                        // valid MODIFY change
                        LOGGER.info("Reloaded {} as {} level plugin from {}", changedPlugin, level, folder.getPath());
                        pluginsCache.put(changedPluginName, changedPlugin);
                        hasChanges = true;
                    } else {
                        // name and source belong to different plugins
                        LOGGER.info("Unloading {} from {}...", existingPluginBySource, folder.getPath());
                        // Name and source belong to different cached plugins. Example: a.jar is
                        // renamed inside from X to Y while b.jar holds Y, so X is unloaded and
                        // b.jar's Y is kept.
                        pluginsCache.remove(existingPluginBySource.getName());
                        LOGGER.warn("{} has same name as {} rejecting {}", changedPlugin, existingPluginByName,
                                changedPlugin);
                        hasChanges = true;
                    }
                    break;

                default:
                    break; // do nothing
                }
            }

            return hasChanges;
        }

        private Plugin scanThemePlugin(PluginFolder folder, LEVEL level, Plugin existingPlugin) {
            LOGGER.trace("Scanning {} for {} level theme plugin changes...", folder.getPath(), level);
            // Changes are applied in scan order, where DELETE changes come before loads. So if
            // old.jar is removed and new.jar added in one interval, the theme is first cleared and
            // then new.jar is loaded.
            Plugin scannedPlugin = existingPlugin;
            List<Change> changes = folder.scan(false);
            for (Change change : changes) {
                LOGGER.debug("Analyzing {}...", change);
                switch (change.getKind()) {
                case MODIFY:
                    boolean reload = false;
                    try {
                        // The theme is replaced only when the new manifest is newer than the
                        // loaded one, or none is loaded. If either date cannot be read, it is
                        // reloaded anyway.
                        reload = scannedPlugin == null || change.getPlugin().getManifest().getLastModified() > scannedPlugin.getManifest()
                                .getLastModified();
                    } catch (IOException e) {
                        LOGGER.warn("I/O error while reading manifest last modified dates");
                        LOGGER.debug(e.getMessage(), e);
                        reload = true;
                    }

                    if (reload) {
                        scannedPlugin = change.getPlugin();
                        LOGGER.info("Reloaded {} as {} level theme plugin from {}", scannedPlugin, level, folder.getPath());
                    }
                    break;

                case ADD:
                    // An ADD is taken only while no theme is held, so a second entry added beside
                    // a loaded theme is ignored.
                    if (scannedPlugin == null) {
                        scannedPlugin = change.getPlugin();
                        LOGGER.info("Loaded {} as {} level theme plugin from {}", scannedPlugin, level, folder.getPath());
                    }
                    break;

                case DELETE:
                    // The removal is logged only if a theme was held. The result stays null unless
                    // a later change in the same list supplies a theme.
                    if (scannedPlugin != null) {
                        LOGGER.info("Unloading {} as {} level theme plugin from {}", scannedPlugin, level, folder.getPath());
                    }
                    scannedPlugin = null;
                    break;

                default:
                    break; // do nothing
                }
            }

            // Returns existingPlugin itself when no change applied, which doRun relies on to
            // detect changes by reference.
            return scannedPlugin;
        }

        /**
         * A linear search returns the first cached plugin whose source is equal to the given one,
         * or null. Because sources are compared with equals, both must be in the same path form.
         */
        private Plugin getExistingPluginBySource(Map<String, Plugin> pluginsCache, String source) {
            for (Plugin plugin : pluginsCache.values()) {
                if (plugin.getSource().equals(source)) {
                    return plugin;
                }
            }
            return null;
        }
    }
}
