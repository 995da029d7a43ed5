/*
 * Maps a plugin descriptor to and from JSON as a bean whose accessors are all final, so a subclass
 * cannot change how any property is read or written. Besides the name and priority, module,
 * staticContents and dependencies give the plugin's web resource packages. Every field is a
 * reference type, so anything a descriptor omits stays null and is left out of the JSON again when
 * the object is written.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The contents of a plugin's META-INF/plugin.json, and the deployment configuration served for a
 * loaded plugin. A single contribution's migrators are given with type, subType and migrators;
 * several contributions' migrators with contributions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PluginConfiguration {
	private String name;
	/**
	 * Integer, so a descriptor without a priority keeps null and the property is omitted instead
	 * of reading as 0.
	 */
	private Integer priority;
	private WebResourcePackage module;
	/**
	 * The arrays are stored and returned as given, not copied, so a change made to a getter's
	 * result shows in this object.
	 */
	private WebResourcePackage[] staticContents;
	private WebResourcePackage[] dependencies;
	/**
	 * Uses the contribution type enum, so its JSON form is the lowercase name given by
	 * TYPE.toValue, and unknown names are rejected by TYPE.forValue.
	 */
	private ContributionCfg.TYPE type;
	private String subType;
	private String[] migrators;
	private ContributionMigratorsCfg[] contributions;

	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final Integer getPriority() {
		return priority;
	}
	public final void setPriority(Integer priority) {
		this.priority = priority;
	}
	public final WebResourcePackage getModule() {
		return module;
	}
	public final void setModule(WebResourcePackage module) {
		this.module = module;
	}
	public final WebResourcePackage[] getStaticContents() {
		return staticContents;
	}
	public final void setStaticContents(WebResourcePackage[] staticContents) {
		this.staticContents = staticContents;
	}
	public final WebResourcePackage[] getDependencies() {
		return dependencies;
	}
	public final void setDependencies(WebResourcePackage[] dependencies) {
		this.dependencies = dependencies;
	}
	public final ContributionCfg.TYPE getType() {
		return type;
	}
	public final void setType(ContributionCfg.TYPE type) {
		this.type = type;
	}
	public final String getSubType() {
		return subType;
	}
	public final void setSubType(String subType) {
		this.subType = subType;
	}
	public final String[] getMigrators() {
		return migrators;
	}
	public final void setMigrators(String[] migrators) {
		this.migrators = migrators;
	}
	public final ContributionMigratorsCfg[] getContributions() {
		return contributions;
	}
	public final void setContributions(ContributionMigratorsCfg[] contributions) {
		this.contributions = contributions;
	}

}
