/*
 * Contract for finding the stored models, grouped by resource type, that depend on the resource
 * with a given id.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.util.Collection;
import java.util.Map;

public interface DependentsProvider
{
    Map<ResourceType, Collection<? extends BaseModel>> getDependents(String id) throws StorageException ;
}
