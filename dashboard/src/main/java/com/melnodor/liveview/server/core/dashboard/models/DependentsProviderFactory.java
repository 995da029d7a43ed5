/*
 * Maps each persistable resource type to a provider that finds that resource's dependents. Pages
 * get a provider that searches the linkage store for entries whose pageId matches. Every other
 * persistable type gets one that reports no dependents. The map is filled once in the constructor,
 * and the providers use the shared store factory when they are called.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class DependentsProviderFactory
{
    private PersistentStoreFactory storeFactory;

    /**
     * Holds an entry only for types returned by valuesSupporting(PERSISTABLE); other types have
     * none.
     */
    private Map<ResourceType, DependentsProvider> dependentProviders;

    public DependentsProviderFactory(PersistentStoreFactory storeFactory)
    {
        this.storeFactory = storeFactory;
        dependentProviders = new HashMap<ResourceType, DependentsProvider>();
        for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
            // compareTo returns 0 only for the same enum constant, so this check matches PAGE
            // alone.
            if (type.compareTo(ResourceType.PAGE) == 0) {
                dependentProviders.put(type, new PageSpecificLinkagesProvider());
            } else {
                dependentProviders.put(type, new DefaultDependentsProvider());
            }
        }
    }

    public DependentsProvider getDependentProvider(ResourceType type)
    {
        // Returns null for a type that is not persistable, so callers must handle a missing
        // provider.
        return dependentProviders.get(type);
    }

    /**
     * Not static, because it reads the enclosing factory's storeFactory.
     */
    private class PageSpecificLinkagesProvider
            implements DependentsProvider

    {
        @Override
        public Map<ResourceType, Collection<? extends BaseModel>> getDependents(String id)
                throws StorageException
        {
            SearchQuery query = new SearchQuery();
            query.addCondition("pageId", SearchCondition.OPERATOR.EQUAL_TO, id);
            try {

                // try-with-resources closes the iterator even when a cast or the store throws.
                try (CloseableIterator<BaseModel> linkages = storeFactory.getPersistentStore(ResourceType.LINKAGE).load(query)) {
                    List<PageSpecificLinkage> dependentLinkages = new LinkedList<PageSpecificLinkage>();
                    while (linkages.hasNext()) {
                        // Each loaded linkage is cast to PageSpecificLinkage, so a row of another
                        // class causes a ClassCastException.
                        dependentLinkages.add((PageSpecificLinkage) linkages.next());
                    }

                    HashMap<ResourceType, Collection<? extends BaseModel>> dependents = new HashMap<ResourceType, Collection<? extends BaseModel>>();

                    // The LINKAGE key is present even when no linkages match; its list is then
                    // empty.
                    dependents.put(ResourceType.LINKAGE, dependentLinkages);
                    return dependents;
                }
            } catch (IOException e) {
                // The IOException is wrapped so callers only have to handle StorageException.
                throw new StorageException(e.getMessage(), e);
            }
        }
    }

    private class DefaultDependentsProvider
            implements DependentsProvider
    {
        @Override
        public Map<ResourceType, Collection<? extends BaseModel>> getDependents(String id)
                throws StorageException
        {
            // Returns an empty map that cannot be changed; callers must not add to it.
            return Collections.emptyMap();
        }
    }
}
