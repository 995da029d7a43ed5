/*
 * Lists each kind of stored resource with its model class, its export name, a legacy flag and the
 * features it supports. A static block indexes the constants by feature once, at class load, so
 * valuesSupporting is a single map lookup. The static helpers find a type by constant name, by a
 * model's exact class, or by membership in an iterable.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum ResourceType {
	VERSION(StoredVersion.class, "version", FEATURE.PERSISTABLE),
	/**
	 * With no class and no features, ANY never appears in valuesSupporting and is never returned
	 * by deduce.
	 */
	ANY(null, "any"),
	PERMISSION(Permission.class, "permissions", FEATURE.PERSISTABLE),
	DASHBOARD(Dashboard.class, "dashboards", FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE, FEATURE.SEARCHABLE),
	PAGE(Page.class, "pages", FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE, FEATURE.SHAREABLE, FEATURE.SEARCHABLE),
	CARD(Card.class, "cards", FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE, FEATURE.SHAREABLE, FEATURE.SEARCHABLE),
	LINKAGE(PageSpecificLinkage.class, "linkages", FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE, FEATURE.SEARCHABLE),
	QUERY (Query.class, "queries", FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE),
	PERSONALIZATIONS(IndividualPersonalization.class, "personalizations", FEATURE.PERSISTABLE),
	LEGACY_PERSONALIZATIONS(Personalizations.class, "legacy_personalizations", true, FEATURE.PERSISTABLE),
	PREFERENCES(Preferences.class, "preferences", FEATURE.PERMISSIBLE, FEATURE.PERSISTABLE, FEATURE.PERSONALIZABLE);

	
	static public enum FEATURE {
		PERMISSIBLE,
		PERSISTABLE,
		PERSONALIZABLE,	// Resource is able to be overridden in a personalization
		SHAREABLE,
		SEARCHABLE
	}

	/**
	 * Must stay declared above the static block: field initializers and static blocks run in text
	 * order, so a later initializer would replace the filled map with an empty one.
	 */
	private static Map<FEATURE, ResourceType[]> featureWiseTypes = new HashMap<>();

	private Class<? extends BaseModel> clazz;
	private String exportName;
	private boolean legacy;
	private List<FEATURE> features;
	
	static {
		final Map<FEATURE, List<ResourceType>> featureWiseTypesAsList = new HashMap<>();
		
		for (ResourceType type : ResourceType.values()) {
			// getFeatures returns a fresh array, so this loop cannot disturb a constant's own
			// list.
			for (FEATURE feature : type.getFeatures()) {
				featureWiseTypesAsList.putIfAbsent(feature, new LinkedList<>());
				featureWiseTypesAsList.get(feature).add(type);
			}
		}
		
		for (Map.Entry<FEATURE, List<ResourceType>> entry : featureWiseTypesAsList.entrySet()) {
			// Each array keeps declaration order; for example SHAREABLE maps to PAGE then CARD.
			featureWiseTypes.put(entry.getKey(), entry.getValue().toArray(new ResourceType[entry.getValue().size()]));
		}
	}

	ResourceType(Class<? extends BaseModel> clazz, String exportName, FEATURE ... features) {
		this(clazz, exportName, false, features);
	}

	ResourceType(Class<? extends BaseModel> clazz, String exportName, boolean legacy, FEATURE ... features) {
		this.clazz = clazz;
		this.exportName = exportName;
		this.legacy = legacy;
		this.features = Arrays.asList(features);
	}

	public Class<? extends BaseModel> getClazz() {
		return clazz;
	}

	public String getExportName() {
		return exportName;
	}

	public boolean isLegacy() {
		return legacy;
	}
	
	public boolean supports(FEATURE feature) {
		return features.contains(feature);
	}
	
	public FEATURE[] getFeatures() {
		// A new array on each call, so callers may change it freely.
		return features.toArray(new FEATURE[features.size()]);
	}
	
	public String toTitleCaseString() {
		char[] chars = toString().toLowerCase().toCharArray();
		// For example LEGACY_PERSONALIZATIONS becomes "Legacy_personalizations"; only the first
		// character is raised, and an empty name would throw.
		chars[0] = Character.toTitleCase(chars[0]);
		return new String(chars);
	}
	
	public static ResourceType[] valuesSupporting(FEATURE feature) {
		// Every feature is held by at least one constant, so no feature gives null; the cached
		// array itself is returned, not a copy.
		return featureWiseTypes.get(feature);
	}
	
	public static boolean contains(Iterable<ResourceType> resourceTypes, ResourceType rType) {
		for (ResourceType resourceType : resourceTypes) {
			// For enum constants compareTo returns zero only for the same constant, so this is an
			// identity check.
			if (resourceType.compareTo(rType) == 0) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Parse a string to a ResourceType by matching it against the constant names.
	 * @param resourceType
	 * @param ignoreCase whether the match ignores case
	 * @return The ResourceType represented. Null if refers to nothing.
	 */
	public static ResourceType parse(String resourceType, boolean ignoreCase) {
		for (ResourceType type : ResourceType.values()) { 
			final String typeName = type.toString();
			// Matches the constant name, not the export name: "page" with ignoreCase gives PAGE,
			// but "pages" gives null.
			if(ignoreCase ? typeName.equalsIgnoreCase(resourceType) : typeName.equals(resourceType)) {
				return type;
			}
		}
		
		return null;
	}
	
	public static ResourceType deduce(BaseModel resource) {
		if(resource != null) {
			for(ResourceType type : ResourceType.values()) { 
				// The class must match exactly, so an instance of a subclass of Card is not
				// deduced as CARD.
				if(resource.getClass().equals(type.getClazz())) {
					return type;
				}
			}
		}
		
		return null;
	}
}
