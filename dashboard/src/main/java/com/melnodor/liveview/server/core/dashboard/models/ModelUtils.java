/*
 * Converts a linkage between its general and page-scoped forms by setting ten fields one at a time
 * from the source's getters. The two methods reverse each other, except that the page id is added
 * in one direction and lost in the other.
 */
package com.melnodor.liveview.server.core.dashboard.models;

public class ModelUtils {

	/**
	 * The page id is dropped because Linkage has no such field; setMapping copies the mapping
	 * shallowly.
	 */
	public static Linkage createLinkage(PageSpecificLinkage pageSpecificLinkage) {
		// A null argument throws NullPointerException at the first getter, before any setter runs.
		final Linkage linkage = new Linkage();
		linkage.setAttributes(pageSpecificLinkage.getAttributes());
		linkage.setAuthor(pageSpecificLinkage.getAuthor());
		linkage.setCreatedDate(pageSpecificLinkage.getCreatedDate());
		linkage.setDesc(pageSpecificLinkage.getDesc());
		linkage.setId(pageSpecificLinkage.getId());
		linkage.setMapping(pageSpecificLinkage.getMapping());
		linkage.setModifiedDate(pageSpecificLinkage.getModifiedDate());
		linkage.setName(pageSpecificLinkage.getName());
		linkage.setSourceCardId(pageSpecificLinkage.getSourceCardId());
		linkage.setTargetCardId(pageSpecificLinkage.getTargetCardId());
		return linkage;
	}

	/**
	 * Builds the page-scoped form of a linkage; pageId is the only value not taken from the
	 * linkage.
	 */
	public static PageSpecificLinkage createPageSpecificLinkage(String pageId, Linkage linkage) {
		final PageSpecificLinkage pageSpecificLinkage = new PageSpecificLinkage();
		// Any field later added to Linkage must be set here and in createLinkage, or the
		// conversion silently drops it.
		pageSpecificLinkage.setAttributes(linkage.getAttributes());
		pageSpecificLinkage.setAuthor(linkage.getAuthor());
		pageSpecificLinkage.setCreatedDate(linkage.getCreatedDate());
		pageSpecificLinkage.setDesc(linkage.getDesc());
		pageSpecificLinkage.setId(linkage.getId());
		pageSpecificLinkage.setMapping(linkage.getMapping());
		pageSpecificLinkage.setModifiedDate(linkage.getModifiedDate());
		pageSpecificLinkage.setName(linkage.getName());
		// The page id is not checked, so a null pageId is stored, and the NON_NULL rule leaves it
		// out of the JSON.
		pageSpecificLinkage.setPageId(pageId);
		pageSpecificLinkage.setSourceCardId(linkage.getSourceCardId());
		pageSpecificLinkage.setTargetCardId(linkage.getTargetCardId());
		return pageSpecificLinkage;
	}
}
