/*
 * Shiro wildcard permission that carries a resource type, a Permissions value and an optional
 * resource id. It also encodes them as a colon-separated string for the WildcardPermission parent.
 */
package com.melnodor.liveview.server.core.dashboard.authz;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import org.apache.shiro.authz.permission.WildcardPermission;

public class LiveViewWebPermission extends WildcardPermission {

    private static final long serialVersionUID = 94247419409389526L;
    private ResourceType resourceType;
    private Permissions permission;
    /**
     * Null means the check covers the whole type. LiveViewWebAuthorizer then matches only records
     * with ANY_RESOURCE_ID.
     */
    private String resourceId;

    public LiveViewWebPermission(ResourceType resourceType, Permissions permission) {
        this(resourceType, permission, null);
    }

    public LiveViewWebPermission(ResourceType resourceType, Permissions permission, String resourceId) {
        super(generateString(resourceType, permission, resourceId));

        this.resourceType = resourceType;
        this.permission = permission;
        this.resourceId = resourceId;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public Permissions getPermission() {
        return permission;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * Builds type:permission:id from the lowercased toString of the type and the permission. A
     * null id becomes *, which WildcardPermission treats as matching any id.
     */
    private static String generateString(ResourceType resourceType, Permissions permission, String resourceId) {
        StringBuilder sb = new StringBuilder(resourceType.toString().toLowerCase());
        sb.append(":");
        sb.append(permission.toString().toLowerCase());
        sb.append(":");
        if (resourceId != null) {
            sb.append(resourceId);
        } else {
            sb.append("*");
        }

        return sb.toString();
    }
}
