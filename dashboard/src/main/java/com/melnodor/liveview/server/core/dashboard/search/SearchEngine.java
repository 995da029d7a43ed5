package com.melnodor.liveview.server.core.dashboard.search;

import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.util.Iterator;

/**
 * Full text index over the searchable resources.
 */
public interface SearchEngine
{
    void index(ResourceType type, BaseMetaData data) throws SearchException;

    void reindex(ResourceType type, BaseMetaData data) throws SearchException;

    void deindex(ResourceType type, BaseMetaData data) throws SearchException;

    /**
     * Replaces the whole index of the type with the given elements.
     */
    <T extends BaseMetaData> void indexAll(ResourceType type, Iterator<T> elements) throws SearchException;

    /**
     * @param type  the type to search, null for every searchable type
     * @param query the query text
     * @param filter an optional condition on a stored field, such as the author
     */
    CloseableIterator<Resource> search(ResourceType type, String query, SearchCondition filter)
            throws SearchQueryParseException, SearchException;
}
