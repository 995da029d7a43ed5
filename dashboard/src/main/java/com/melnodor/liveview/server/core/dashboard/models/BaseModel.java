/*
 * Abstract base of the stored models. id, author and the two dates are marked as system fields;
 * version, type and the free-form attributes map are not. Both the Jackson 1 and Jackson 2
 * annotations leave null fields out of JSON. Identity rests on the concrete class and the id
 * alone.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.SuggestedSize;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Root of every stored model. Two models are equal when their ids are.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BaseModel
{
    /**
     * The one field marked primary, so it is the key the stores look records up by.
     */
    @SystemField(primary = true)
    @SuggestedSize(36)
    private String id;

    @SystemField
    private String author;

    @SystemField
    private Long createdDate;

    @SystemField
    private Long modifiedDate;

    private String version;

    private ResourceType type;

    private Map<String, Object> attributes;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public Long getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate)
    {
        this.createdDate = createdDate;
    }

    public Long getModifiedDate()
    {
        return modifiedDate;
    }

    public void setModifiedDate(Long modifiedDate)
    {
        this.modifiedDate = modifiedDate;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public ResourceType getType()
    {
        return type;
    }

    public void setType(ResourceType type)
    {
        this.type = type;
    }

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes)
    {
        // Copies the map, so the caller's later edits do not reach the model. A null argument
        // clears it.
        this.attributes = (attributes == null) ? null : new HashMap<String, Object>(attributes);
    }

    public Object getAttribute(String name)
    {
        return (attributes == null) ? null : attributes.get(name);
    }

    public void addAttribute(String name, Object value)
    {
        // The map is created on the first add, so a model with no attributes keeps null.
        if (attributes == null) {
            attributes = new HashMap<String, Object>();
        }
        attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        if (attributes != null) {
            attributes.remove(name);
            // Emptying the map resets it to null, so NON_NULL serialization leaves attributes out
            // instead of writing an empty object.
            if (attributes.isEmpty()) {
                attributes = null;
            }
        }
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 0, which agrees with equals treating two null ids as equal.
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        // The exact class must match: a model of one subclass never equals one of another
        // subclass, even with the same id. Two instances of the same class with id "a" are equal
        // whatever their other fields hold.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseModel other = (BaseModel) obj;
        return (id == null) ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString()
    {
        // Shows only id, author and modifiedDate; version, type and attributes are left out.
        return getClass().getSimpleName() + " [id=" + id + ", author=" + author + ", modifiedDate=" + modifiedDate + "]";
    }
}
