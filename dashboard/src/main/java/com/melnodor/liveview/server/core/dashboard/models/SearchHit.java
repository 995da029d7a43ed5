/*
 * Holds one search result: the matched resource, its resource type and, optionally, its share
 * information. equals and hashCode both cover all three fields, so hits with equal parts match in
 * sets and maps, and null fields are left out of the JSON.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SearchHit {

	private ResourceType rType;
	private BaseModel resource;
	private Share shareInfo;
	
	/**
	 * Leaves every field null; Jackson needs a no-argument constructor to deserialise when there
	 * are no creator annotations.
	 */
	public SearchHit() {
		super();
	}
	
	public SearchHit(ResourceType rType, BaseModel resource) {
		super();
		this.rType = rType;
		this.resource = resource;
	}
	
	public SearchHit(ResourceType rType, BaseModel resource, Share shareInfo) {
		this(rType, resource);
		this.shareInfo = shareInfo;
	}
	
	public BaseModel getResource() {
		return resource;
	}
	public void setResource(BaseModel resource) {
		this.resource = resource;
	}
	/**
	 * The accessors are named resourceType, not rType, so Jackson reads and writes the type under
	 * that property name.
	 */
	public void setResourceType(ResourceType rType) {
		this.rType = rType;
	}
	public ResourceType getResourceType() {
		return rType;
	}
	public Share getShareInfo() {
		return shareInfo;
	}
	public void setShareInfo(Share shareInfo) {
		this.shareInfo = shareInfo;
	}

	/**
	 * Combines the same three fields that equals compares; with all three null the result is 31 ×
	 * 31 × 31 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// If any of the three fields changes after a hit is put in a hash set, this hash changes
		// and the set no longer finds the hit.
		result = prime * result + ((rType == null) ? 0 : rType.hashCode());
		result = prime * result + ((resource == null) ? 0 : resource.hashCode());
		result = prime * result + ((shareInfo == null) ? 0 : shareInfo.hashCode());
		return result;
	}

	/**
	 * rType is compared by identity, which is exact for enum constants; resource and shareInfo use
	 * their own equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain SearchHit.
		if (getClass() != obj.getClass())
			return false;
		SearchHit other = (SearchHit) obj;
		if (rType != other.rType)
			return false;
		if (resource == null) {
			if (other.resource != null)
				return false;
		} else if (!resource.equals(other.resource))
			return false;
		if (shareInfo == null) {
			if (other.shareInfo != null)
				return false;
		} else if (!shareInfo.equals(other.shareInfo))
			return false;
		return true;
	}
	
	
}
