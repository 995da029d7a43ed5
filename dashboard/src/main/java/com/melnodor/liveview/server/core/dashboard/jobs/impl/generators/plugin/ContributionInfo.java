package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

import java.util.HashMap;
import java.util.Map;

/**
 * The java representation of a single contribution metadata
 */
public class ContributionInfo {
	private String name;
	private ContributionCfg.TYPE type;
	private String subType;
	private Map<String, String> additionalConfiguration;
	private boolean generateMigrator;
	
	/**
	 * Constructor of the class
	 */
	public ContributionInfo() {
		// Both constructors start with an empty mutable map, so addAdditionalConfiguration works
		// right away.
		additionalConfiguration = new HashMap<>();
	}
	
	/**
	 * Constructor similar to the default constructor, however additionally the elementary contribution properties may be set
	 * 
	 * @param name the name of the contribution
	 * @param type the type of the contribution
	 * @param subType the unique name of the contribution among its type
	 * @param generateMigrator a flag indicating the requested contribution has a migrator which should be packaged together with it
	 */
	public ContributionInfo(String name, ContributionCfg.TYPE type, String subType, boolean generateMigrator){
		this();
		this.name = name;
		this.type = type;
		this.subType = subType;
		this.generateMigrator = generateMigrator;
	}
	
	/**
	 * Sets the name of the contribution
	 * 
	 * @param name the name of the contribution
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the name of the contribution
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Sets the type of the contribution
	 * 
	 * @param type the type of the contribution
	 */
	public void setType(ContributionCfg.TYPE type) {
		this.type = type;
	}
	
	/**
	 * @return the type of the contribution
	 */
	public final ContributionCfg.TYPE getType() {
		return type;
	}
	
	/**
	 * Sets the sub type of the contribution
	 * 
	 * @param subType the sub type of the contribution
	 */
	public void setSubType(String subType) {
		this.subType = subType;
	}
	
	/**
	 * @return the sub type of the contribution
	 */
	public final String getSubType() {
		return subType;
	}

	/**
	 * sets the additional configuration of the contribution
	 * 
	 * @param additionalConfiguration the additional configuration of the contribution
	 */
	public void setAdditionalConfiguration(Map<String, String> additionalConfiguration) {
		// The given map is stored as is, so later changes by the caller show up here and the
		// reverse.
		this.additionalConfiguration = additionalConfiguration;
	}
	
	/**
	 * Returns the configuration map of the contribution
	 * 
	 * @return the configuration map of the contribution
	 */
	public final Map<String, String> getAdditionalConfiguration() {
		// This is the live map, not a copy.
		return additionalConfiguration;
	}
	
	/**
	 * Sets the generateMigrator flag
	 * 
	 * @param generateMigrator flag that indicates the requested contribution has a migrator which should be packaged together with it
	 */
	public void setGenerateMigrator(boolean generateMigrator) {
		this.generateMigrator = generateMigrator;
	}
	
	/**
	 * Indicates if the contribution generateMigrator flag is true or false
	 * 
	 * @return the contribution generateMigrator flag
	 */
	public final boolean isGenerateMigrator() {
		return generateMigrator;
	}
	
	/**
	 * Adds a new value to the additional configuration object
	 * 
	 * @param name the key in the additional configuration object
	 * @param value the value for the specified key in the additional configuration object
	 */
	public void addAdditionalConfiguration(String name, String value){
		// A repeated key replaces the earlier value.
		additionalConfiguration.put(name, value);
	}
	
	/**
	 * Clears all key-values in the additional configuration properties object
	 */
	public void clearAdditionalConfigurations(){
		additionalConfiguration.clear();
	}
}
