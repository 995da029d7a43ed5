/*
 * Layers per-user personalization over the metadata service it extends. When a user may not change
 * or delete a shared element but holds the PERSONALIZE permission, edits go to a private copy and
 * deletions to a tombstone. Both are tracked by IndividualPersonalization records in the
 * PERSONALIZATIONS store, keyed by principal, resource type and resource id. Each load path looks
 * up the caller's record per element, hides the caller's private copies and tombstoned elements,
 * and substitutes a copy where one exists, dressed by addRuntimeAttrs with the original's id.
 * Writes strip those runtime attributes first, so a dressed element can be sent straight back to
 * save.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.IndividualPersonalization;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalizedMetaDataServiceImpl extends MetaDataServiceImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalizedMetaDataServiceImpl.class);

    @Override
    public <T extends BaseModel> T create(final Subject subject, final ResourceType type, T data) throws MetaDataException,
            UnauthorizedException {
        // Strips the personalization runtime attributes from the caller's object in place, so a
        // dressed element used as a template does not persist them.
        removeRuntimeAttrs(subject, type, data);
        return super.create(subject, type, data);
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> loadAll(final Subject subject, final ResourceType type) throws MetaDataException {
        // The identity is resolved once, outside the visitor, and reused for every element the
        // iterator yields.
        Identity identity = getIdentity(subject);
        CloseableIterator<T> elements = super.loadAll(subject, type);
        return new VisitableCloseableIterator<T>(elements, new VisitableCloseableIterator.Visitor<T>() {

            @Override
            public T visit(T element) throws IOException {
                // Unlike load and loadShells, the PERSONALIZABLE check runs per element inside the
                // visitor rather than once before wrapping.
                if (type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
                    try {
                        IndividualPersonalization personalization = getPersonalization(subject, identity, type, element.getId());
                        // An element whose id is the overridingId of one of this user's records is
                        // the user's own private copy, so null is returned for it; the copy
                        // reappears in the original's place further down.
                        if (isAPersonalization(subject, identity, type, element.getId())) {
                            return null;
                        }
                        else if (hasBeenMarkedAsDeleted(personalization, element.getId())) {
                            return null;
                        } else if (!hasBeenPersonalized(personalization, element.getId())) {
                            return element;
                        }
                        // The private copy is loaded by its own id, then rewritten to carry the
                        // original's id and runtime attributes; the original is passed so the
                        // orphan flag and the shared and modified data can be filled in.
                        return addRuntimeAttrs(subject, type, (T) getPersonalizedElement(subject, personalization, type), element);
                    }
                    catch (MetaDataException e) {
                        // The visitor can only throw IOException, so metadata failures are wrapped
                        // and surface from the iterator.
                        throw new IOException(e);
                    }
                }
                else {
                    return element;
                }
            }
        });
    }

    @Override
    public <T extends BaseModel> T loadById(Subject subject, ResourceType type, String id) throws MetaDataException, UnauthorizedException {
        // A null from the base load is returned unchanged; personalization is only applied to an
        // element that was found.
        T element = super.loadById(subject, type, id);
        if ((element != null) && type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            Identity identity = getIdentity(subject);
            IndividualPersonalization personalization = getPersonalization(subject, identity, type, element.getId());
            if (isAPersonalization(subject, identity, type, element.getId())) {
                return null;
            }
            else if (hasBeenMarkedAsDeleted(personalization, element.getId())) {
                return null;
            }
            else if (hasBeenPersonalized(personalization, element.getId())) {
                // Only a record with a non-null overridingId reaches here, so
                // getPersonalizedElement loads a real copy; an element with no record falls
                // through and is returned as loaded.
                return addRuntimeAttrs(subject, type, (T) getPersonalizedElement(subject, personalization, type), element);
            }
        }
        return element;
    }

    @Override
    public <T extends BaseModel> T loadShellById(Subject subject, ResourceType type, String id) throws MetaDataException,
            UnauthorizedException {
        // Shells are only filtered, never swapped for the private copy, so a personalized
        // element's shell still carries the original's data.
        T element = super.loadShellById(subject, type, id);
        if ((element != null) && type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            Identity identity = getIdentity(subject);
            IndividualPersonalization personalization = getPersonalization(subject, identity, type, element.getId());
            if (isAPersonalization(subject, identity, type, element.getId())) {
                return null;
            }
            else if (hasBeenMarkedAsDeleted(personalization, element.getId())) {
                return null;
            }
        }
        return element;
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> load(final Subject subject, final ResourceType type, SearchQuery query)
            throws MetaDataException {
        CloseableIterator<T> elements = super.load(subject, type, query);
        // For non-personalizable types the base iterator is returned unwrapped, and no identity or
        // personalization lookups are made.
        if (!type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            return elements;
        }
        Identity identity = getIdentity(subject);

        return new VisitableCloseableIterator<T>(elements, new VisitableCloseableIterator.Visitor<T>() {

            @Override
            public T visit(T element) throws IOException {
                try {
                    IndividualPersonalization personalization = getPersonalization(subject, identity, type, element.getId());
                    if (isAPersonalization(subject, identity, type, element.getId())) {
                        return null;
                    }
                    else if (hasBeenMarkedAsDeleted(personalization, element.getId())) {
                        return null;
                    }
                    else if (!hasBeenPersonalized(personalization, element.getId())) {
                        return element;
                    }
                    // Same visiting rules as loadAll: hide own copies and tombstones, pass through
                    // unpersonalized elements, substitute and dress personalized ones.
                    return addRuntimeAttrs(subject, type, (T) getPersonalizedElement(subject, personalization, type), element);
                }
                catch (MetaDataException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> loadShells(final Subject subject, final ResourceType type, SearchQuery query)
            throws MetaDataException {
        CloseableIterator<T> shells = super.loadShells(subject, type, query);
        if (!type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            return shells;
        }
        Identity identity = getIdentity(subject);

        return new VisitableCloseableIterator<T>(shells, new VisitableCloseableIterator.Visitor<T>() {

            @Override
            public T visit(T element) throws IOException {
                try {
                    IndividualPersonalization personalization = getPersonalization(subject, identity, type, element.getId());
                    if (isAPersonalization(subject, identity, type, element.getId())) {
                        return null;
                    }
                    else if (hasBeenMarkedAsDeleted(personalization, element.getId())) {
                        return null;
                    }
                    // Personalized elements are returned as the original shell, with no
                    // substitution.
                    return element;
                }
                catch (MetaDataException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    @Override
    public <T extends BaseModel> T save(Subject subject, ResourceType type, T data) throws MetaDataException, ElementNotFoundException,
    UnauthorizedException, StaleElementException {
        // Runtime attributes are removed before the base save, so a dressed copy sent back by a
        // client (whose id is already the original's) does not write them into the shared element.
        removeRuntimeAttrs(subject, type, data);
        try {
            // Fallback path: when the caller may not save the shared element, the edit is
            // redirected into a private copy if the type is personalizable and the caller holds
            // PERSONALIZE on this id.
            return super.save(subject, type, data);
        }
        catch (UnauthorizedException ex) {
            boolean userCanPersonalize = type.supports(ResourceType.FEATURE.PERSONALIZABLE) &&
                    subject.isPermitted(new LiveViewWebPermission(type, Permissions.PERSONALIZE, data.getId()));
            if (!userCanPersonalize) {
                // A new UnauthorizedException is raised when the fallback is not allowed either.
                throw new UnauthorizedException();
            }
            // The original is loaded before personalizing so addRuntimeAttrs can compare modified
            // dates and copy its shared attributes onto the result.
            T element = super.loadById(subject, type, data.getId());
            // Because data.getId() is the original's id (addRuntimeAttrs swapped it in), the
            // lookup inside personalize finds the existing record and updates that copy rather
            // than creating a second one.
            T personalizedElement = personalize(subject, getIdentity(subject), type, data);
            return addRuntimeAttrs(subject, type, personalizedElement, element);
        }
    }

    @Override
    public void delete(Subject subject, ResourceType type, String id) throws MetaDataException, ElementNotFoundException {
        try {
            // If the base delete is refused, a user allowed to personalize gets a tombstone
            // instead, hiding the element only for them.
            super.delete(subject, type, id);
        }
        catch (UnauthorizedException ex) {
            boolean userCanPersonalize = type.supports(ResourceType.FEATURE.PERSONALIZABLE) &&
                    subject.isPermitted(new LiveViewWebPermission(type, Permissions.PERSONALIZE, id));
            if (!userCanPersonalize) {
                throw new UnauthorizedException();
            }
            try {
                markAsDeleted(subject, getIdentity(subject), type, id);
            }
            catch (StaleElementException e) {
                // markAsDeleted can report a stale record from its save; that is turned into an
                // unchecked IllegalStateException, since this method does not declare
                // StaleElementException.
                throw new IllegalStateException(String.format("Personalization for %s[id=%s] is not up to date", type, id));
            }
        }
    }

    @Override
    public void delete(Subject subject, ResourceType type, String id, Map<ResourceType, BaseModel[]> others)
            throws MetaDataException, ElementNotFoundException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        // Existence is checked against the original through the base load, so a missing id fails
        // before any related element is touched.
        BaseModel element = super.loadById(subject, type, id);
        if (element == null) {
            throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
        }

        // Related elements are deleted first, each through this class's delete, so each one
        // separately falls back to a tombstone when the base delete is refused.
        if (others != null) {
            for (Entry<ResourceType, BaseModel[]> entry : others.entrySet()) {
                for (BaseModel other : entry.getValue()) {
                    LOGGER.debug("Deleting {}[id={}]...", entry.getKey(), other.getId());
                    try {
                        delete(subject, entry.getKey(), other.getId());
                    }
                    catch (ElementNotFoundException e) {
                        // A related element that is already gone is logged and skipped, so one
                        // missing dependent does not stop the rest.
                        LOGGER.debug("could not find {}[id={}], skipping deleting it", entry.getKey(), other.getId());
                    }
                }
            }
        }

        // The main element is deleted last, after all related elements listed in others.
        delete(subject, type, id);
    }

    @Override
    public <T extends BaseModel> T reset(Subject subject, ResourceType type, String id) throws MetaDataException, ElementNotFoundException,
    UnauthorizedException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        // Reset needs only the PERSONALIZE permission on this id, not rights on the shared element
        // itself.
        boolean userCanPersonalize = type.supports(ResourceType.FEATURE.PERSONALIZABLE) &&
                subject.isPermitted(new LiveViewWebPermission(type, Permissions.PERSONALIZE, id));
        if (!userCanPersonalize) {
            throw new UnauthorizedException();
        }

        return resetWithNoAuthCheck(subject, type, id);
    }

    /**
     * Performs the reset without the permission check, for callers that have already authorized
     * it.
     */
    protected <T extends BaseModel> T resetWithNoAuthCheck(Subject subject, ResourceType type, String id) throws MetaDataException,
    ElementNotFoundException {
        Identity identity = getIdentity(subject);
        try {
            // Checked against the original: resetting an id with no shared element raises
            // ElementNotFoundException even if a private record exists.
            BaseModel element = super.loadById(subject, type, id);
            if (element == null) {
                throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
            }

            // Delete personalized versions of things in the dependency tree
            Map<ResourceType, Collection<? extends BaseModel>> rawDependents =
                    dependentsProviderFactory.getDependentProvider(type).getDependents(id);
            // For each dependent, a personalized or tombstoned one has its personalization
            // removed, so it reverts to the shared version.
            for (Entry<ResourceType, Collection<? extends BaseModel>> entry : rawDependents.entrySet()) {
                for (BaseModel dependent : entry.getValue()) {
                    IndividualPersonalization personalization = getPersonalization(subject, identity, entry.getKey(), dependent.getId());
                    if (hasBeenPersonalized(personalization, dependent.getId()) || hasBeenMarkedAsDeleted(personalization, dependent.getId())) {
                        deletePersonalization(subject, personalization);
                    }
                    else {
                        // A dependent with no personalization is deleted only if isOwnedBy holds
                        // for it, removing elements the user built on top of this one; this.delete
                        // may itself fall back to a tombstone.
                        if (isOwnedBy(subject, entry.getKey(), dependent)) {
                            delete(subject, entry.getKey(), dependent.getId());
                        }
                    }
                }
            }

            // Remove the personalization of the element itself
            return (T) deletePersonalization(subject, getPersonalization(subject, identity, type, id));
        }
        catch (StorageException e) {
            // Storage failures from the dependents lookup and the deletes are rethrown as
            // MetaDataException.
            throw new MetaDataException(e);
        }
    }

    @Override
    public <T extends BaseModel> T loadOriginalById(Subject subject, ResourceType type, String id) throws MetaDataException,
            ElementNotFoundException, UnauthorizedException {
        // Goes straight to the base load, skipping all personalization filtering and substitution.
        return super.loadById(subject, type, id);
    }

    @Override
    protected <T extends BaseModel> T loadSearchHit(Subject subject, ResourceType type, Resource resource) throws MetaDataException,
    UnauthorizedException {
        // Search hits are resolved from the raw id, which may be a private copy's id, so the order
        // of checks differs from the load paths.
        T element = super.loadById(subject, type, resource.getId());
        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            Identity identity = getIdentity(subject);
            IndividualPersonalization personalization = getPersonalization(subject, identity, type, element.getId());
            // Tombstoned hits are dropped first.
            if (hasBeenMarkedAsDeleted(personalization, element.getId())) {
                return null;
            }
            else if (isAPersonalization(subject, identity, type, element.getId())) {
                // A hit that is the user's own private copy stands in for the original: it is
                // dressed using the original loaded through getOgElemId.
                return addRuntimeAttrs(subject, type, element, super.loadById(subject, type, ((BaseMetaData) element).getOgElemId()));
            }
            else if (hasBeenPersonalized(personalization, element.getId())) {
                // A hit on the original of a personalized element yields null, since the user's
                // copy is expected to appear as its own hit.
                return null;
            }
        }
        return element;
    }

    /**
     * Rewrites a private copy so clients see it under the original's identity. It only acts when
     * ogElemId is set and is not the literal "-1", so an ordinary element passes through
     * unchanged. The copy's own id is saved in ATTR_PERSONALIZATION_ID before setId swaps in the
     * original's id.
     */
    private <T extends BaseModel> T addRuntimeAttrs(Subject subject, ResourceType type, T element, T originalElement) {
        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE) && element instanceof BaseMetaData) {
            BaseMetaData personalizedElement = (BaseMetaData) element;
            if (personalizedElement.getOgElemId() != null && !"-1".equals(personalizedElement.getOgElemId())) {
                LVWebRuntimeAttributeHelper.add(personalizedElement, LVWebRuntimeAttributeHelper.ATTR_PERSONALIZATION_ID,
                        String.valueOf(personalizedElement.getId()));
                // ATTR_ORPHAN is "true" when the original no longer loads for this subject, so the
                // copy has nothing to fall back to.
                LVWebRuntimeAttributeHelper.add(personalizedElement, LVWebRuntimeAttributeHelper.ATTR_ORPHAN,
                        Boolean.toString(originalElement == null));
                if (originalElement != null) {
                    // A positive diff means the original changed after the copy was taken; for
                    // example, original modified at 2000 and copy taken at 1500 gives 500, so the
                    // original's newer date and author are exposed.
                    long diff = originalElement.getModifiedDate() - personalizedElement.getOgElemModifiedDate();
                    if (diff > 0) {
                        LVWebRuntimeAttributeHelper.add(personalizedElement, LVWebRuntimeAttributeHelper.ATTR_OG_ELEM_MODIFIED_DATE,
                                originalElement.getModifiedDate().toString());
                        LVWebRuntimeAttributeHelper.add(personalizedElement, LVWebRuntimeAttributeHelper.ATTR_OG_ELEM_MODIFIED_BY,
                                originalElement.getAuthor());
                    }
                    // Sharing attributes are copied as-is even when absent on the original;
                    // permissions are copied only when present.
                    String value = LVWebRuntimeAttributeHelper.get(originalElement, LVWebRuntimeAttributeHelper.ATTR_SHARED_BY);
                    LVWebRuntimeAttributeHelper.add(personalizedElement, LVWebRuntimeAttributeHelper.ATTR_SHARED_BY, value);

                    value = LVWebRuntimeAttributeHelper.get(originalElement, LVWebRuntimeAttributeHelper.ATTR_SHARED_ON);
                    LVWebRuntimeAttributeHelper.add(personalizedElement, LVWebRuntimeAttributeHelper.ATTR_SHARED_ON, value);

                    value = LVWebRuntimeAttributeHelper.get(originalElement, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS);
                    if (value != null) {
                        LVWebRuntimeAttributeHelper.add(personalizedElement, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS, value);
                    }
                }
                personalizedElement.setId(personalizedElement.getOgElemId());
                // Clearing the og fields means a second pass over the same object does nothing,
                // since ogElemId is then null.
                personalizedElement.setOgElemId(null);
                personalizedElement.setOgElemModifiedDate(null);
                if (originalElement != null) {
                    // An orphaned copy keeps its own author; otherwise the original's author is
                    // shown.
                    personalizedElement.setAuthor(originalElement.getAuthor());
                }
            }
        }
        return element;
    }

    /**
     * Removes every attribute addRuntimeAttrs may add, so the dressing can be undone before any
     * write.
     */
    private <T extends BaseModel> void removeRuntimeAttrs(Subject subject, ResourceType type, T element) {
        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE) && element instanceof BaseMetaData) {
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_PERSONALIZATION_ID);
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_ORPHAN);
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_OG_ELEM_MODIFIED_DATE);
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_OG_ELEM_MODIFIED_BY);
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_SHARED_BY);
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_SHARED_ON);
            LVWebRuntimeAttributeHelper.remove(element, LVWebRuntimeAttributeHelper.ATTR_PERMISSIONS);
        }
    }

    /**
     * True if this principal has a record for this type whose overridingId equals the id, meaning
     * the element is this user's private copy. Only whether any match exists is checked.
     */
    private boolean isAPersonalization(Subject subject, Identity identity, ResourceType type, String id) throws MetaDataException {
        SearchQuery q = new SearchQuery();
        q.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
        q.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, type);
        q.addCondition("overridingId", SearchCondition.OPERATOR.EQUAL_TO, id);

        try (CloseableIterator<IndividualPersonalization> closeableIterator =
                storeFactory.getPersistentStore(ResourceType.PERSONALIZATIONS).load(q)) {
            return closeableIterator.hasNext();
        }
        catch (IOException | StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Returns the single record for this principal, type and resource id, or null when there is
     * none. A second match is treated as corrupt state: the IOException raised in the loop reaches
     * the catch below and leaves as MetaDataException.
     */
    private IndividualPersonalization getPersonalization(Subject subject, Identity identity, ResourceType type, String id)
            throws MetaDataException {
        IndividualPersonalization personalization = null;
        SearchQuery q = new SearchQuery();
        q.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
        q.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, type);
        q.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, id);

        try (CloseableIterator<IndividualPersonalization> closeableIterator =
                storeFactory.getPersistentStore(ResourceType.PERSONALIZATIONS).load(q)) {
            while (closeableIterator.hasNext()) {
                if (personalization != null) {
                    throw new IOException(String.format("Found more than one personalization for %s for %s[%s]", identity.getId(), type
                            .toString(), id));
                }
                personalization = closeableIterator.next();
            }
        }
        catch (IOException | StorageException e) {
            throw new MetaDataException(e);
        }
        return personalization;
    }

    /**
     * A tombstone: the record matches the id and has no overriding copy. It is false for a null
     * record.
     */
    private boolean hasBeenMarkedAsDeleted(IndividualPersonalization personalization, String id) {
        if (personalization != null) {
            return id.equals(personalization.getResourceId()) && (personalization.getOverridingId() == null);
        }
        return false;
    }

    /**
     * Exclusive with hasBeenMarkedAsDeleted for the same record: a matching record is either a
     * tombstone or points to a copy.
     */
    private boolean hasBeenPersonalized(IndividualPersonalization personalization, String id) {
        if (personalization != null) {
            return id.equals(personalization.getResourceId()) && (personalization.getOverridingId() != null);
        }
        return false;
    }

    /**
     * Returns null for a missing record or a tombstone; otherwise the copy is loaded through the
     * base service with the caller's subject.
     */
    @SuppressWarnings("unchecked")
    private <T extends BaseMetaData> T getPersonalizedElement(Subject subject, IndividualPersonalization personalization, ResourceType type)
            throws UnauthorizedException, MetaDataException {
        if (personalization != null) {
            String personalizationElementId = personalization.getOverridingId();
            if (personalizationElementId != null) {
                return super.loadById(subject, type, personalizationElementId);
            }
        }
        return null;
    }

    /**
     * Creates or updates the caller's private copy of data. The copy is written before its record,
     * because the record must hold the id the store assigned to the copy. Both writes skip
     * authorization, since the caller has already been checked for PERSONALIZE.
     */
    private <T extends BaseModel> T personalize(Subject subject, Identity identity, ResourceType type, T data)
            throws ElementNotFoundException, StaleElementException, MetaDataException {
        try {
            IndividualPersonalization personalization = getPersonalization(subject, identity, type, data.getId());
            if (personalization == null) {
                // A fresh copy drops all runtime attributes and its id, and records the original's
                // id and modified date so addRuntimeAttrs can later report whether the original
                // has changed since.
                BaseMetaData personalizedElement = (BaseMetaData) ModelCloner.clone(data);
                LVWebRuntimeAttributeHelper.removeAll(personalizedElement);
                personalizedElement.setId(null);
                personalizedElement.setOgElemId(data.getId());
                personalizedElement.setOgElemModifiedDate(data.getModifiedDate());
                personalizedElement.setAuthor(identity.getId());
                personalizedElement = super.createWithNoAuthCheck(subject, type, personalizedElement);

                personalization = new IndividualPersonalization();
                personalization.setAuthor(identity.getId());
                personalization.setPrincipal(identity.getId());
                personalization.setResourceType(type);
                personalization.setResourceId(data.getId());
                personalization.setOverridingId(personalizedElement.getId());
                super.createWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalization);
                return (T) personalizedElement;
            }
            else {
                BaseMetaData personalizedElement = getPersonalizedElement(subject, personalization, type);
                // Optimistic check: if the stored copy was modified after the version the client
                // edited, the save is refused; for example, copy at 200 and data at 150 throws
                // StaleElementException.
                if (personalizedElement.getModifiedDate() > data.getModifiedDate()) {
                    throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, data.getId()), data);
                }

                // The client's content is kept, but id, created date, author and the og fields
                // come from the stored copy, so the link to the original cannot be changed through
                // an edit.
                BaseMetaData personalizedModifiedElement = (BaseMetaData) ModelCloner.clone(data);
                personalizedModifiedElement.setId(personalizedElement.getId());
                personalizedModifiedElement.setCreatedDate(personalizedElement.getCreatedDate());
                personalizedModifiedElement.setAuthor(personalizedElement.getAuthor());
                personalizedModifiedElement.setOgElemId(personalizedElement.getOgElemId());
                personalizedModifiedElement.setOgElemModifiedDate(personalizedElement.getOgElemModifiedDate());
                personalizedElement = super.saveWithNoAuthCheck(subject, type, personalizedModifiedElement);
                return (T) personalizedElement;
            }
        }
        catch (ModelCloningException e) {
            throw new MetaDataException(String.format("could not create personalized version of %s for %s", String.valueOf(data), getIdentity(subject)), e);
        }
    }

    /**
     * Makes the element hidden for this user. With no record, a tombstone record with a null
     * overridingId is created. With an existing record, the private copy is deleted first and the
     * record is turned into a tombstone.
     */
    private void markAsDeleted(Subject subject, Identity identity, ResourceType type, String id) throws ElementNotFoundException,
    UnauthorizedException, MetaDataException, StaleElementException {
        IndividualPersonalization personalization = getPersonalization(subject, identity, type, id);
        if (personalization == null) {
            personalization = new IndividualPersonalization();
            personalization.setAuthor(identity.getId());
            personalization.setPrincipal(identity.getId());
            personalization.setResourceType(type);
            personalization.setResourceId(id);
            personalization.setOverridingId(null);
            super.createWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalization);
        }
        else {
            // the private copy goes with the element it overrode
            if (personalization.getOverridingId() != null) {
                deleteWithNoAuthCheck(subject, type, personalization.getOverridingId(), false);
            }
            personalization.setOverridingId(null);
            super.saveWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalization);
        }
    }

    /**
     * Deletes the copy, if any, and then the record, and reloads the original from the resource
     * type and id stored in the record. Returns null when there is no record, so nothing is
     * deleted.
     */
    @SuppressWarnings("unchecked")
    private <T extends BaseMetaData> T deletePersonalization(Subject subject, IndividualPersonalization personalization)
            throws UnauthorizedException, MetaDataException,
            ElementNotFoundException {
        if (personalization != null) {
            if (personalization.getOverridingId() != null) {
                deleteWithNoAuthCheck(subject, personalization.getResourceType(), personalization.getOverridingId(), false);
            }
            deleteWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalization.getId(), false);
            return super.loadById(subject, personalization.getResourceType(), personalization.getResourceId());
        }
        return null;
    }

}
