package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.dashboard.models.ContributionMigratorsCfg;
import com.melnodor.liveview.server.core.dashboard.models.PluginConfiguration;
import com.melnodor.liveview.server.core.dashboard.models.WebResourcePackage;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;
import com.melnodor.liveview.server.core.dashboard.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Generates a plugin with a variable number of contributions
 *
 */
public class PluginGenerator {

    /**
     * External API constants
     */
    public static final String MIGRATOR_CODE = "migratorCode";
    public static final String SECOND_MIGRATOR_CODE = "secondMigratorCode";
    public static final String EDITOR_DIRECTIVE_NAME = "editorDirectiveName";
    public static final String DIRECTIVE_NAME = "directiveName";

    /* Internal formatting constants */
    /** A tab indent for contribution factory names */
    private static final String TAB_INDENT = "\t\t";
    private static final String COMMA = ",";
    private static final String CARRIAGE_RETURN_WITH_NEWLINE = "\r\n";

    /** The user provided name of this plugin, i.e. my.liveview.plugin */
    private String name;

    /** The contributions of this plugin */
    private List<ContributionInfo> contributions = new LinkedList<>();

    /** The base directory of this plugin */
    private File pluginBaseDir;

    /** {@link ObjectMapper} instance */
    private ObjectMapper mapper = new ObjectMapper();

    /** {@link DefaultPrettyPrinter} to generate the plugin.json configuration in a readable format */
    private DefaultPrettyPrinter printerWithArrayElementsOnNewLine;

    /**
     * Creates a new plugin generator instance
     */
    public PluginGenerator() {
        this.printerWithArrayElementsOnNewLine = new DefaultPrettyPrinter();
        this.printerWithArrayElementsOnNewLine.indentArraysWith(new DefaultIndenter());
    }

    /**
     * Adds a contribution configuration
     *
     * @param name Name of the contribution
     * @param type the type of the contribution to be generated
     * @param subType the sub type of the contribution
     * @param generateMigrator whether a migrator should be generated
     * @return The added <code>ContributionInfo</code> instance
     */
    public ContributionInfo addContribution(String name, ContributionCfg.TYPE type, String subType, boolean generateMigrator) {
        ContributionInfo contribution = new ContributionInfo(name, type, subType, generateMigrator);
        return addContribution(contribution);
    }

    /**
     * Adds a contribution to the list of contributions to generate
     *
     * @param contribution {@link ContributionInfo}
     * @return The added <code>ContributionInfo</code> instance
     */
    public ContributionInfo addContribution(ContributionInfo contribution) {
        contributions.add(contribution);
        return contribution;
    }

    /**
     * Clears all added contributions
     */
    public void clearContributions() {
        this.contributions.clear();
    }

