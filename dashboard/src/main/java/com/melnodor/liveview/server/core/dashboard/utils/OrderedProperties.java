/*
 * Mirrors every put into a LinkedHashMap, so entrySet follows key insertion order while the
 * inherited table still serves lookups.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Properties;

/**
 * Properties that keep, and store in, the order in which their keys were put.
 */
public class OrderedProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    private final Map<Object, Object> ordered = new LinkedHashMap<Object, Object>();

    @Override
    public synchronized Object put(Object key, Object value)
    {
        // Putting an existing key again replaces its value but keeps its first position.
        ordered.put(key, value);
        return super.put(key, value);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet()
    {
        // Copies into a new set on each call, so the result is a snapshot that later puts do not
        // change.
        return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(ordered.entrySet()));
    }
}
