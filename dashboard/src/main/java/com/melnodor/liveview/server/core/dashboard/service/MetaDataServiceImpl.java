/*
 * Provides permission-checked create, import, load, save, delete and search over metadata models
 * kept in per-type persistent stores. It also adds runtime attributes to returned models that
 * describe the caller's permission bits and who shared the model. Public methods validate their
 * arguments and check a Shiro permission for authenticated subjects. They then call a protected
 * WithNoAuthCheck variant or the store that the store factory returns for the type. The setters
 * must run before start, which builds the dependents provider and, when a search engine is set,
 * registers a per-type listener that keeps the index in step with store changes until stop
 * unregisters it.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.authz.AllowedPermissions;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.DependentsProviderFactory;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType.FEATURE;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchEngine;
import com.melnodor.liveview.server.core.dashboard.search.SearchException;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.search.SearchQueryParseException;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreChangeListener;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields below are assigned by the setters and by start, and the request methods only read
 * them.
 */
public class MetaDataServiceImpl implements MetaDataService {

    static private final Logger LOGGER = LoggerFactory.getLogger(MetaDataServiceImpl.class);

    /**
     * Source of every per-type store. It must be set before start, which passes it to the
     * dependents provider factory and registers listeners on it.
     */
    protected PersistentStoreFactory storeFactory;
    /**
     * Optional. When null, start registers no listeners and search returns an empty iterator.
     */
    protected SearchEngine searchEngine;

    /**
     * Created in start and holding only the coordinators whose listener registration returned
     * true, so stop unregisters exactly those.
     */
    private Map<ResourceType, SearchEngineCoordinator> searchEngineCoordinators;
    /**
     * Built in start from the store factory; deleteWithNoAuthCheck uses it to find the models that
     * must be deleted before a given one.
     */
    protected DependentsProviderFactory dependentsProviderFactory;

    public final void setPersistentStoreFactory(PersistentStoreFactory storeFactory) {
        this.storeFactory = storeFactory;
    }

    public final void setSearchEngine(SearchEngine searchEngine) {
        this.searchEngine = searchEngine;
    }

    @Override
    public void start() throws MetaDataException {
        // The map is replaced on each start, so coordinators recorded by an earlier start are no
        // longer reachable from stop.
        searchEngineCoordinators = new HashMap<ResourceType, SearchEngineCoordinator>();
        dependentsProviderFactory = new DependentsProviderFactory(storeFactory);
        if (searchEngine != null) {
            // Each searchable type gets its own coordinator, which remembers the type it reindexes
            // for.
            for (ResourceType searchableType : ResourceType.valuesSupporting(FEATURE.SEARCHABLE)) {
                SearchEngineCoordinator searchEngineCoordinator = new SearchEngineCoordinator(searchableType);
                try {
                    boolean addedListener = storeFactory.addPersistentStoreChangeListener(
                            searchableType, searchEngineCoordinator);
                    // A coordinator whose listener was not added stays out of the map, but
                    // indexAll below still runs for it, so the index starts complete for every
                    // searchable type.
                    if (addedListener) {
                        searchEngineCoordinators.put(searchableType, searchEngineCoordinator);
                    }

                    searchEngineCoordinator.indexAll();
                }
                catch (StorageException e) {
                    // A registration failure aborts start for the remaining types, while types
                    // handled earlier stay registered and indexed.
                    throw new MetaDataException("could not add listener for " 
                            + searchableType.toString().toLowerCase() + " changes for search engine usage", e);
                }
            }
        }
    }

    /**
     * Unlike create, import fills in no author or dates and writes no owner Permission record; it
     * shares only the CREATE check and the stripping of runtime attributes.
     */
    @Override
    public void importMetaData(Subject subject, ResourceType type, BaseModel data) throws MetaDataException, UnauthorizedException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        // Only authenticated subjects are checked: an unauthenticated subject passes each inline
        // permission check in this class.
        if (subject.isAuthenticated() && !subject.isPermitted(new LiveViewWebPermission(type, Permissions.CREATE))) {
            throw new UnauthorizedException();
        }

