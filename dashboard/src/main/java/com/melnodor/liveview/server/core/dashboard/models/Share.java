package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The principals a resource is shared with, and the rights each is given.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Share {

	/**
	 * One principal and its rights (a bit mask of authz.Permissions); ordered by principal, then
	 * value, and equal by principal, so that a principal given twice shows as a duplicate.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class SharePermission implements Comparable<SharePermission> {

		private String principal;
		private Integer value;

		public String getPrincipal() {
			return principal;
		}

		public void setPrincipal(String principal) {
			this.principal = principal;
		}

		public Integer getValue() {
			return value;
		}

		public void setValue(Integer value) {
			this.value = value;
		}

		@Override
		public int compareTo(SharePermission other) {
			int result = String.valueOf(principal).compareTo(String.valueOf(other.principal));
			if (result == 0) {
				result = Integer.compare(value == null ? 0 : value, other.value == null ? 0 : other.value);
			}
			return result;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(principal);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof SharePermission))
				return false;
			SharePermission other = (SharePermission) obj;
			return Objects.equals(principal, other.principal);
		}
	}

	private String resourceId;
	private Set<SharePermission> permissions;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Set<SharePermission> getPermissions() {
		return permissions;
	}

	/**
	 * Keeps the given set, so later additions to it show in this share. JSON is read into a sorted
	 * set, which keeps the entries of one principal that differ in value.
	 */
	@JsonDeserialize(as = TreeSet.class)
	public void setPermissions(Set<SharePermission> permissions) {
		this.permissions = permissions;
	}
}
