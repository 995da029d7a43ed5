/*
 * Stores one grant as a persisted record holding the principal, the resource type and id, and the
 * rights value, each marked @SystemField. A grant over every resource of a type puts
 * ANY_RESOURCE_ID in resourceId instead of a real id. Content is disabled for this model, and null
 * fields are left out of its JSON.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;
import com.melnodor.liveview.server.core.dashboard.SuggestedSize;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The rights (a bit mask of authz.Permissions) a principal holds on one resource, or on every
 * resource of a type when resourceId is ANY_RESOURCE_ID.
 */
@Storage(name = "dbpermissions")
@Content(enabled = false)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Permission extends BaseModel
{
    /**
     * The wildcard lives in resourceId itself, so no separate flag is needed; it is a string
     * because resourceId is one.
     */
    public static final String ANY_RESOURCE_ID = "-1";

    @SystemField
    private String principal;

    @SystemField
    private ResourceType resourceType;

    /**
     * 36 characters, the length of a UUID in its usual text form, with room for the wildcard "-1"
     * too.
     */
    @SystemField
    @SuggestedSize(36)
    private String resourceId;

    /**
     * Integer rather than int, so an unset value stays null and is dropped from JSON; code that
     * unboxes it must check for null first.
     */
    @SystemField
    private Integer value;

    public String getPrincipal()
    {
        return principal;
    }

    public void setPrincipal(String principal)
    {
        this.principal = principal;
    }

    public ResourceType getResourceType()
    {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType)
    {
        this.resourceType = resourceType;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    public Integer getValue()
    {
        return value;
    }

    public void setValue(Integer value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // Adds the id from BaseModel to this class's four fields; string concatenation renders any
        // null part as "null".
        return "Permission [id=" + getId() + ", principal=" + principal + ", resourceType=" + resourceType
                + ", resourceId=" + resourceId + ", value=" + value + "]";
    }
}
