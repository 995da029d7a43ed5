/*
 * Adds a name, a description and tags to BaseModel as three @SystemField strings, each read and
 * written through plain getters and setters. The JSON annotations leave null fields out of the
 * serialized output, so an unset name, description or tags does not appear there at all.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A model with a name, a description (stored as "description") and tags.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BaseNamedModel extends BaseModel
{
    @SystemField
    private String name;

    @SystemField(name = "description")
    private String desc;

    @SystemField
    private String tags;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public String getTags()
    {
        return tags;
    }

    public void setTags(String tags)
    {
        this.tags = tags;
    }
}
