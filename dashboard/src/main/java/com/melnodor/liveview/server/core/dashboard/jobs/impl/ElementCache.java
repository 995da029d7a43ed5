/*
 * Keeps models in memory in two levels, first by ResourceType and then by id. Overloads take the
 * id, and optionally the type, from the model itself. Null types and ids are rejected with
 * IllegalArgumentException on add, remove and lookup. A lookup of an unknown type gives an empty
 * result or null rather than failing.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class ElementCache {
    /**
     * Inner maps are created on the first add for a type and never removed, even once emptied.
     */
    private Map<ResourceType, Map<String, BaseModel>> cache = new HashMap<>();

    void addElement(ResourceType type, String id, BaseModel element) {
        if (type == null) {
            throw new IllegalArgumentException("ResourceType cannot be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        if (element == null) {
            throw new IllegalArgumentException("element cannot be null");
        }
        if (!this.cache.containsKey(type)) {
            this.cache.put(type, new HashMap<>());
        }
        // A second add with the same type and id replaces the earlier element.
        this.cache.get(type).put(id, element);
    }

    void addElement(ResourceType type, BaseModel element) {
        // The model's own id is used, so a model with a null id is rejected by the check above.
        addElement(type, element.getId(), element);
    }

    void addElement(BaseModel element) {
        addElement(element.getType(), element.getId(), element);
    }

    void removeElement(ResourceType type, String id) {
        if (type == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        if (this.cache.containsKey(type)) {
            // Removing from a type never added, or an id not present, does nothing.
            this.cache.get(type).remove(id);
        }
    }

    void removeElement(ResourceType type, BaseModel element) {
        removeElement(type, element.getId());
    }

    void removeElement(BaseModel element) {
        removeElement(element.getType(), element.getId());
    }

    Map<String, BaseModel> getElementsById(ResourceType type) {
        if (type == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (this.cache.containsKey(type)) {
            // Returns the cache's own inner map, so changes made through it change the cache; an
            // unknown type gets an immutable empty map.
            return this.cache.get(type);
        }
        return Collections.emptyMap();
    }

    Collection<BaseModel> getElements(ResourceType type) {
        if (type == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (this.cache.containsKey(type)) {
            // Unlike getElementsById, this returns a fresh copy of the values, so the caller can
            // change it without affecting the cache.
            return new LinkedList<>(this.cache.get(type).values());
        }
        return Collections.emptyList();
    }

    BaseModel getElement(ResourceType type, String id) {
        if (type == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        if (this.cache.containsKey(type)) {
            return this.cache.get(type).get(id);
        }
        return null;
    }
}