    /**
     * Generates a plugin in the given baseDirectory
     *
     * @param baseDir the directory where this plugin should be generated
     * @return The generated directory with the plugin
     * @throws IOException if an I/O error occures
     */
    public File generate(File baseDir) throws IOException {
        boolean hasContributions = !this.contributions.isEmpty();
        boolean hasMultipleContributions = this.contributions.size() > 1;

        /* Module-Definitions generation */
        Map<String, String> templateVariables = TemplateFactory.createTemplateVariables();
        templateVariables.put("module_name", this.name);
        String moduleDefinitionJS = TemplateFactory.getTemplate("module_definition_template.js").generate(templateVariables);
        StringBuilder contributionFactoryNames = new StringBuilder();
        StringBuilder contributionFactoryArgumentNames = new StringBuilder();
        StringBuilder contributionRegistrationCode = new StringBuilder();
        List<ContributionGenerator> contributionGenerators = generateContributions(this.contributions);
        for (Iterator<ContributionGenerator> contributionGeneratorsIterator = contributionGenerators.iterator(); contributionGeneratorsIterator.hasNext();) {
            ContributionGenerator contributionGenerator = contributionGeneratorsIterator.next();
            contributionFactoryNames.append(String.format("'%s'", contributionGenerator.getSharedArtifacts().getContributionFactory().getInjectionName()));
            contributionFactoryArgumentNames.append(contributionGenerator.getSharedArtifacts().getContributionFactory().getArgumentName());
            contributionRegistrationCode.append(contributionGenerator.getSharedArtifacts().getContributionFactory().getRegistrationCodeSnippet());
            if (contributionGeneratorsIterator.hasNext()) {
                contributionFactoryNames.append(COMMA);
                contributionFactoryNames.append(CARRIAGE_RETURN_WITH_NEWLINE);
                contributionFactoryNames.append(TAB_INDENT);
                contributionFactoryArgumentNames.append(COMMA);
                contributionFactoryArgumentNames.append(CARRIAGE_RETURN_WITH_NEWLINE);
                contributionFactoryArgumentNames.append(TAB_INDENT);
                contributionRegistrationCode.append(CARRIAGE_RETURN_WITH_NEWLINE);
                contributionRegistrationCode.append(TAB_INDENT);
            }
        }
        templateVariables.put("contribution_factory_names", contributionFactoryNames.toString());
        templateVariables.put("contribution_factory_argument_names", contributionFactoryArgumentNames.toString());
        templateVariables.put("contributions_registration_code", contributionRegistrationCode.toString());

        /* Bootstrap generation */
        String bootstrapJS = TemplateFactory.getTemplate("bootstrap_template.js").generate(templateVariables);

        /* Create the expected directories */
        this.pluginBaseDir = mkDir(baseDir, name);

        /* Contributions generation */

        /* Write the shared artifacts of each contribution */
        for (ContributionGenerator contributionGenerator : contributionGenerators) {
            for (ContributionGenerator.Output sharedOutput : contributionGenerator.getSharedArtifacts().getOutputs()) {
                sharedOutput.writeTo(this.pluginBaseDir);
            }
        }

        /* CSS generation */
        File cssBaseDir = mkDir(pluginBaseDir, "css");
        File cssDefinition = create(cssBaseDir, name + ".css");
        Map<String, String> cssTemplateVariables = TemplateFactory.createTemplateVariables();
        cssTemplateVariables.put("css_blocks", generateCSSContent(contributionGenerators));
        String cssContents = TemplateFactory.getTemplate("css_template.css").generate(cssTemplateVariables);
        writeContentsTo(cssDefinition, cssContents);

        List<File> coreFiles = new LinkedList<>();
        /* Write the module defintion JS file to disk */
        File moduleDefinition = create(pluginBaseDir, name + ".js");
        writeContentsTo(moduleDefinition, moduleDefinitionJS);
        coreFiles.add(moduleDefinition);

        for (ContributionGenerator contributionGenerator : contributionGenerators) {
            File contributionBaseDir = pluginBaseDir;
            if (hasMultipleContributions) {
                contributionBaseDir = mkDir(pluginBaseDir, getContributionBaseDir(contributionGenerator));
            }
            List<File> contributionFiles = contributionGenerator.commit(contributionBaseDir);
            coreFiles.addAll(contributionFiles);
        }
        if (hasContributions) {
            File bootStrapDefinition = create(pluginBaseDir, "bootstrap.js");
            writeContentsTo(bootStrapDefinition, bootstrapJS);
            coreFiles.add(bootStrapDefinition);
        }

        /* Generate the meta data */
        PluginConfiguration configuration = new PluginConfiguration();

        /* Add the name of this plugin */
        configuration.setName(name);

        /* Add module definitions */
        configuration.setModule(createModule(pluginBaseDir, coreFiles));

        configuration.setStaticContents(new WebResourcePackage[] {
            createModule(pluginBaseDir, Arrays.asList(cssDefinition))
        });

        /* No dependencies */
        configuration.setDependencies(new WebResourcePackage[0]);

        /* Add the contributions */
        if (hasContributions) {
            /* Add multiple contributions */
            if (hasMultipleContributions) {
                ContributionMigratorsCfg[] contributionMigratorsCfgs = new ContributionMigratorsCfg[this.contributions.size()];
                int i = 0;
                for (ContributionGenerator contributionGenerator : contributionGenerators) {

                    contributionMigratorsCfgs[i] = new ContributionMigratorsCfg();
                    contributionMigratorsCfgs[i].setType(contributionGenerator.getContributionType());
                    contributionMigratorsCfgs[i].setSubType(contributionGenerator.getContributionSubType());

                    /* If available, set the migrators */
                    contributionMigratorsCfgs[i].setMigrators(getMigrators(contributionGenerator));

                    i++;
                }
                configuration.setContributions(contributionMigratorsCfgs);
            } else {

                ContributionGenerator contributionGenerator = contributionGenerators.iterator().next();
                configuration.setType(contributionGenerator.getContributionType());
                configuration.setSubType(contributionGenerator.getContributionSubType());

                /* Set the migrators */
                configuration.setMigrators(getMigrators(contributionGenerator));
            }
        }

        /* Create the plugin.json file and write the configuration to disk of this plugin */
        File metaINFDir = mkDir(pluginBaseDir, "META-INF");
        try (FileWriter writer = new FileWriter(create(metaINFDir, "plugin.json"))) {
            JsonGenerator jsonGenerator = this.mapper.getFactory().createGenerator(writer);
            /* Use our custom pretty printer */
            jsonGenerator.setPrettyPrinter(this.printerWithArrayElementsOnNewLine);
            jsonGenerator.writeObject(configuration);
        }

        return this.pluginBaseDir;
    }

