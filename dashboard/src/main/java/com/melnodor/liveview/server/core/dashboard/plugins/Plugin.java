/*
 * Loads a plugin from a source path and validates its META-INF/plugin.json. It then turns the
 * plugin into a deployment configuration, expanding wildcard resource entries and rewriting
 * in-plugin paths under plugins/<name>/. Subclasses supply storage access through getContentsURL
 * and getChildren. The emptiness check, manifest lookup, pattern walk and contribution scan all go
 * through these two methods. The constructor order matters: it reads the manifest, then validates
 * (which parses rawConfig and scans sources for contributions), then sets name and priority, then
 * builds the deployment and migrator configurations that depend on those values. Plugins are equal
 * by name and sort from highest priority to lowest.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.dashboard.models.ContributionMigratorsCfg;
import com.melnodor.liveview.server.core.dashboard.models.PluginConfiguration;
import com.melnodor.liveview.server.core.dashboard.models.WebResourcePackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class Plugin implements Comparable<Plugin> {

    /**
     * Used when plugin.json gives no priority; being the largest int, such plugins sort ahead of
     * all others under compareTo.
     */
    public static final int DEFAULT_PRIORITY = Integer.MAX_VALUE;

    protected Logger logger;

    protected File source;

    protected String sourcePath;

    /**
     * Configuration as parsed from plugin.json, set by validate; configuration below is built from
     * it with expanded, rewritten paths.
     */
    protected PluginConfiguration rawConfig;

    /**
     * Called on every module file that resolves inside the plugin; with the no-op finder the
     * plugin appears to declare no contributions.
     */
    protected ContributionFinder contributionFinder;

    /**
     * Contributions found in the module's core and addon files, filled during validate and used to
     * check or derive migrator type and subtype.
     */
    protected Set<ContributionCfg> sourceDefinedContributions;

    private String name;

    private int priority;

    protected PluginConfiguration configuration;

    /**
     * Creation and modification times of the source path itself, in milliseconds, not those of
     * plugin.json.
     */
    private long creationTime;

    private long lastModifiedTime;

    /**
     * The plugin.json entry captured by the constructor; once set, getManifest keeps returning it.
     */
    private PluginItem manifest;

    /**
     * Migrator configurations taken from plugin.json. A missing type or subtype
     * is derived from the single contribution found in the plugin sources.
     */
    private Set<ContributionMigratorsCfg> migrators;

    /**
     * One entry listed by getChildren, with its name, parent path, folder flag and times; the
     * pattern walk only recurses into entries whose container flag is set.
     */
    protected class PluginItem {
        private String parent;
        private String name;
        private boolean container;
        private long lastModified;
        private long creationTime;

        public PluginItem(String parent, String name, boolean container, long creationTime, long lastModified) {
            this.parent = parent;
            this.name = name;
            this.container = container;
            this.creationTime = creationTime;
            this.lastModified = lastModified;
        }

        public String getParent() {
            return this.parent;
        }

        public String getName() {
            return this.name;
        }

        public boolean IsContainer() {
            return this.container;
        }

        public long getLastModified() {
            return this.lastModified;
        }

        public long getCreationTime() {
            return this.creationTime;
        }
    }

    /**
     * Sets only the logger and finder; name, priority and both configurations stay unset.
     */
    Plugin(Logger logger, ContributionFinder contributionFinder) {
        this.logger = logger;
        this.contributionFinder = contributionFinder;
    }

    /**
     * Throws EmptyPluginException for a source with no entries, and InvalidPluginException for a
     * bad plugin.json, bad migrator setup or duplicate contributions.
     */
    Plugin(Logger logger, ContributionFinder contributionFinder, String sourcePath) throws InvalidPluginException,
            EmptyPluginException, IOException {
        this(logger, contributionFinder);

        this.sourcePath = sourcePath;
        this.source = new File(this.sourcePath);
        // Read before the configuration, so that a plugin.json replaced in between is newer than
        // the manifest time kept here, and the next scan reloads it.
        this.manifest = this.getManifest();

        // Must run before name and priority are read, since it is what sets rawConfig.
        this.validate();

        this.name = this.rawConfig.getName();
        // A null priority becomes DEFAULT_PRIORITY, that is Integer.MAX_VALUE.
        this.priority = this.rawConfig.getPriority() == null ? Plugin.DEFAULT_PRIORITY : this.rawConfig.getPriority()
                .intValue();

        // Needs name and priority set above, because paths are prefixed with the name and the
        // priority is copied in.
        this.configuration = this.generateDeploymentConfiguration();
        // Uses sourceDefinedContributions from validate when type or subtype must be derived.
        this.migrators = this.generateMigratorsConfiguration();

        final BasicFileAttributes fileAttributes = Files.readAttributes(this.source.toPath(), BasicFileAttributes.class);
        this.creationTime = fileAttributes.creationTime().toMillis();
        this.lastModifiedTime = fileAttributes.lastModifiedTime().toMillis();
    }

    /**
     * Checks run in order and stop at the first failure: emptiness, parsing, a name that is
     * present and not blank, then a module with a non-empty core list. The contribution scan comes
     * only after these, since it iterates module.core.
     */
    protected void validate() throws InvalidPluginException, EmptyPluginException, IOException {
        if (this.isEmpty()) throw new EmptyPluginException();

        this.rawConfig = this.loadPluginConfiguration();

        if (this.rawConfig.getName() == null) throw new InvalidPluginException("Missing name");

        if (this.rawConfig.getName().trim().length() == 0) throw new InvalidPluginException("Empty/blank name");

        if (this.rawConfig.getModule() == null) throw new InvalidPluginException("Missing module definition");

        if (this.rawConfig.getModule().getCore() == null) throw new InvalidPluginException("Missing module core definition");

        if (this.rawConfig.getModule().getCore().length == 0) throw new InvalidPluginException("Invalid module core definition");

        // The scan fails on duplicate contributions, and it runs before the migrator checks, which
        // consult its result.
        this.sourceDefinedContributions = this.findContributions();

        // Migrator checks run only when plugin.json has a contributions list or a top-level
        // migrators setting.
        if (this.rawConfig.getContributions() != null || this.rawConfig.getMigrators() != null) this.validateMigrators();
    }

    /**
     * getChildren(null) lists the plugin root, so a plugin is empty exactly when the root has no
     * entries.
     */
    protected boolean isEmpty() throws IOException {
        final Iterator<PluginItem> children = this.getChildren(null);
        return !children.hasNext();
    }

    protected PluginConfiguration loadPluginConfiguration() throws InvalidPluginException, IOException {
        PluginConfiguration rv = null;

        InputStream in = null;

        try {
            final URL pluginConfURL = this.getContentsURL("META-INF/plugin.json");
            // A null URL is reported as a missing plugin.json rather than as an I/O failure.
            if (pluginConfURL == null) throw new InvalidPluginException("Missing META-INF/plugin.json");

            // Not from the cache of opened jars, which keeps a replaced jar's old contents.
            final URLConnection connection = pluginConfURL.openConnection();
            connection.setUseCaches(false);
            in = connection.getInputStream();

            final ObjectMapper mapper = new ObjectMapper();
            rv = mapper.readValue(in, PluginConfiguration.class);

        } catch (JsonParseException e) {
            throw new InvalidPluginException("Invalid META-INF/plugin.json", e);
        } catch (JsonMappingException e) {
            throw new InvalidPluginException("Invalid META-INF/plugin.json", e);
        } catch (IOException e) {
            throw new InvalidPluginException("Invalid META-INF/plugin.json", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new IOException("could not close stream to META-INF/plugin.json", e);
                }
            }
        }

        return rv;
    }

    public String getSource() {
        return this.sourcePath;
    }

    public String getName() {
        return this.name;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public long getLastModifiedTime() {
        return this.lastModifiedTime;
    }

    public abstract boolean isSourceInSyncWithName();

    public int getPriority() {
        return this.priority;
    }

    public PluginConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * Callers treat a null result as the path not being inside the plugin, keeping such entries as
     * written and skipping them in contribution scans.
     */
    public abstract URL getContentsURL(String path) throws MalformedURLException, IOException;

    /**
     * Lists the entries directly under parentPath, with null meaning the root; nested paths join
     * folder names with '/'.
     */
    public abstract Iterator<PluginItem> getChildren(String parentPath) throws IOException;

    public void stop() {
        // nothing to do here
    }

    /**
     * The plugin.json item listed under META-INF, or null when there is none; read when the
     * plugin is loaded, so a rescan can compare its time with the one on disk.
     */
    public PluginItem getManifest() throws IOException {
        // After the constructor has stored the manifest, later calls return that stored item and
        // do not look at storage again.
        if (this.manifest != null) return this.manifest;
        // Looks in META-INF for an entry named exactly plugin.json; this match is case-sensitive,
        // unlike the pattern walk.
        final Iterator<PluginItem> children = this.getChildren("META-INF");
        while (children.hasNext()) {
            final PluginItem manifestFile = children.next();
            if (manifestFile.getName().equals("plugin.json")) return manifestFile;
        }

        return null;
    }

    /**
     * Builds the deployable configuration from the raw one: name, resolved priority and module
     * always, and static contents and dependencies only when listed. Every package goes through
     * createDeployablePackage.
     */
    public PluginConfiguration generateDeploymentConfiguration() throws InvalidPluginException, IOException {
        final PluginConfiguration config = new PluginConfiguration();
        config.setName(this.rawConfig.getName());
        config.setPriority(this.priority);
        config.setModule(this.createDeployablePackage(this.rawConfig.getModule()));

        if (this.rawConfig.getStaticContents() != null) {
            final WebResourcePackage[] deployableStaticContent = this.rawConfig.getStaticContents();
            // Each package in the array returned by the raw getter is replaced by its deployable
            // form, and that array is then set on the new configuration.
            for (int i = 0; i < this.rawConfig.getStaticContents().length; i++) {
                deployableStaticContent[i] = this.createDeployablePackage(this.rawConfig.getStaticContents()[i]);
            }
            config.setStaticContents(deployableStaticContent);
        }

        if (this.rawConfig.getDependencies() != null) {
            final WebResourcePackage[] deployableDependencies = this.rawConfig.getDependencies();
            for (int i = 0; i < this.rawConfig.getDependencies().length; i++) {
                deployableDependencies[i] = this.createDeployablePackage(this.rawConfig.getDependencies()[i]);
            }
            config.setDependencies(deployableDependencies);
        }

        return config;
    }

    protected WebResourcePackage createDeployablePackage(WebResourcePackage webResourcePackage) throws InvalidPluginException,
            IOException {
        // Only core and addons are set on the new package, each expanded and rewritten.
        final WebResourcePackage deployablePackage = new WebResourcePackage();
        deployablePackage.setCore(this.createDeployableURLs(webResourcePackage.getCore()));
        deployablePackage.setAddons(this.createDeployableURLs(webResourcePackage.getAddons()));
        return deployablePackage;
    }

    private String[] createDeployableURLs(String[] urls) throws InvalidPluginException, IOException {
        if (urls != null) {
            final LinkedList<String> deployableURLs = new LinkedList<String>();
            for (int i = 0; i < urls.length; i++) {
                final List<String> expandedListOfContentURLs = this.getExpandedListOfContentURLs(urls[i]);
                for (String expandedContentURL : expandedListOfContentURLs) {
                    try {
                        final URL contentURL = this.getContentsURL(expandedContentURL);
                        if (contentURL != null) deployableURLs.add(MessageFormat.format("plugins/{0}/{1}", this.name, expandedContentURL));
                        else deployableURLs.add(expandedContentURL);
                    } catch (IOException e) {
                        // The error names the entry as written in plugin.json, not the expanded
                        // path being resolved.
                        throw new InvalidPluginException(String.format("could not read %s", urls[i]));
                    }
                }
            }

            return deployableURLs.toArray(new String[deployableURLs.size()]);
        }

        return null;
    }

    private List<String> getExpandedListOfContentURLs(String urlOrPattern) throws IOException {
        // A null or blank entry means every file at the plugin root.
        if (urlOrPattern == null || urlOrPattern.trim().length() == 0) urlOrPattern = "*";
        // Entries without '*' are returned unchanged, whether or not they exist in the plugin.
        if (urlOrPattern.indexOf("*") == -1) return Arrays.asList(urlOrPattern);

        final String[] parts = urlOrPattern.split("/");
        final Pattern leafPattern = this.compileLeafPattern(parts[parts.length - 1]);
        final Stack<String> pathPattern = new Stack<String>();
        for (int i = parts.length - 2; i >= 0; i--) {
            pathPattern.add(parts[i]);
        }

        final List<String> expandedContentURLs = new LinkedList<String>();
        this.walkContents(pathPattern, leafPattern, null, expandedContentURLs);

        return expandedContentURLs;
    }

    /**
     * Turns a leaf glob into a case-insensitive regex, split at the last dot so that dot is
     * matched literally; "app*.js" becomes "app.*\.js" and matches "App-main.JS".
     */
    private Pattern compileLeafPattern(String pattern) {
        final int idx = pattern.lastIndexOf(".");
        // a leaf without an extension, such as "*", is matched as a whole
        if (idx == -1) return Pattern.compile(pattern.replaceAll("\\*", ".*"), Pattern.CASE_INSENSITIVE);
        final String name = pattern.substring(0, idx).replaceAll("\\*", ".*");
        final String ext = pattern.substring(idx + 1).replaceAll("\\*", ".*");
        return Pattern.compile(name + "\\." + ext, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Depth-first walk in which the top of folderPatterns is the pattern for the current level. A
     * plain folder pattern is popped while its matching subfolders are walked and pushed back
     * afterwards. A "**" pattern stays on the stack, so it matches every deeper folder and also
     * collects leaf-matching files at each level it covers. Once the stack is empty, leaf-matching
     * files at that level are collected.
     */
    private void walkContents(final Stack<String> folderPatterns, final Pattern leafPattern, final String parentPath,
            final List<String> expandedContentURLs) throws IOException {
        if (!folderPatterns.isEmpty()) {
            String currPattern = folderPatterns.peek();
            final boolean isPatternMultiFolder = currPattern.equals("**");
            if (!isPatternMultiFolder) folderPatterns.pop();
            // Each '*' becomes '.*', and the whole folder name must match, ignoring case; "**"
            // becomes ".*.*", which matches any name.
            final Pattern currRegEx = Pattern.compile(currPattern.replace("*", ".*"), Pattern.CASE_INSENSITIVE);
            final Iterator<PluginItem> children = this.getChildren(parentPath);
            while (children.hasNext()) {
                PluginItem child = children.next();
                if (child.IsContainer() && currRegEx.matcher(child.getName()).matches()) {
                    this.walkContents(folderPatterns, leafPattern, parentPath == null ? child.getName() : parentPath +"/"+ child.getName(), expandedContentURLs);
                } else if (isPatternMultiFolder && !child.IsContainer() && leafPattern.matcher(child.getName()).matches()) {
                    expandedContentURLs.add(parentPath == null ? child.getName() : parentPath + "/" + child.getName());
                }
            }
            // put back for the sibling folders of this level
            if (!isPatternMultiFolder) folderPatterns.push(currPattern);
        } else {
            // Leaf level: only files are collected here, and subfolders are not entered.
            final Iterator<PluginItem> children = this.getChildren(parentPath);
            while (children.hasNext()) {
                PluginItem child = children.next();
                if (!child.IsContainer() && leafPattern.matcher(child.getName()).matches()) {
                    expandedContentURLs.add(parentPath == null ? child.getName() : parentPath +"/"+ child.getName());
                }
            }
        }
    }

    /**
     * Returns the set built by the constructor; it is null when the light constructor was used.
     */
    public Collection<ContributionMigratorsCfg> getMigratorConfigurations() {
        return this.migrators;
    }

    /**
     * Scans every core entry and, when present, every addon entry into one shared set, so a
     * contribution found twice anywhere in the module fails the load.
     */
    protected Set<ContributionCfg> findContributions() throws IOException, MalformedURLException, InvalidPluginException {
        final Set<ContributionCfg> contributions = new HashSet<ContributionCfg>();

        if (this.rawConfig.getModule() != null) {
            for (String url : this.rawConfig.getModule().getCore()) {
                this.findContributions(contributions, url);
            }

            if (this.rawConfig.getModule().getAddons() != null) {
                for (String url : this.rawConfig.getModule().getAddons()) {
                    this.findContributions(contributions, url);
                }
            }
        }

        return contributions;
    }

    protected void findContributions(Set<ContributionCfg> contributions, String sourceURL) throws IOException,
            MalformedURLException, InvalidPluginException {

        final List<String> expandedListOfContentURLs = this.getExpandedListOfContentURLs(sourceURL);
        for (String expandedURL : expandedListOfContentURLs) {
            final URL contentsURL = this.getContentsURL(expandedURL);

            if (contentsURL != null) {
                // Only paths that resolve inside the plugin are passed to the finder; other
                // entries are skipped.
                final ContributionCfg[] foundContributions = this.contributionFinder.findContributions(contentsURL);
                for (ContributionCfg contribution : foundContributions) {
                    // Set.add returns false for an entry equal to one already found, which fails
                    // the plugin.
                    if (!contributions.add(contribution)) {
                        final String msg = String.format(
                                "Found duplicate contribution for type as %s with subtype as %s",
                                contribution.getType(), contribution.getSubType());
                        throw new InvalidPluginException(msg);
                    }
                }
            }
        }
    }

    /**
     * Allows one of two forms but not both: a top-level migrators setting with optional type and
     * subtype, or a contributions list whose entries name their own type and subtype.
     */
    protected void validateMigrators() throws InvalidPluginException {
        if (this.rawConfig.getContributions() != null && this.rawConfig.getMigrators() != null) throw new InvalidPluginException(
                "Found single contribution migrator and multiple contribution migrator configurations");

        if (this.rawConfig.getMigrators() != null) {
            ContributionCfg.TYPE type = this.rawConfig.getType();
            String subType = this.rawConfig.getSubType();

            // A missing type is taken from the single scanned contribution, and zero or several
            // contributions make it underivable; with two found and no type, the message reads
            // "Cannot derive type for migrator using 2 contributions".
            if (type == null) {
                if (this.sourceDefinedContributions.isEmpty()) {
                    throw new InvalidPluginException("Found single contribution migrator with no type definition");
                } else if (this.sourceDefinedContributions.size() > 1) {
                    final String msg = String.format("Cannot derive type for migrator using %d contributions",
                            this.sourceDefinedContributions.size());
                    throw new InvalidPluginException(msg);
                } else {
                    type = this.sourceDefinedContributions.iterator().next().getType();
                }
            }

            if (subType == null) {
                if (this.sourceDefinedContributions.isEmpty()) {
                    throw new InvalidPluginException("Found single contribution migrators with no subtype definition");
                } else if (this.sourceDefinedContributions.size() > 1) {
                    final String msg = String.format("Cannot derive subtype for migrator using %d contributions",
                            this.sourceDefinedContributions.size());
                    throw new InvalidPluginException(msg);
                } else {
                    subType = this.sourceDefinedContributions.iterator().next().getSubType();
                }

            }

            // Checked only when the sources declared contributions; with none, the type and
            // subtype must have been given explicitly and are accepted as they are.
            if (!this.sourceDefinedContributions.isEmpty()
                    && !this.sourceDefinedContributions.contains(new ContributionCfg(type, subType))) {
                final String msg = String.format("type[%s] and subtype[%s] does not match any actual contributions",
                        type, subType);
                throw new InvalidPluginException(msg);
            }
        } else {
            // Each entry must match a scanned contribution when any were found, and must name both
            // type and subtype; the match check comes first, so an unmatched entry is reported as
            // a mismatch even if one of its fields is null.
            for (ContributionMigratorsCfg contribution : this.rawConfig.getContributions()) {
                if (!this.sourceDefinedContributions.isEmpty()
                        && !this.sourceDefinedContributions.contains(new ContributionCfg(contribution.getType(), contribution
                                .getSubType()))) {
                    final String msg = String.format("type[%s] and subtype[%s] does not match any actual contributions",
                            contribution.getType(), contribution.getSubType());
                    throw new InvalidPluginException(msg);
                } else if (contribution.getType() == null) {
                    throw new InvalidPluginException("No type found in one of the migrator configurations");
                } else if (contribution.getSubType() == null) {
                    throw new InvalidPluginException("No subtype found in one of the migrator configurations");
                }
            }
        }
    }

    /**
     * Reduces both forms to a set, with -1 standing for no contributions list. Without a migrators
     * setting, a list of two or more entries is copied as is, and an empty or absent list gives an
     * empty set. A single list entry, or a top-level migrators setting, becomes one configuration.
     */
    private Set<ContributionMigratorsCfg> generateMigratorsConfiguration() {
        final Set<ContributionMigratorsCfg> migrators = new HashSet<ContributionMigratorsCfg>();

        final int rawConfigContributionLength = this.rawConfig.getContributions() == null ? -1 : this.rawConfig
                .getContributions().length;

        if (this.rawConfig.getMigrators() == null && rawConfigContributionLength != 1) {
            if (rawConfigContributionLength > 1) migrators.addAll(Arrays.asList(this.rawConfig.getContributions()));
        } else {
            ContributionCfg.TYPE type = this.rawConfig.getType();
            // Type falls back from the top-level value to the single list entry and then to the
            // only scanned contribution, which validation guarantees exists when the fallback is
            // needed.
            if (type == null) {
                if (rawConfigContributionLength == 1) type = this.rawConfig.getContributions()[0].getType();
                if (type == null) type = this.sourceDefinedContributions.iterator().next().getType();
            }

            String subType = this.rawConfig.getSubType();
            if (subType == null) {
                if (rawConfigContributionLength == 1) subType = this.rawConfig.getContributions()[0].getSubType();
                if (subType == null) subType = this.sourceDefinedContributions.iterator().next().getSubType();
            }

            final ContributionMigratorsCfg migratorConfig = new ContributionMigratorsCfg(type, subType);
            // The migrator list comes from the top-level setting when present, otherwise from the
            // single list entry; validation rejects having both.
            migratorConfig.setMigrators(this.rawConfig.getMigrators() == null ? this.rawConfig.getContributions()[0].getMigrators()
                    : this.rawConfig.getMigrators());

            migrators.add(migratorConfig);
        }

        return migrators;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the name, in line with equals.
        result = prime * result + (this.name == null ? 0 : this.name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by name alone, so two plugins with the same name are equal whatever their
        // priority or source path.
        if (this == obj) return true;
        if (obj == null) return false;
        final Plugin other = (Plugin) obj;
        if (this.name == null) {
            if (other.name != null) return false;
        } else if (!this.name.equals(other.name)) return false;
        return true;
    }

    @Override
    public int compareTo(Plugin o) {
        // The negated compare sorts by descending priority: for 10 against 5, Integer.compare
        // gives 1 and the negation gives -1, so 10 comes first. Equal priorities compare as 0 even
        // when the names differ.
        return -Integer.compare(this.priority, o.priority);
    }
}
