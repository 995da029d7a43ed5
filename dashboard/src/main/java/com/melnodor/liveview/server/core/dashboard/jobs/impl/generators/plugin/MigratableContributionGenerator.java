package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The generic operational model of the a plugin contribution generator that is migratable.<br>
 * In other words this type of class refers to generators that generate a migrator to some configuration format that they use.
 * This class provides utility methods for registering and serializing the migrator outputs of the contribution.
 */
public abstract class MigratableContributionGenerator extends ContributionGenerator {

	
	// ** General migration related properties **
	protected boolean generateMigrator;
	/**
	 * When null, the generated migrator has an empty body and its migrated configuration renders
	 * as "null".
	 */
	protected String migratorCode;
	// Container of the registered migrator outputs of this contribution
	private List<Output> migratorOutputs;
	/**
	 * Filled only by commit, so getMigrators is empty before the first commit.
	 */
	private List<File> migratorFiles;
	
	// ** Special migration related properties **
	protected boolean generateSecondMigrator;
	/**
	 * This is used only when generateSecondMigrator is true.
	 */
	protected String secondMigratorCode;

	/**
	 * Instantiates a new instance of {@link MigratableContributionGenerator} class
	 * 
	 * @param moduleName the name of the module the new contribution instance will be associated to
	 * @param contributionName the user facing name of the contribution instance to be created
	 * @param contributionType the type of the requested contribution instance
	 * @param contributionSubType the unique name of the contribution which is used internally by LiveView runtime to identify it
	 * @param generateMigrator a flag indicating whether a migrator should be generated for this contribution
	 */
	public MigratableContributionGenerator(String moduleName, String contributionName, ContributionCfg.TYPE contributionType,
			String contributionSubType, boolean generateMigrator) {
		super(moduleName, contributionName, contributionType, contributionSubType);
		this.generateMigrator = generateMigrator;
		// Setup a list of migrator output resources
		this.migratorOutputs = new LinkedList<>();
		// Keep reference to the output migrator files too
		this.migratorFiles = new LinkedList<>();
	}	
	
	/** Sets the migrator code of the current contribution generator
	 * 
	 * @param migratorCode the migrator code that is generated for the contribution being created by the generator 
	 */
	protected void setMigratorCode(String migratorCode){
		this.migratorCode = migratorCode;
	}
	
	/**
	 * generateSecondMigrator flag must be set to true in order to generate the second migrator from the secondMigratorCode
	 * @param generateSecondMigrator the generateSecondMigrator flag (aligned with setSecondMigratorCode)
	 */
	protected void setGenerateSecondMigrator(final boolean generateSecondMigrator){
		this.generateSecondMigrator = generateSecondMigrator;
	}
	
	/**
	 * Defines the second migrator source code
	 * 
	 * @param secondMigratorCode the second migrator code that is generated for the contribution being created by the generator 
	 */
	protected void setSecondMigratorCode(final String secondMigratorCode){
		this.secondMigratorCode = secondMigratorCode;
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin.ContributionGenerator#commit(java.io.File)
	 */
	@Override 
	public List<File> commit(File baseDir) throws IOException {
		// Regular outputs are written first, then the migrators, all into the same base directory.
		List<File> files = super.commit(baseDir);
		for (Output migratorOp : migratorOutputs){
			File file = migratorOp.writeTo(baseDir);
			if ( migratorOp.isExposed() )
				files.add(file);
			if ( migratorOutputs.contains(migratorOp) )
				migratorFiles.add(file);
		}
		return files;
	}
	
	/**
	 * Returns the migrator files represented as java {@link File} instances 
	 * 
	 * @return list of the files that represents migrators
	 */
	public List<File> getMigrators(){
		// This is the live list, not a copy.
		return this.migratorFiles;
	}
	
	/**
	 * Adds a new output resource to the libraries migrator resources repository 
	 * 
	 * @param fileName the output file name
	 * @param contents the file's contents
	 */
	protected void addMigratorOutput(String fileName, String contents){
		// Migrator outputs are not exposed, so they are missing from commit's returned list and
		// are reached through getMigrators instead.
		Output migratorOutput = new Output(fileName, contents.getBytes(), false, false);
		migratorOutputs.add(migratorOutput);
	}
	
}
