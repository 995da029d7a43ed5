// Stand-in for the host server's class com.melnodor.liveview.server.persistence.model.BaseModel.
package com.melnodor.liveview.server.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnodor.liveview.server.persistence.ResourceType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A stored resource: a numeric id (where the store numbers its rows), a GUID that identifies it,
 * its author, creation and modification times (epoch milliseconds) and its resource type.
 */
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String guid;
    private String author;
    private Long createdDate;
    private Long modifiedDate;
    private transient ResourceType type;

    protected BaseModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @JsonIgnore
    public ResourceType getType() {
        return type;
    }

    @JsonIgnore
    public void setType(ResourceType type) {
        this.type = type;
    }

    /**
     * Equal when of the same class with the same id and GUID (the stored fields, not subclass
     * overrides of the getters).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseModel other = (BaseModel) obj;
        return Objects.equals(id, other.id) && Objects.equals(guid, other.guid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, guid);
    }

    @Override
    public String toString() {
        return String.format("%s[guid=%s, author=%s, createdDate=%s, modifiedDate=%s]", getClass().getSimpleName(),
                guid, author, createdDate, modifiedDate);
    }
}