    /**
     * Returns a <code>String</code> array with relative paths of all migrators or <code>null</code> if no migrators exists
     *
     * @param generator {@link ContributionGenerator}
     */
    private String[] getMigrators(ContributionGenerator generator) {
        if (generator instanceof MigratableContributionGenerator) {
            List<File> migrators = ((MigratableContributionGenerator)generator).getMigrators();
            if (!migrators.isEmpty()) {
                List<String> migratorPaths = migrators.stream().map(migrator -> relativize(this.pluginBaseDir, migrator)).collect(Collectors.toList());
                return migratorPaths.toArray(new String[migratorPaths.size()]);
            }
        }

        return null;
    }

    /**
     * Returns the CSS blocks of all contributions chained into a single CSS file.
     *
     * @param contributionGenerators list with all contribution generators
     * @return all CSS contents chained into a single String.
     */
    private String generateCSSContent(List<ContributionGenerator> contributionGenerators) {
        StringBuilder cssBlocks = new StringBuilder();
        for (Iterator<ContributionGenerator> contributionGeneratorsIterator = contributionGenerators.iterator(); contributionGeneratorsIterator.hasNext();) {
            ContributionGenerator contributionGenerator = contributionGeneratorsIterator.next();

            for (Iterator<String> cssBlocksIterator = contributionGenerator.getSharedArtifacts().getCSSBlocks().iterator(); cssBlocksIterator.hasNext();) {
                String cssBlock = cssBlocksIterator.next();
                cssBlocks.append(cssBlock);
                cssBlocks.append(CARRIAGE_RETURN_WITH_NEWLINE);
            }
        }

        return cssBlocks.toString();
    }

    /**
     * Returns the base directory as a <code>String</code> for the given contribution generator
     *
     * @param contributionGenerator for which the base directory should be returned
     * @return the base directory
     */
    private String getContributionBaseDir(ContributionGenerator contributionGenerator) {
        return contributionGenerator.getContributionName().replaceAll("\\ *", "");
    }

    /**
     * Generates all the bits of the given {@link ContributionInfo}s
     *
     * @param contributions to generate
     * @throws IOException if an I/O error occurs
     */
    private List<ContributionGenerator> generateContributions(List<ContributionInfo> contributions) throws IOException {
        Iterator<ContributionInfo> contributionsIterator = contributions.iterator();

        List<ContributionGenerator> contributionGenerators = new ArrayList<ContributionGenerator>(contributions.size());
        boolean hasMultipleGenerators = contributions.size() > 1;
        while (contributionsIterator.hasNext()) {
            ContributionInfo contributionInfo = contributionsIterator.next();
            ContributionGenerator contributionGenerator = getContributionGenerator(this.name, contributionInfo);
            contributionGenerator.generate(hasMultipleGenerators ? getContributionBaseDir(contributionGenerator) : null);
            /* Keep the generator */
            contributionGenerators.add(contributionGenerator);
        }

        return contributionGenerators;
    }

