/*
 * Reads and writes a named property of an object, so property-based code such as the search
 * executor can work without knowing the object's concrete type.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm;

import com.melnodor.liveview.client.LiveViewException;

interface ObjectPropertyAccessor<T> {
    Object get(T ogObject, String name) throws LiveViewException;
    void set(T ogObject, String name, Object value) throws LiveViewException;
}
