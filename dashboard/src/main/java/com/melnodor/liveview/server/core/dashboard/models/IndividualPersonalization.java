/*
 * Stored model, under "dbindividual_personalizations" with content disabled, that links a
 * principal to one resource, named by its ResourceType and id, and to an overriding id. It holds
 * plain get/set pairs with no checks, so any field may be null, and the NON_NULL settings leave
 * null fields out of JSON. Every field is marked as a system field, and both id fields carry a
 * suggested size of 36, the same as ogElemId in BaseMetaData.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;
import com.melnodor.liveview.server.core.dashboard.SuggestedSize;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Storage(name = "dbindividual_personalizations")
@Content(enabled = false)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IndividualPersonalization
        extends BaseModel
{
    @SystemField
    private String principal;

    /**
     * Stored as the enum itself, which tells resourceId which kind of resource it refers to.
     */
    @SystemField
    private ResourceType resourceType;

    @SystemField
    @SuggestedSize(36)
    private String resourceId;

    @SystemField
    @SuggestedSize(36)
    private String overridingId;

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

    public String getOverridingId()
    {
        return overridingId;
    }

    public void setOverridingId(String overridingId)
    {
        this.overridingId = overridingId;
    }

}