    /**
     * Creates a new directory in the <code>baseDir</code> unless it already exists
     *
     * @param baseDir the base directory, where the new directory should be created
     * @param name of the new directory to create
     * @return the directory, whether newly created or already existing
     */
    private File mkDir(File baseDir, String name) {
        File file = resolveWithin(baseDir, name);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Creates an empty file of the given name in the base directory
     *
     * @param baseDir the directory within which the file is created
     * @param name the name of the file to create
     * @return {@link File} handle of the newly create file
     * @throws IOException if an I/O error occurs
     */
    private File create(File baseDir, String name) throws IOException {
        File file =  resolveWithin(baseDir, name);
        file.createNewFile();
        return file;
    }

    /**
     * Resolves the given name against the base directory and ensures the result stays within the base directory
     *
     * @param baseDir the base directory
     * @param name the name to resolve
     * @return the resolved {@link File}
     */
    private File resolveWithin(File baseDir, String name) {
        File file = new File(baseDir, name);
        Path basePath = baseDir.toPath().toAbsolutePath().normalize();
        if (!file.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
            throw new IllegalArgumentException("invalid name: " + name);
        }
        return file;
    }

    /**
     * Returns a string representation of the relativised URI of the file relative to the base directory
     *
     * @param baseDir the base directory
     * @param file to compute the URI relative to base directory
     * @return relativised URI of the given file
     */
    private String relativize(File baseDir, File file) {
        Path relativizedPath = baseDir.toPath().relativize(file.toPath());
        return relativizedPath.toString().replace(FileSystems.getDefault().getSeparator(), "/");
    }

    /**
     * Deltes all generated files and removess the plugins base directory
     *
     * @throws IOException if an I/O error occurs
     */
    public void cleanup() throws IOException {
        FileUtils.deleteTree(this.pluginBaseDir.toPath());
    }

    /**
     * Writes the given String to the file
     *
     * @param file handle to write to
     * @param content to write to file
     * @throws IOException if an I/O error occurs
     */
    private void writeContentsTo(File file, String content) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
            writer.flush();
        }
    }

    /**
     * Creates a module out of a list of files
     *
     * @param baseDir the base directory of the module
     * @param files which should be added to the module
     * @return the newly created module
     * @throws IOException if an I/O error occures
     */
    private WebResourcePackage createModule(File baseDir, List<File> files) throws IOException {
        WebResourcePackage resourcePackage = new WebResourcePackage();

        String[] core = new String[files.size()];
        int i = 0;
        for (File file : files) {
            core[i] = relativize(baseDir, file);
            i++;
        }
        resourcePackage.setCore(core);

        return resourcePackage;
    }


    /*
     * Getter and setter methods
     */

    /**
     * Returns the name of this generator
     *
     * @return name of this generator
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name of this generator
     *
     * @param name to set
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Factory method for {@link ContributionGenerator}s
     *
     * @param moduleName the module name
     * @param info of the current current contribution
     * @return the generator matching the given {@link ContributionInfo}
     */
    private ContributionGenerator getContributionGenerator(String moduleName, ContributionInfo info) {
        switch (info.getType()) {
            case VISUALIZATION:
                String directiveName = info.getAdditionalConfiguration().get(DIRECTIVE_NAME);
                String editorDirectiveName = info.getAdditionalConfiguration().get(EDITOR_DIRECTIVE_NAME);
                String migratorCode = info.getAdditionalConfiguration().get(MIGRATOR_CODE);
                VisualizationContributionGenerator contributionGenerator = new VisualizationContributionGenerator(moduleName, info.getName(), info.getType(), info.getSubType(), directiveName, editorDirectiveName, info.isGenerateMigrator());
                contributionGenerator.setMigratorCode(migratorCode);
                String secondMigratorCode = info.getAdditionalConfiguration().get(SECOND_MIGRATOR_CODE);
                contributionGenerator.setGenerateSecondMigrator(secondMigratorCode != null);
                contributionGenerator.setSecondMigratorCode(secondMigratorCode);
                return contributionGenerator;
            case ACTION:
                editorDirectiveName = info.getAdditionalConfiguration().get(EDITOR_DIRECTIVE_NAME);
                migratorCode = info.getAdditionalConfiguration().get(MIGRATOR_CODE);
                MigratableContributionGenerator actionGenerator = new ActionContributionGenerator(moduleName, info.getName(), info.getType(), info.getSubType(), editorDirectiveName, info.isGenerateMigrator());
                actionGenerator.setMigratorCode(migratorCode);
                /* Add second migrator */
                secondMigratorCode = info.getAdditionalConfiguration().get(SECOND_MIGRATOR_CODE);
                actionGenerator.setGenerateSecondMigrator(secondMigratorCode != null);
                actionGenerator.setSecondMigratorCode(secondMigratorCode);
                return actionGenerator;
            case HEADER_DECORATOR:
                return new DecoratorContributionGenerator(moduleName, info.getName(), info.getType(), info.getSubType());
            case PAGE_DECORATOR:
                return new DecoratorContributionGenerator(moduleName, info.getName(), info.getType(), info.getSubType());
            case CARD_DECORATOR:
                return new DecoratorContributionGenerator(moduleName, info.getName(), info.getType(), info.getSubType());
            default:
                throw new UnsupportedOperationException(info.getType().toString());
        }
    }

    /**
     * Example usage from command line
     *
     * @param args main method parameters
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        /* Create a plugin generator */
        File dir = new File("P:\\git-repo\\lvweb\\tests\\test_lv-empty\\lv-web");
        if (!dir.exists()) {
            dir.mkdir();
        }
        PluginGenerator generator = new PluginGenerator();

        /* Provide a name of the plugin */
        String moduleName = "com.tibco.lvweb.generated.multiple";
        generator.setName(moduleName);

        /* Add as many contribution types as you like */
        ContributionInfo contribution = generator.addContribution("My Visualization", ContributionCfg.TYPE.VISUALIZATION, moduleName + ".MyVisualization", true);
        /* Add migrator code */
        contribution.addAdditionalConfiguration(MIGRATOR_CODE, "configuration['migrated'] = true;");
        /* Add second migrator code */
        contribution.addAdditionalConfiguration(SECOND_MIGRATOR_CODE, "configuration['second_migrated'] = true;");
        generator.addContribution("My Header Decorator", ContributionCfg.TYPE.HEADER_DECORATOR, moduleName + ".MyHeaderDecorator", true);
        generator.addContribution("My Page Decorator", ContributionCfg.TYPE.PAGE_DECORATOR, moduleName + ".MyPageDecorator", true);
        generator.addContribution("My Card Decorator", ContributionCfg.TYPE.CARD_DECORATOR, moduleName + ".MyCardDecorator", true);
        generator.addContribution("My Action", ContributionCfg.TYPE.ACTION, moduleName + ".MyAction", true);

        /* Create the actual plugin */
        generator.generate(dir);

        /* Example with single contribution */
        /* Create a plugin generator */
        generator = new PluginGenerator();

        /* Provide a name of the plugin */
        moduleName = "com.tibco.lvweb.generated.simple";
        generator.setName(moduleName);
        generator.addContribution("My Other Visualization", ContributionCfg.TYPE.VISUALIZATION, moduleName + ".MyOtherVisualization", true);

        generator.generate(dir);

        /* Plugin with not contribution */
        /* Create a plugin generator */
        generator = new PluginGenerator();

        /* Provide a name of the plugin */
        moduleName = "com.tibco.lvweb.generated.empty";
        generator.setName(moduleName);

        generator.generate(dir);
    }

}
