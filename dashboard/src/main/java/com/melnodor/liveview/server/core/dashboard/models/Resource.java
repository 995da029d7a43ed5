/*
 * Serves as an immutable key for one stored element. Type and id are fixed at construction, and
 * equals and hashCode both use the pair, so two instances naming the same element match in hash
 * maps and sets.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import java.util.Objects;

/**
 * Names one stored element by its type and id.
 */
public class Resource
{
    private final ResourceType type;
    private final String id;

    public Resource(ResourceType type, String id)
    {
        this.type = type;
        this.id = id;
    }

    public ResourceType getType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, id);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Resource)) {
            return false;
        }
        Resource other = (Resource) obj;
        // Enum constants are singletons, so == compares types; Objects.equals lets two null ids
        // match.
        return type == other.type && Objects.equals(id, other.id);
    }

    @Override
    public String toString()
    {
        // Gives type:id, for example PAGE:42; a null part prints as "null".
        return type + ":" + id;
    }
}