        // Strips the permissions runtime attribute so that a value computed for one caller is not
        // persisted as model data.
        removeRuntimeAttrs(subject, type, data);

        try {
            storeFactory.getPersistentStore(type).importModel(data);
        }
        catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * CREATE is checked against the type alone because no id exists yet; the rest of the work is
     * shared with subclasses through createWithNoAuthCheck.
     */
    @Override
    public <T extends BaseModel> T create(Subject subject, ResourceType type, T data) throws MetaDataException, UnauthorizedException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        if (subject.isAuthenticated() && !subject.isPermitted(new LiveViewWebPermission(type, Permissions.CREATE))) {
            throw new UnauthorizedException();
        }
        return createWithNoAuthCheck(subject, type, data);
    }

    /**
     * Fills defaults, stores the model, grants the creator ANY on the new id when needed, and
     * returns the stored element decorated for this caller.
     */
    protected <T extends BaseModel> T createWithNoAuthCheck(Subject subject, ResourceType type, T data) throws MetaDataException {
        try {
            Identity identity = getIdentity(subject);

            LOGGER.debug("Creating {} for {} WITH NO AUTH CHECK", data.toString(), identity.getId());

            // A caller-supplied author is kept; otherwise the subject's identity id becomes the
            // author, which is the value isOwnedBy later compares.
            if (data.getAuthor() == null) {
                data.setAuthor(identity.getId());
            }

            // Dates are filled only when createdDate is null, and then modifiedDate gets the same
            // millisecond value; a model arriving with a createdDate keeps its modifiedDate as
            // sent.
            if (data.getCreatedDate() == null) {
                data.setCreatedDate(System.currentTimeMillis());
                data.setModifiedDate(data.getCreatedDate());
            }

            removeRuntimeAttrs(subject, type, data);

            // The unchecked cast relies on the store returning the same model class that was
            // passed in.
            T element = (T) storeFactory.getPersistentStore(type).create(data);

            // This check needs the id assigned by the store, so it must follow create; an
            // authenticated creator who already holds ANY on that id gets no extra record.
            if (subject.isAuthenticated() && !subject.isPermitted(new LiveViewWebPermission(type, Permissions.ANY, element.getId()))) {
                Permission permission = createPermission(identity.getId(), type, element.getId(), Permissions.ANY);
                storeFactory.getPersistentStore(ResourceType.PERMISSION).create(permission);
            }
            return addRuntimeAttrs(subject, type, element);
        }
        catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Builds an owner record whose principal and author are the same identity, so addRuntimeAttrs
     * later treats it as not shared.
     */
    private Permission createPermission(String principal, ResourceType resourceType, String resourceId, Permissions permission) {
        Permission permissionMdl = new Permission();
        permissionMdl.setAuthor(principal);
        permissionMdl.setPrincipal(principal);
        permissionMdl.setResourceId(resourceId);
        permissionMdl.setResourceType(resourceType);
        // The stored value is the permission's bits applied to 0, so only that permission's bits
        // are set.
        permissionMdl.setValue(permission.allow(0));
        permissionMdl.setCreatedDate(System.currentTimeMillis());
        permissionMdl.setModifiedDate(permissionMdl.getCreatedDate());
        return permissionMdl;
    }

    /**
     * Passes a null query to the store and filters lazily: as the wrapper is iterated, each
     * element is checked for READ by PermissionCheckVisitor and, if returned, decorated with
     * runtime attributes.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BaseModel> CloseableIterator<T> loadAll(Subject subject, final ResourceType type) throws MetaDataException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        try {
            CloseableIterator<T> elements = storeFactory.getPersistentStore(type).load(null);

            return new VisitableCloseableIterator<T>(elements, new PermissionCheckVisitor<T>(subject, Permissions.READ) {
                @Override
                public T visit(T element) throws IOException {
                    try {
                        T visited = super.visit(element);
                        // A null from the base visitor is passed on undecorated; addRuntimeAttrs
                        // runs only on elements the visitor returned.
                        if (visited != null) {
                            addRuntimeAttrs(subject, type, visited);
                        }
                        return visited;
                    } catch (StorageException e) {
                        // visit may only throw IOException, so storage failures while reading
                        // permission records are wrapped and surface from the iterator's own
                        // methods.
                        throw new IOException(e);
                    }
                }
            });
        }
        catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * The READ check runs after the load and only when an element was found, so a missing id
     * yields null rather than UnauthorizedException. addRuntimeAttrs returns that null unchanged
     * because null fails its instanceof test.
     */
    @Override
    public <T extends BaseModel> T loadById(Subject subject, ResourceType type, String id) throws MetaDataException, UnauthorizedException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        try {
            BaseModel element = storeFactory.getPersistentStore(type).loadById(id);

            if (element != null && subject.isAuthenticated() && !subject.isPermitted(new LiveViewWebPermission(type, Permissions.READ, id))) {
                throw new UnauthorizedException();
            }

            return (T) addRuntimeAttrs(subject, type, element);
        }
        catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Uses the same check order as loadById, but the shell is returned as the store produced it,
     * with no runtime attributes.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BaseModel> T loadShellById(Subject subject, ResourceType type, String id) throws MetaDataException, UnauthorizedException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        try {
            T shell = (T) storeFactory.getPersistentStore(type).loadShellById(id);

            if (shell != null && subject.isAuthenticated() && !subject.isPermitted(new LiveViewWebPermission(type, Permissions.READ, id))) {
                throw new UnauthorizedException();
            }
            return shell;
        }
        catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Identical to loadAll except that the caller's query is forwarded to the store instead of
     * null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BaseModel> CloseableIterator<T> load(
            Subject subject,
            final ResourceType type,
            SearchQuery query)
            throws MetaDataException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        try {
            CloseableIterator<T> elements = storeFactory.getPersistentStore(type).load(query);

            return new VisitableCloseableIterator<T>(elements, new PermissionCheckVisitor<T>(subject, Permissions.READ) {
                @Override
                public T visit(T element) throws IOException {
                    try {
                        T visited = super.visit(element);
                        if (visited != null) {
                            addRuntimeAttrs(subject, type, visited);
                        }
                        return visited;
                    } catch (StorageException e) {
                        throw new IOException(e);
                    }
                }
            });
        }
        catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Shells are filtered for READ but not decorated, matching loadShellById.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BaseModel> CloseableIterator<T> loadShells(
            Subject subject,
            ResourceType type,
            SearchQuery query)
            throws MetaDataException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        try {
            CloseableIterator<T> elements = storeFactory.getPersistentStore(type).loadShells(query);
            return new VisitableCloseableIterator<>(
                    elements, new PermissionCheckVisitor<T>(subject, Permissions.READ));
        }
        catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    @Override
    public <T extends BaseModel> T save(Subject subject, ResourceType type, T data)
            throws MetaDataException, ElementNotFoundException,
            UnauthorizedException, StaleElementException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        // UPDATE is checked against data.getId(), so the check applies to whichever element the
        // model's id names.
        boolean userCanUpdate = !subject.isAuthenticated() || subject.isPermitted(new LiveViewWebPermission(type, Permissions.UPDATE, data.getId()));
        if (!userCanUpdate) {
            throw new UnauthorizedException();
        }
        return saveWithNoAuthCheck(subject, type, data);
    }

    /**
     * Removes the permissions attribute before storing and recomputes it on the saved result, so
     * the returned model reflects current Permission records rather than what the caller sent.
     */
    protected <T extends BaseModel> T saveWithNoAuthCheck(Subject subject, ResourceType type, T data)
            throws ElementNotFoundException, StaleElementException, MetaDataException {
        try {
            removeRuntimeAttrs(subject, type, data);

            LOGGER.debug("Saving {} for {} WITH NO AUTH CHECK", data.toString(), IdentityFactory.getIdentity(subject).getId());

            return (T) addRuntimeAttrs(subject, type, storeFactory.getPersistentStore(type).save(data, true));
        }
        catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * DELETE is checked on the requested id. Passing true sends each dependent back through this
     * same method, so each dependent is checked too, and an UnauthorizedException there stops the
     * cascade, leaving earlier deletions in place.
     */
    @Override
    public void delete(Subject subject, ResourceType type, String id) throws MetaDataException, ElementNotFoundException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        boolean userCanDelete = !subject.isAuthenticated() || subject.isPermitted(new LiveViewWebPermission(type, Permissions.DELETE, id));
        if (!userCanDelete) {
            throw new UnauthorizedException();
        }
        deleteWithNoAuthCheck(subject, type, id, true);
    }

    /**
     * Deletes depth-first: first every dependent the provider reports for this type and id, then
     * the caller's own Permission records on the resource, then the resource itself. With the flag
     * false, the whole tree is removed without checks, and the flag is passed down unchanged.
     */
    protected void deleteWithNoAuthCheck(Subject subject, ResourceType type, String id, boolean deleteDependentsWithAuthCheck)
            throws ElementNotFoundException, MetaDataException {
        try {
            Map<ResourceType, Collection<? extends BaseModel>> dependents =
                    dependentsProviderFactory.getDependentProvider(type).getDependents(id);
            for (Map.Entry<ResourceType, Collection<? extends BaseModel>> dependentEntry : dependents.entrySet()) {
                for (BaseModel dependent : dependentEntry.getValue()) {
                    LOGGER.debug("Deleting {}[id={}] as dependent of {}[id={}]",
                            dependentEntry.getKey(), dependent.getId(),
                            type, id);
                    // The dependent's type comes from the map key, so a dependent of another type
                    // is checked and deleted through that type's store.
                    if (deleteDependentsWithAuthCheck) {
                        delete(subject, dependentEntry.getKey(), dependent.getId());
                    }
                    else {
                        deleteWithNoAuthCheck(subject, dependentEntry.getKey(), dependent.getId(), deleteDependentsWithAuthCheck);
                    }
                }
            }
            // Only records whose principal is the current identity match, so records granting this
            // resource to other principals are not removed here.
            SearchQuery query = new SearchQuery();
            query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, getIdentity(subject).getId());
            query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, type);
            query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, id);
            // try-with-resources closes the permission iterator even if one of the deletes fails
            // partway through.
            try (CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(ResourceType.PERMISSION).load(query)) {
                while(permissions.hasNext()) {
                    storeFactory.getPersistentStore(ResourceType.PERMISSION).delete(permissions.next().getId());
                }
            }
            LOGGER.debug("Deleting {}[id={}] for {} WITH NO AUTH CHECK", type, id, IdentityFactory.getIdentity(subject).getId());
            // The resource is deleted last, so an exception while removing dependents or
            // permission records leaves it in place.
            storeFactory.getPersistentStore(type).delete(id);
        }
        catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Deletes every listed extra model first through the checked delete, skipping ones that are
     * already gone, then deletes the main element. Any other exception stops the sequence and
     * keeps the earlier deletions.
     */
    @Override
    public void delete(Subject subject, ResourceType type, String id, Map<ResourceType, BaseModel[]> others)
            throws MetaDataException, ElementNotFoundException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        // A null map means there are no extra models, and an empty map behaves the same way.
        if (others != null) {
            for (Map.Entry<ResourceType, BaseModel[]> entry : others.entrySet()) {
                for (BaseModel other : entry.getValue()) {
                    LOGGER.debug("Deleting {}[id={}]...", entry.getKey(), other.getId());
                    try {
                        delete(subject, entry.getKey(), other.getId());
                    }
                    catch (ElementNotFoundException e) {
                        LOGGER.debug("could not find {}[id={}], skipping deleting it", entry.getKey(), other.getId());
                    }
                }
            }
        }
        delete(subject, type, id);
    }

    /**
     * Nothing is reset here: it reloads the stored element through loadById, with the same READ
     * check and decoration.
     */
    @Override
    public <T extends BaseModel> T reset(Subject subject, ResourceType type, String id)
            throws MetaDataException, ElementNotFoundException, UnauthorizedException {
        return loadById(subject, type, id);
    }

    /**
     * Like reset, it returns the currently stored element through loadById.
     */
    @Override
    public <T extends BaseModel> T loadOriginalById(Subject subject, ResourceType type, String id)
            throws MetaDataException, ElementNotFoundException, UnauthorizedException {
        return loadById(subject, type, id);
    }

    /**
     * Ownership means that the model's author equals the subject's identity id, which is the value
     * createWithNoAuthCheck writes when no author is given.
     */
    @Override
    public <T extends BaseModel> boolean isOwnedBy(Subject subject, ResourceType type, T data) {
        Identity identity = getIdentity(subject);
        return data.getAuthor().equals(identity.getId());
    }

    /**
     * Without a search engine the result is an empty iterator. Otherwise the engine's hits are
     * resolved lazily, and each Resource is loaded through loadSearchHit, which by default goes
     * through loadById and so applies the READ check and runtime attributes.
     */
    @Override
    public <T extends BaseModel> CloseableIterator<T> search(final Subject subject,
                                                             ResourceType type,
                                                             String query,
                                                             SearchCondition filter)
            throws SearchQueryParseException, SearchException {
        if (searchEngine == null) {
            return new CloseableIterator<T>() {
                @Override
                public void close() throws IOException {}

                @Override
                public boolean hasNext() throws IOException {
                    return false;
                }
                @Override
                public T next() throws IOException {
                    throw new NoSuchElementException();
                }
            };
        }
        final CloseableIterator<Resource> results = searchEngine.search(type, query, filter);
        return new CloseableIterator<T>() {

            // Holds the one element that hasNext has loaded ahead of time; null means nothing is
            // buffered.
            private T next;

            @Override
            public boolean hasNext() throws IOException {
                try {
                    // Keeps pulling hits until one loads as a non-null model, skipping hits the
                    // caller may not read, hits that fail to load, and ids the store no longer
                    // has. For example, with hits A, B, C where B is unauthorized, the caller sees
                    // A and then C.
                    while (next == null && results.hasNext()) {
                        Resource resource = null;
                        try {
                            resource = results.next();
                            next = loadSearchHit(subject, resource.getType(), resource);

                            LOGGER.debug("{} is authorized to read {} as {}", getIdentity(subject), resource, next);
                        }
                        catch (UnauthorizedException e) {
                            LOGGER.debug("{} is not authorized to read {}", getIdentity(subject), resource);
                            next = null;
                        }
                        catch (MetaDataException e) {
                            next = null;
                            String msg = String.format("could retrieve %s from storage", String.valueOf(resource));
                            LOGGER.warn(msg, e);
                        }
                    }
                } catch (IOException e) {
                    // A failure while reading the engine's results is logged and ends iteration,
                    // because the buffer is cleared and false is returned.
                    next = null;
                    String msg = String.format("could retrieve resource details from the search engine");
                    LOGGER.warn(msg, e);
                }
                return next != null;
            }

            // Returns and clears the buffered element without loading anything, so each call must
            // follow a hasNext that returned true; otherwise it returns null instead of throwing.
            @Override
            public T next() throws IOException {
                T curr = next;
                next = null;
                return curr;
            }

            // Closing releases the engine's result iterator.
            @Override
            public void close() throws IOException {
                results.close();
            }
        };
    }

    /**
     * Unregisters the listeners recorded in start, logging a failure for one type and still
     * processing the others. It reads the map that start builds, so start must have run first.
     */
    @Override
    public void stop() {
        for (Map.Entry<ResourceType, SearchEngineCoordinator> entry : searchEngineCoordinators.entrySet()) {
            try {
                storeFactory.removePersistentStoreChangeListener(
                        entry.getKey(), entry.getValue());
            } catch (StorageException e) {
                LOGGER.warn("could not remove store change listener for {}", entry.getKey(), e);
            }
        }
    }

    /**
     * Protected hook for mapping a subject to an Identity. The debug logs in saveWithNoAuthCheck
     * and deleteWithNoAuthCheck call IdentityFactory directly instead.
     */
    protected Identity getIdentity(Subject subject) {
        return IdentityFactory.getIdentity(subject);
    }

    /**
     * Modifies permissible BaseMetaData models in place by adding the caller's permission bits
     * and, for shared models, the sharing author and date. Other models, and null, are returned
     * unchanged.
     */
    private <T extends BaseModel> T addRuntimeAttrs(Subject subject, ResourceType type, T element) throws StorageException, IOException {
        if (type.supports(FEATURE.PERMISSIBLE) && element instanceof BaseMetaData) {
            SearchQuery query = new SearchQuery();
            // The query conditions name the caller's principal, the resource type with
            // ResourceType.ANY also listed, and this element's id.
            if (subject.isAuthenticated()) {
                Identity identity = getIdentity(subject);
                query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
                query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, type);
                query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.ANY);
                query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, element.getId());
                try (CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(ResourceType.PERMISSION).load(query)) {
                    int value = 0;
                    // With no stored records the value comes from Shiro: each permission allowed
                    // for the type that the subject holds on this id is OR-ed in through allow. A
                    // model authored by someone else is then marked as shared by its author on its
                    // creation date.
                    if (!permissions.hasNext()) {
                        for (Permissions permission : AllowedPermissions.get(type)) {
                            if (subject.isPermitted(new LiveViewWebPermission(type, permission, element.getId()))) {
                                value = permission.allow(value);
                            }
                        }
                        if (!element.getAuthor().equals(identity.getId())) {
                            LVWebRuntimeAttributeHelper.add(element, LVWebRuntimeAttributeHelper.ATTR_SHARED_BY, element.getAuthor());
                            if (element.getCreatedDate() != null) {
                                LVWebRuntimeAttributeHelper.add(element, LVWebRuntimeAttributeHelper.ATTR_SHARED_ON, element.getCreatedDate().toString());
                            }
                        }
                    }
                    else {
                        // With stored records the values are OR-ed, so records holding 0b0011 and
                        // 0b0100 give 0b0111. Each record written by another principal marks the
                        // model as shared by that record's author, while the caller's own records,
                        // such as the owner record from createPermission, add no sharing
                        // attributes.
                        while (permissions.hasNext()) {
                            Permission permission = permissions.next();
                            value |= permission.getValue();

                            if (!permission.getAuthor().equals(identity.getId())) {
                                LVWebRuntimeAttributeHelper.add(element, LVWebRuntimeAttributeHelper.ATTR_SHARED_BY, permission.getAuthor());
                                if (permission.getCreatedDate() != null) {
                                    LVWebRuntimeAttributeHelper.add(element, LVWebRuntimeAttributeHelper.ATTR_SHARED_ON, permission.getCreatedDate().toString());
                                }
                            }
                        }
                    }
                    // The combined value is stored as a decimal string, so a subject holding
                    // nothing gets 0.
                    LVWebRuntimeAttributeHelper.add(element, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS, Integer.toString(value));
                }
            }
            else {
                // Unauthenticated subjects get the full ANY value without any Permission record
                // being read.
                LVWebRuntimeAttributeHelper.add(element, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS, Integer.toString(Permissions.ANY.allow(0)));
            }
        }
        return element;
    }

    /**
     * Uses the same type and instance test as addRuntimeAttrs but removes only the permissions
     * attribute, so any shared-by and shared-on attributes stay on the model.
     */
    private <T extends BaseModel> void removeRuntimeAttrs(Subject subject, ResourceType type, T element) {
        if (element instanceof BaseMetaData && type.supports(FEATURE.PERMISSIBLE)) {
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS);
        }
    }

    /**
     * Overridable hook that turns a search hit into a model. The default passes the hit's type and
     * id to loadById, and its UnauthorizedException tells search to skip the hit.
     */
    protected <T extends BaseModel> T loadSearchHit(Subject subject, ResourceType type, Resource resource)
            throws MetaDataException, UnauthorizedException {
        return loadById(subject, type, resource.getId());
    }

    /**
     * Listener bound to one resource type that mirrors store changes into the search engine. The
     * change callbacks cast each model to BaseMetaData and log search failures instead of throwing
     * them back to the store.
     */
    private class SearchEngineCoordinator implements PersistentStoreChangeListener {

        private ResourceType rType;

        public SearchEngineCoordinator(ResourceType rType) {
            this.rType = rType;
        }

        /**
         * Adapts a CloseableIterator to java.util.Iterator for the engine. Iterator methods cannot
         * throw IOException, so read failures become RuntimeException.
         */
        @SuppressWarnings({"unchecked"})
        private <T extends BaseMetaData> Iterator<T> convertToIterator(
                final CloseableIterator<T> closeableIterator) {
            return new Iterator<T>() {
                @Override
                public T next() {
                    try {
                        return closeableIterator.next();
                    } catch (IOException e) {
                        throw new RuntimeException("could not retrieve all " 
                              + rType.toString().toLowerCase() 
                              + "(s) for search engine indexing", e);
                    }
                }

                @Override
                public boolean hasNext() {
                    try {
                        return closeableIterator.hasNext();
                    } catch (IOException e) {
                        throw new RuntimeException("could not retrieve all " 
                              + rType.toString().toLowerCase() 
                              + "(s) for search engine indexing", e);
                    }
                }
            };
        }

        @SuppressWarnings("unchecked")
        public void indexAll() throws MetaDataException {

            // Loads every model of the type with a null query and hands the engine a lazy
            // iterator. The store iterator is closed after indexAll returns, so the engine must
            // consume it within that call.
            try (CloseableIterator<BaseMetaData> elements 
                    = storeFactory.getPersistentStore(rType).load(null)) {
                searchEngine.indexAll(rType, convertToIterator(elements));
            } 
            catch (StorageException e) {
                throw new MetaDataException("could not retrieve all " 
                        + rType.toString().toLowerCase()
                        + "(s) for search engine indexing", 
                        e);
            }
            catch (SearchException e) {
                throw new MetaDataException("could not index all " 
                        + rType.toString().toLowerCase()
                        + "(s) for search engine usage", 
                        e);
            }
            catch (IOException e) {
                throw new MetaDataException("could not retrieve all " 
                        + rType.toString().toLowerCase()
                        + "(s) for search engine indexing", 
                        e);
            }
        }

        /**
         * Reindexes models one at a time. The first SearchException stops the loop, so later
         * models stay unprocessed, and it is rethrown as MetaDataException.
         */
        private void reindexAll(Iterator<BaseModel> elements) throws MetaDataException {
            try {
                while (elements.hasNext()) {
                    BaseMetaData baseMetaData = (BaseMetaData)elements.next();
                    searchEngine.reindex(rType, baseMetaData);
                }
            } 
            catch (SearchException e) {
                throw new MetaDataException("could not reindex all " + rType.toString().toLowerCase()
                        + "(s) for search engine usage", e);
            }
        }

        /**
         * Called after a model of this type changes; the model's index entry is refreshed in
         * place.
         */
        @Override
        public void modified(BaseModel modifiedData) {
            LOGGER.trace("{} has been modified", modifiedData.toString());
            try {
                searchEngine.reindex(rType, (BaseMetaData)modifiedData);
            }
            catch (SearchException e) {
                String msg = String.format("could not re-index %s in " 
                        + "the search engine", modifiedData.toString());
                LOGGER.warn(msg, e);
            }
        }

        /**
         * Called after a model of this type is removed from the store; its entry is dropped from
         * the index.
         */
        @Override
        public void deleted(BaseModel data) {
            LOGGER.trace("{} has been deleted", data.toString());
            try {
                searchEngine.deindex(rType, (BaseMetaData)data);
            }
            catch (SearchException e) {
                String msg = String.format("could not remove %s from search " 
                          + "engine index", data.toString());
                LOGGER.warn(msg, e);
            }
        }
        
        /**
         * Called after a model of this type is stored; it is added to the index.
         */
        @Override
        public void added(BaseModel data) {
            LOGGER.trace("{} has been added", data.toString());
            try {
                searchEngine.index(rType, (BaseMetaData)data);
            }
            catch (SearchException e) {
                String msg = String.format("could not add %s to search engine index", 
                        data.toString());
                LOGGER.warn(msg, e);
            }
        }

        /**
         * After a store reset every model in the supplied iterator is reindexed, and a failure is
         * only logged.
         */
        @Override
        public void reseted(Iterator<BaseModel> resettedData) {
            LOGGER.trace("PersistentStore for {} has been resetted", rType);
            try {
                reindexAll(resettedData);
            }
            catch (MetaDataException e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }

}
