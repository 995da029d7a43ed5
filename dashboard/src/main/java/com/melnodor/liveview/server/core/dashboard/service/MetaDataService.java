/*
 * Declares the contract for managing dashboard metadata elements grouped by ResourceType, with
 * every element operation taking a Shiro Subject as the caller whose rights apply. Elements can be
 * created, imported, loaded whole or as shells, saved, deleted with or without dependent elements,
 * reset, and searched from a query string. Multi-element reads return CloseableIterator results.
 * Lifecycle methods start and stop are declared alongside the element operations.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchException;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.search.SearchQueryParseException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * The generic methods let the caller pick T at the call site, so nothing at compile time ties T to
 * the ResourceType argument; a mismatch can only surface when the caller uses the returned object.
 */
public interface MetaDataService
{
    // Meta Data Service
    void start() throws MetaDataException;

    // Import
    void importMetaData(Subject subject, ResourceType resourceType, BaseModel mdToImport) throws MetaDataException, UnauthorizedException;

    // Creation
    <T extends BaseModel> T create(Subject subject, ResourceType resourceType, T element) throws MetaDataException, UnauthorizedException;

    // Loading
    <T extends BaseModel> CloseableIterator<T> loadAll(Subject subject, ResourceType resourceType) throws MetaDataException;
    
    <T extends BaseModel> T loadById(Subject subject, ResourceType resourceType, String elementId) throws MetaDataException, UnauthorizedException;
    
    <T extends BaseModel> T loadShellById(Subject subject, ResourceType resourceType, String elementId) throws MetaDataException, UnauthorizedException;
    
    <T extends BaseModel> CloseableIterator<T> load(Subject subject, ResourceType resourceType, SearchQuery query) throws MetaDataException;
    
    <T extends BaseModel> CloseableIterator<T> loadShells(Subject subject, ResourceType resourceType, SearchQuery query) throws MetaDataException;

    // Save
    <T extends BaseModel> T save(Subject subject, ResourceType resourceType, T newElement) throws MetaDataException, ElementNotFoundException, UnauthorizedException, StaleElementException;

    // Delete
    void delete(Subject subject, ResourceType resourceType, String elementId) throws MetaDataException, ElementNotFoundException;
    
    /**
     * Overload that deletes the main element by id together with dependent elements, given as
     * arrays of models keyed by their own ResourceType. Neither delete overload lists
     * UnauthorizedException, but as a Shiro runtime exception it can still be thrown, so the
     * throws clauses elsewhere are documentation only.
     */
    void delete(Subject subject, ResourceType resourceType, String mainElementId, Map<ResourceType, BaseModel[]> dependencyMDs) throws MetaDataException, ElementNotFoundException;

    // Reset
    <T extends BaseModel> T reset(Subject subject, ResourceType resourceType, String elementId) throws MetaDataException, ElementNotFoundException, UnauthorizedException;

    <T extends BaseModel> T loadOriginalById(Subject subject, ResourceType resourceType, String elementId) throws MetaDataException, ElementNotFoundException, UnauthorizedException;

    // Ownership
    <T extends BaseModel> boolean isOwnedBy(Subject subject, ResourceType resourceType, T element);
    
    <T extends BaseModel> CloseableIterator<T> search(Subject subject, ResourceType resourceType, String query, SearchCondition searchCondition) throws SearchQueryParseException, SearchException;
    
    /**
     * Like start, reports failure as MetaDataException.
     */
    void stop() throws MetaDataException;
}
