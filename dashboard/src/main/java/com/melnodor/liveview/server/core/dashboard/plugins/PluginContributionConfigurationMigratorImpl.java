/*
 * Runs JavaScript migrators over stored dashboard models at start-up and rewrites the contribution
 * configuration entries they target. start builds one script engine and keeps the engine's JSON
 * object and a version object from it. It then migrates for system plugins described by an
 * optional classpath JSON resource, which share helper scripts, and after that for each plugin the
 * loader returns. For each migrator configuration, it loads models of the matching resource types
 * and turns them into Jackson trees. It marks the matching entries by path, passes each through
 * the compiled migrator chain as JSON text, writes results back into the tree and saves the
 * changed model.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ContributionMigratorsCfg;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Holds one script engine and its derived objects, which start fills in; no migration can run
 * before start has set scriptEngine, jsJSONObject and versionJSObject.
 */
public class PluginContributionConfigurationMigratorImpl
        implements PluginContributionConfigurationMigrator {
    /**
     * Charset for every script and migrator reader.
     */
    private static final Charset CHARACTER_SET = Charset.forName("UTF-8");

    /**
     * Loaded relative to this class's package through getClass().getResourceAsStream, not through
     * the context class loader.
     */
    private static final String VERSION_SCRIPT = "version.js";
    private static final String PLUGIN_NAME_BINDING_KEY = "pluginName";
    /**
     * Looked up through the thread context class loader; when absent, system plugin migration is
     * skipped entirely.
     */
    private static final String SYSTEM_PLUGINS_MIGRATORS_JSON="system-plugins-migrators.json";
    private static final String CONSOLE_BINDING_KEY = "console";
    /**
     * Evaluated again for every Bindings that createBindings builds, so each plugin gets its own
     * console object.
     */
    private static final String CONSOLE_EMULATOR_SCRIPT = "console_emulator.js";
    private static final Logger LOGGER = LoggerFactory
            .getLogger(PluginContributionConfigurationMigratorImpl.class);

    private PersistentStoreFactory persistentStoreFactory;
    private ScriptEngineFactory scriptEngineFactory;
    private PluginsLoader pluginsLoader;
    private ObjectMapper mapper;

    /**
     * Null until start runs; the cast views below refer to this same engine.
     */
    private ScriptEngine scriptEngine;
    private Invocable scriptEngineAsInvocable;
    /**
     * The engine's global JSON object; migrate calls its parse and stringify to move
     * configurations between Jackson and script values.
     */
    private Object jsJSONObject;
    /**
     * Completion value of version.js, passed as the first argument to every migrator call.
     */
    private Object versionJSObject;
    private Compilable scriptEngineAsCompilable;

    /**
     * If setLogger is not called before start, start falls back to the class logger.
     */
    private Logger logger;

    /**
     * Rejects each null dependency with IllegalArgumentException; no script work happens until
     * start.
     */
    public PluginContributionConfigurationMigratorImpl(PersistentStoreFactory persistentStoreFactory,
            ScriptEngineFactory scriptEngineFactory, PluginsLoader pluginsLoader) {
        super();
        if (persistentStoreFactory == null) {
            throw new IllegalArgumentException("Missing persistent store factory");
        }
        if (scriptEngineFactory == null) {
            throw new IllegalArgumentException("Missing script engine factory");
        }
        if (pluginsLoader == null) {
            throw new IllegalArgumentException("Missing plugins loader");
        }
        this.persistentStoreFactory = persistentStoreFactory;
        this.scriptEngineFactory = scriptEngineFactory;
        this.pluginsLoader = pluginsLoader;
        mapper = new ObjectMapper();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void start() throws MigrationException {
        if (logger == null) {
            logger = LOGGER;
        }
        // The engine receives the logger and two levels; the engine is created here, so a logger
        // set after start is not seen by the engine.
        scriptEngine = scriptEngineFactory.getScriptEngine(logger, Level.INFO,
                Level.ERROR);
        // Both casts require the engine to implement Invocable and Compilable, otherwise start
        // fails with ClassCastException.
        scriptEngineAsInvocable=(Invocable) scriptEngine;
        scriptEngineAsCompilable=(Compilable) scriptEngine;
        // load JS JSON object
        jsJSONObject = loadJSONObject();
        versionJSObject = loadVersionObject();
        
        URL systemPluginsMigrationsJSONURL=Thread.currentThread().getContextClassLoader().getResource(SYSTEM_PLUGINS_MIGRATORS_JSON);
        if(systemPluginsMigrationsJSONURL!=null) {
            // The reader has no charset, so the platform default decodes the system migrators
            // file.
            try(InputStreamReader reader=new InputStreamReader(systemPluginsMigrationsJSONURL.openStream())) {
                // Jackson parse and mapping failures are IOExceptions, so a malformed file ends in
                // the MigrationException below.
                SystemPluginsMigrationConfig systemPluginsMigrationConfig=mapper.readValue(reader, SystemPluginsMigrationConfig.class);
                // Helper bindings get a fixed name as pluginName; helper scripts are evaluated
                // into them first so every system plugin's migrators can see the helpers.
                Bindings bindings=createBindings(null, "com.tibco.sb.ldm.plugins.migration.helpers");
                
                loadHelperScripts(systemPluginsMigrationConfig.getHelpers(), bindings);
                
                for(SystemPluginConfig systemPluginConfig:systemPluginsMigrationConfig.getPlugins()) {
                    // Each config entry becomes a SystemPlugin whose migrator scripts resolve
                    // through the same context class loader.
                    SystemPlugin emulatedSystemPlugin=new SystemPlugin(logger, Thread.currentThread().getContextClassLoader(), systemPluginConfig);
                    // new SimpleBindings(map) stores into the given map itself, so pluginName and
                    // console written for this plugin are also visible through the helper
                    // bindings.
                    Bindings pluginSpecificBindings=createBindings(bindings, emulatedSystemPlugin.getName());
                    migrateContributionConfigurations(emulatedSystemPlugin, pluginSpecificBindings);
                }
            } catch(IOException ex) {
                throw new MigrationException(String.format("could not find/read/load %s", SYSTEM_PLUGINS_MIGRATORS_JSON), ex);
            }
        }
        
        // Loaded plugins get fresh bindings without the helper scripts; they run after all system
        // plugins.
        Collection<Plugin> plugins=pluginsLoader.getPlugins();
        for(Plugin plugin:plugins) {
            migrateContributionConfigurations(plugin, createBindings(null, plugin.getName()));
        }
        
    }

    @Override
    public void stop() {
    }
    
    private Object loadJSONObject() throws MigrationException {
        try {
            // Evaluating the bare expression JSON yields the engine's global JSON object.
            return scriptEngine.eval("JSON");
        } catch(ScriptException e) {
            throw new MigrationException("could not load JSON", e);
        }

    }

    /**
     * The value of the script's last expression becomes versionJSObject.
     */
    private Object loadVersionObject() throws MigrationException {
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(VERSION_SCRIPT),
                CHARACTER_SET)) {
            return scriptEngine.eval(reader);
        } catch(IOException ex) {
            throw new MigrationException(String.format("could not find/read %s",  VERSION_SCRIPT), ex);
        } catch(ScriptException ex) {
            throw new MigrationException(String.format("could not load %s", VERSION_SCRIPT), ex);
        }
    }
    
    /**
     * Evaluates the helper scripts in array order against the shared bindings. When a script's
     * result is itself a Bindings, its entries are copied into the shared bindings, so later
     * helpers and migrators see them and a later key overwrites an earlier one. Any read or script
     * error aborts start.
     */
    private void loadHelperScripts(String[] helperScriptPaths, Bindings bindings) throws MigrationException {
        for(String helperScriptPath:helperScriptPaths) {
            try(Reader reader=new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(helperScriptPath), CHARACTER_SET)) {
                Object evalResult=scriptEngine.eval(reader, bindings);
                if(evalResult instanceof Bindings) {
                    Bindings evaledBindings=(Bindings) evalResult;
                    for(String key:evaledBindings.keySet()) {
                        bindings.put(key, evaledBindings.get(key));
                    }
                }
            } catch(IOException ex) {
                throw new MigrationException(String.format("could not find/read %s", helperScriptPath), ex);
            } catch(ScriptException ex) {
                throw new MigrationException(String.format("could not load %s", helperScriptPath), ex);
            }
        }
    }

    /**
     * pluginName is put before the console emulator runs, so the emulator script can read it from
     * the same bindings.
     */
    private Bindings createBindings(Bindings parentBindings, String pluginName) throws MigrationException {
        Bindings bindings=parentBindings==null ? new SimpleBindings() : new SimpleBindings(parentBindings);
        bindings.put(PLUGIN_NAME_BINDING_KEY, pluginName);
        bindings.put(CONSOLE_BINDING_KEY, loadConsoleEmulator(bindings));
        return bindings;
    }

    
    /**
     * Returns the emulator script's completion value, which createBindings stores under the
     * console key.
     */
    private Object loadConsoleEmulator(Bindings bindings) throws MigrationException {
        try(Reader reader = new InputStreamReader(getClass().getResourceAsStream(CONSOLE_EMULATOR_SCRIPT), CHARACTER_SET)) {
            return scriptEngine.eval(reader, bindings);
        } catch(IOException ex) {
            throw new MigrationException(String.format("could not find/read %s", CONSOLE_EMULATOR_SCRIPT), ex);
        } catch(ScriptException ex) {
            throw new MigrationException(String.format("could not load %s", CONSOLE_EMULATOR_SCRIPT), ex);
        }

    }
    
    /**
     * For each migrator configuration of the plugin, compiles its scripts once, walks every stored
     * model of the mapped resource types, and saves only the models in which at least one entry
     * changed. Any compile, load, migrate or save failure becomes a MigrationException and stops
     * the whole run.
     */
    private void migrateContributionConfigurations(Plugin plugin, Bindings bindings) throws MigrationException {
        Collection<ContributionMigratorsCfg> migratorConfigurations=plugin.getMigratorConfigurations();
        if(!migratorConfigurations.isEmpty()) {
            logger.debug("Found migrators for contribution configs in '{}'", plugin.getName());
            for(ContributionMigratorsCfg migratorConfiguration:migratorConfigurations) {
                // Configurations with a null or empty migrator list are skipped before any script
                // is read.
                if(migratorConfiguration.getMigrators()==null || migratorConfiguration.getMigrators().length<=0) {
                    continue;
                }
                ContributionCfg.TYPE type=migratorConfiguration.getType();
                String subType=migratorConfiguration.getSubType();
                ResourceType[] rTypes=getResourceTypesFor(type, subType);
                // Only types that map to at least one resource type are processed; the rest are
                // logged and skipped.
                if(rTypes.length==0) {
                    logger.debug("Migration for {}/{} in {} are not supported", type.toValue(), subType, plugin.getName());
                    continue;
                }
                try {
                    // Compiled once per configuration and reused for every model and resource
                    // type.
                    MigratorJSFunction[] migratorJSFuncs=compile(scriptEngineAsCompilable, plugin, migratorConfiguration.getMigrators(), bindings);
                    // Counts saved models, not entries, summed over every resource type of this
                    // configuration.
                    int count=0;
                    for(ResourceType rType:rTypes) {
                        // The iterator is closed by try-with-resources even when a migration error
                        // is thrown.
                        try(CloseableIterator<BaseModel> iterator=persistentStoreFactory.getPersistentStore(rType).load(null)) {
                            while(iterator.hasNext()) {
                                // Set when any entry in this model is replaced, so the model is
                                // saved at most once however many entries matched.
                                boolean migrated=false;
                                BaseModel model=iterator.next();
                                // Works on a separate tree; the loaded model object is never
                                // changed, and the saved object is rebuilt from this tree.
                                JsonNode modelAsNode=convertToJSONNode(model);
                                Map<JSONMarker, JsonNode> contributionCfgs=findContributionConfigs(modelAsNode, type, subType);
                                for(Map.Entry<JSONMarker, JsonNode> contributionCfgEntry:contributionCfgs.entrySet()) {
                                    try {
                                        JsonNode migratedContributionCfg=migrate(model, plugin, migratorJSFuncs,
                                                contributionCfgEntry.getValue());
                                        if(migratedContributionCfg != null) {
                                            // All markers were computed before any replacement,
                                            // and a replacement keeps the entry at the same key or
                                            // index, so later markers stay valid.
                                            contributionCfgEntry.getKey().replace(modelAsNode, migratedContributionCfg);
                                            migrated = true;
                                        }
                                    } catch(IOException | NoSuchMethodException | ScriptException e) {
                                        String msg = String.format(
                                                "could not migrate configuration for %s/%s on %s", type, subType, model);
                                        throw new MigrationException(msg, e);
                                    }
                                }
                                if(migrated) {
                                    try {
                                        // The tree goes back to the resource type's model class
                                        // before saving.
                                        persistentStoreFactory.getPersistentStore(rType).save(convertToObject(modelAsNode, rType.getClazz()), true);
                                        count++;
                                    } catch(ElementNotFoundException | StaleElementException | StorageException e) {
                                        throw new MigrationException(String.format(
                                                "could not save %s", model), e);
                                    }
                                }
                            }
                        } catch(IOException | StorageException e) {
                            throw new MigrationException(String.format("could not load %s for plugin contribution migration", rType),
                                    e);
                        }
                    }
                    if(count==0) {
                        logger.debug("No contribution configs for '{}' migrated", plugin.getName());
                    } else {
                        if(count>0) {
                            logger.info("Migrated {} contribution configs for '{}'", count, plugin.getName());
                        } else {
                            logger.debug("Migrated {} contribution configs for '{}'", count, plugin.getName());
                        }
                    }
                } catch(IOException|ScriptException e) {
                    throw new MigrationException(String.format("could not compile migrators in %s for %s/%s", plugin.getName(), type.toValue(), subType), e);
                }
            }
        }
    }
    
    /**
     * Only VISUALIZATION and ACTION contributions map to a store (cards); the other known types
     * return an empty array, which makes the caller skip them.
     */
    private ResourceType[] getResourceTypesFor(ContributionCfg.TYPE type, String subType) {
        switch(type) {
        case VISUALIZATION:
            return new ResourceType[] { ResourceType.CARD };
        case ACTION:
            return new ResourceType[] { ResourceType.CARD };
        case HEADER_DECORATOR:
            return new ResourceType[] {};
        case PAGE_DECORATOR:
            return new ResourceType[] {};
        case CARD_DECORATOR:
            return new ResourceType[] {};
        case ROUTE:
            return new ResourceType[] {};
        default:
            throw new IllegalArgumentException(String.format("Unkown %s contribution type", type));
        }
    }

    /**
     * Returns an array of the same length and order as migrators. A script the plugin cannot
     * resolve leaves a null slot with a warning, and migrate skips that slot. For example
     * ["a.js","b.js"] with b.js missing gives [fnA, null]. Each compiled script is also evaluated
     * at once against the bindings by the MigratorJSFunction constructor.
     */
    private MigratorJSFunction[] compile(Compilable compilable, Plugin plugin, String[] migrators, Bindings bindings) throws IOException, ScriptException {
        MigratorJSFunction[] functions=new MigratorJSFunction[migrators.length];
        for(int i=0; i<migrators.length; i++) {
            URL contentsURL=plugin.getContentsURL(migrators[i]);
            if(contentsURL!=null) {
                try(Reader reader=new InputStreamReader(contentsURL.openStream(), CHARACTER_SET)) {
                    functions[i]=new MigratorJSFunction(migrators[i], compilable.compile(reader), bindings);
                }
            } else {
                logger.warn("Missing {} in '{}'", migrators[i], plugin.getName());
            }
        }
        return functions;
    }

    private Map<JSONMarker, JsonNode> findContributionConfigs(JsonNode modelAsJSNode, ContributionCfg.TYPE type, String subType) throws IOException {
        // <NOTE>
        // Card contribution configurations are saved in the following format,
        // //.visualizations[{type: subType}]
        // //.actions.[dataSet][{type: subType}]
        // </NOTE>
        Map<JSONMarker, JsonNode> cfgs=new LinkedHashMap<>();
        // Returns matches in document order because the map is a LinkedHashMap; decorator and
        // route types always give an empty map.
        switch(type) {
        case VISUALIZATION:
            JsonNode visualizationsNode=modelAsJSNode.get("visualizations");
            if(visualizationsNode!=null) {
                int index=0;
                // index counts every element, not just matches, so the marker holds the real array
                // position. For visualizations [{type:"x"},{type:"y"}] with subType "y", the
                // marker is ["visualizations",1].
                for(JsonNode vizNode:visualizationsNode) {
                    JsonNode vizType=vizNode.get("type");
                    // Elements without a type field are skipped; the comparison uses the text form
                    // of the type value.
                    if(vizType!=null && subType.equals(vizType.asText())) {
                        cfgs.put(new JSONMarker(new Object[] {"visualizations", index}), vizNode);
                    }
                    ++index;
                }
            }
            break;
        case ACTION:
            JsonNode actionsNode=modelAsJSNode.get("actions");
            if(actionsNode!=null) {
                // Each field under actions is a data set name whose value is an array of action
                // configurations.
                Iterator<String> dataSetNames=actionsNode.fieldNames();
                while(dataSetNames.hasNext()) {
                    String dataSetName=dataSetNames.next();
                    JsonNode configsNode=actionsNode.get(dataSetName);
                    if(configsNode!=null) {
                        int index=0;
                        for(JsonNode configNode:configsNode) {
                            JsonNode actionType=configNode.get("type");
                            if(actionType!=null && subType.equals(actionType.asText())) {
                                // Marker path is key, data set, index, for example
                                // ["actions","ds1",2].
                                cfgs.put(new JSONMarker(new Object[] {"actions", dataSetName, index}), configNode);
                            }
                            ++index;
                        }
                    }
                }
            }
            break;
        case HEADER_DECORATOR:
        case PAGE_DECORATOR:
        case CARD_DECORATOR:
        case ROUTE:
            break;
        default:
            throw new IllegalArgumentException(String.format("Unkown %s contribution type", type));
        }
        
        return cfgs;
        
    }
    
    /**
     * Sends one configuration through the migrator chain. It serializes the Jackson node to text
     * and parses it with the script JSON object. Each migrator gets the latest non-null result, or
     * the parsed original if none has returned one yet. A null return leaves the current value.
     * With migrators A, B, C where A returns null and B returns x, C receives x. Returns null when
     * every migrator returned null.
     */
    private JsonNode migrate(BaseModel model, Plugin plugin,
            MigratorJSFunction[] migratorJSFunctions, JsonNode contributionConfig)
                    throws IOException, NoSuchMethodException, ScriptException  {
        logger.debug("Migrating contribution configurations in {} using migrators from '{}'", model.toString(), plugin.getName()); 
        StringWriter stringWriter = new StringWriter();
        mapper.writeTree(mapper.getFactory().createGenerator(stringWriter), contributionConfig);
        Object contributionCfgAsJSJSON = scriptEngineAsInvocable.invokeMethod(jsJSONObject, "parse",
                stringWriter.getBuffer().toString());
        Object migratedContributionCfgAsJSJSON=null;
        for (MigratorJSFunction migratorJSFunction : migratorJSFunctions) {
            // migrators whose script could not be found were not compiled
            if (migratorJSFunction == null) {
                continue;
            }
            // Chaining rule: the original parsed value is used only until some migrator returns a
            // value.
            Object argument=migratedContributionCfgAsJSJSON==null ? contributionCfgAsJSJSON : migratedContributionCfgAsJSJSON;
            logger.debug("Migrating contribution configurations in {} using {} from '{}'", model.toString(), migratorJSFunction.migratorSource, plugin.getName()); 
            Object returnValue = migratorJSFunction.run(scriptEngineAsInvocable, versionJSObject, argument);
            if(returnValue != null) {
                logger.debug("Migrated contribution configurations in {} using {} from '{}'", model.toString(), migratorJSFunction.migratorSource, plugin.getName()); 
                migratedContributionCfgAsJSJSON=returnValue;
            } else {
                logger.debug("No contribution configurations in {} migrated using {} from '{}'", model.toString(), migratorJSFunction.migratorSource, plugin.getName());
            }
        }
        if (migratedContributionCfgAsJSJSON != null) {
            logger.info("Migrated contribution configurations in {} using migrators from '{}'", model.toString(), plugin.getName());
            // The chain result is stringified and read back as a Map, so it must be a JSON object;
            // reading any other top-level JSON value into Map fails in Jackson with an
            // IOException.
            String jsonAsString = (String) scriptEngineAsInvocable.invokeMethod(jsJSONObject, "stringify", migratedContributionCfgAsJSJSON);
            return mapper.valueToTree(mapper.readValue(jsonAsString, new TypeReference<Map<?, ?>>() {}));
        }
        logger.debug("No contribution configurations in {} migrated using migrators from '{}'", model.toString(), plugin.getName());
        return null;
    }

    /**
     * Round-trips through a string so the returned tree can be edited by JSONMarker.replace.
     */
    private JsonNode convertToJSONNode(Object object)
            throws IOException, JsonProcessingException, JsonGenerationException, JsonMappingException {
        return mapper.readTree(mapper.writeValueAsString(object));
    }

    private <T extends BaseModel> T convertToObject(JsonNode node, Class<T> clazz)
            throws JsonParseException, JsonMappingException, IOException {
        return mapper.treeToValue(node, clazz);
    }
    
    /**
     * Presents one entry of the system migrators file as a Plugin: its name comes from that entry,
     * it offers exactly that entry as its only migrator configuration, and it has no children.
     */
    private static class SystemPlugin extends Plugin {
        private ClassLoader classLoader;
        private SystemPluginConfig migratorsCfg;
        private Collection<String> migrators;
        
        SystemPlugin(Logger logger, ClassLoader classLoader, SystemPluginConfig cfg) {
            super(logger, new NoOpContributionFinderImpl());
            this.classLoader=classLoader;
            this.migratorsCfg=cfg;
            // A missing migrator list in the config becomes an empty list, so getContentsURL
            // returns null for any name.
            migrators=this.migratorsCfg.getMigrators()==null ? Collections.<String>emptyList() : Arrays.asList(this.migratorsCfg.getMigrators());
        }

        @Override
        public Collection<ContributionMigratorsCfg> getMigratorConfigurations() {
            // migratorsCfg itself serves as the configuration, holding type, subtype and migrator
            // names.
            return Arrays.asList(migratorsCfg);
        }

        @Override
        public String getName() {
            return migratorsCfg.getName();
        }

        @Override
        public boolean isSourceInSyncWithName() {
            return true;
        }

        @Override
        public URL getContentsURL(String name) throws MalformedURLException, IOException {
            // Only names listed in this entry are resolved, under the migrators/ prefix of the
            // given class loader; any other name yields null, which compile logs as missing.
            if(migrators.contains(name)) {
                return classLoader.getResource("migrators/"+name);
            }
            return null;
        }

        @Override
        public Iterator<PluginItem> getChildren(String name) throws IOException {
            return Collections.emptyIterator();
        }

    }
    
    /**
     * Path from the model root to one configuration entry, made of String object keys and Integer
     * array indexes.
     */
    private class JSONMarker {
        private List<Object> pathTokens;
        
        public JSONMarker(Object[] path) {
            pathTokens=new ArrayList<>(path.length);
            pathTokens.addAll(Arrays.asList(path));
        }
        
        /**
         * Walks the path from container; the last token is replaced in its parent instead of being
         * descended into. For ["actions","ds1",2] the walk moves to actions, then to the ds1
         * array, then sets index 2 to replacement. Tokens that are neither String nor Integer are
         * ignored.
         */
        public void replace(JsonNode container, JsonNode replacement) {
            Iterator<Object> pathTokensIterator=pathTokens.iterator();
            while(pathTokensIterator.hasNext()) {
                Object token=pathTokensIterator.next();
                if(token instanceof String) {
                    JsonNode node=container.get((String) token);
                    // Raised when a key along the path is absent from the tree.
                    if(node==null) {
                        throw new IllegalStateException(String.format("Could not find %s", token));
                    }
                    if(!pathTokensIterator.hasNext()) {
                        // The final key is set on its parent, which the cast requires to be an
                        // object node.
                        ObjectNode containerAsObjectNode=(ObjectNode) container;
                        containerAsObjectNode.replace((String) token, replacement);
                    } else {
                        container=node;
                    }
                } else if(token instanceof Integer)
                {
                    // The message shows the whole path joined with slashes, for example
                    // actions/ds1/2.
                    if(!container.isArray()) {
                        throw new IllegalStateException(String.format("%s does not represent an array", pathTokens.stream().map(String::valueOf).collect(Collectors.joining("/"))));
                    }
                    ArrayNode containerAsArray=(ArrayNode) container;
                    if(!pathTokensIterator.hasNext()) {
                        containerAsArray.set((Integer) token, replacement);
                    } else {
                        // An index that is not last moves the walk into that array element.
                        container=containerAsArray.get((Integer) token);
                    }
                }
                
            }
        }
        
    }
    /**
     * A compiled migrator script whose evaluated result is kept as a callable script function.
     */
    private class MigratorJSFunction {
        private String migratorSource;
        private CompiledScript compiledJSFunction;
        private Object func;
        
        public MigratorJSFunction(String migratorSource, CompiledScript compiledJSFunction, Bindings bindings) throws ScriptException {
            this.migratorSource=migratorSource;
            this.compiledJSFunction=compiledJSFunction;
            // Runs the compiled script once against the plugin's bindings; its completion value
            // must be a function, because run calls its call method.
            func=this.compiledJSFunction.eval(bindings);
        }
        
        public Object run(Invocable invocable, Object versionJSObject, Object configuration) throws NoSuchMethodException, ScriptException {
            // Calls func.call(func, version, configuration), so the function's this is itself, its
            // first argument is the version object and its second the configuration.
            return invocable.invokeMethod(func, "call", func, versionJSObject,
                    configuration);
        }
    }
}
