/*
 * Wraps the principal-creating metadata service so that Linkage resources get their name and tags
 * recomputed from the Page and the two Cards they refer to. Reads (loadById, loadShellById,
 * loadSearchHit and the iterators from loadAll, load and loadShells) sync with commit, so a
 * linkage whose values changed is saved back at once. create and save sync without commit: they
 * only update the object before the superclass persists it. LinkageSyncer computes the expected
 * values when it is constructed, and its sync applies them, trying the save up to three times.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the names and tags of Linkages in sync with the Page and Cards they link
 */
public class LinkageSyncingMetaDataServiceImpl extends PrincipalCreatingMetaDataServiceImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinkageSyncingMetaDataServiceImpl.class);

    @Override
    public <T extends BaseModel> T create(Subject subject, ResourceType type, T data) throws MetaDataException, UnauthorizedException {
        // Sync runs before super.create, so a new linkage is stored with the computed name and
        // tags in a single write.
        return super.create(subject, type, syncLinkage(subject, type, data, false));
    }

    @Override
    public <T extends BaseModel> T loadById(Subject subject, ResourceType type, String id) throws MetaDataException, UnauthorizedException {
        return syncLinkage(subject, type, super.loadById(subject, type, id), true);
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> loadAll(Subject subject, ResourceType type) throws MetaDataException {

        CloseableIterator<T> closeableIterator = super.loadAll(subject, type);
        // compareTo returning 0 means the type is LINKAGE. Iterators of any other type are
        // returned untouched and are not read here.
        if(type.compareTo(ResourceType.LINKAGE) == 0) {
            // The result is no longer streamed: syncOverIterator reads every element into memory
            // first.
            return syncOverIterator(subject, closeableIterator);
        }
        return closeableIterator;
    }

    @Override
    public <T extends BaseModel> T loadShellById(Subject subject, ResourceType type, String id) throws MetaDataException, UnauthorizedException {
        return syncLinkage(subject, type, super.loadShellById(subject, type, id), true);
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> load(Subject subject, ResourceType type, SearchQuery query) throws MetaDataException {
        CloseableIterator<T> closeableIterator = super.load(subject, type, query);
        if(type.compareTo(ResourceType.LINKAGE) == 0) {
            return syncOverIterator(subject, closeableIterator);
        }
        return closeableIterator;
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> loadShells(Subject subject, ResourceType type, SearchQuery query) throws MetaDataException {
        CloseableIterator<T> closeableIterator = super.loadShells(subject, type, query);
        if(type.compareTo(ResourceType.LINKAGE) == 0) {
            return syncOverIterator(subject, closeableIterator);
        }
        return closeableIterator;
    }

    @Override
    public <T extends BaseModel> T save(Subject subject, ResourceType type, T data) throws MetaDataException, ElementNotFoundException, UnauthorizedException, StaleElementException {
        return super.save(subject, type, syncLinkage(subject, type, data, false));
    }

    @Override
    protected <T extends BaseModel> T loadSearchHit(Subject subject, ResourceType type, Resource resource) throws MetaDataException, UnauthorizedException {
        return syncLinkage(subject, type, super.loadSearchHit(subject, type, resource), true);
    }


    @SuppressWarnings("unchecked")
    private <T extends BaseModel> T saveWithNoSync(Subject subject, ResourceType type, T data) throws MetaDataException, ElementNotFoundException, UnauthorizedException, StaleElementException {
        // Goes straight to super.save so that this class's save override, which would run
        // syncLinkage a second time, is bypassed when a sync itself saves.
        return super.save(subject, type, data);
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseModel> T syncLinkage(Subject subject, ResourceType type, T data, boolean commit) throws MetaDataException {

        // Null data and non-linkage types pass through unchanged. The cast requires every LINKAGE
        // resource to be a PageSpecificLinkage.
        if (type.compareTo(ResourceType.LINKAGE) == 0 && data != null) {
            PageSpecificLinkage linkage = (PageSpecificLinkage) data;
            // A new syncer is built for each linkage, so its page and both cards are loaded again
            // every time, through this service's own loadById.
            data = (T) new LinkageSyncer(subject, linkage).sync(subject, linkage, commit);
        }

        return data;
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseModel> CloseableIterator<T> syncOverIterator(final Subject subject, final CloseableIterator<T> closeableIterator) throws MetaDataException {
        try {
            // The whole source is drained before any syncing starts, so the source iterator can be
            // closed in the finally block whatever happens.
            List<T> allMetaData = new LinkedList<>();
            while(closeableIterator.hasNext()) {
                allMetaData.add(closeableIterator.next());
            }

            //ListIterator because we may need to update the element
            ListIterator<T> listIterator = allMetaData.listIterator();

            while(listIterator.hasNext()) {
                T t = listIterator.next();
                // commit is true here, so a linkage that differs is saved during the read, and the
                // object returned is the saved one.
                T synced = syncLinkage(subject, ResourceType.LINKAGE, t, true);
                //if the synced element is different, that means we had to save,
                //so in order to ensure future saves "consistency" we set the
                //returned element (which should have the latest etag, etc)
                if(synced != t) {
                    // Replaces the list entry in place, so callers see the saved copy and not the
                    // stale one.
                    listIterator.set(synced);
                }
            }

            return new ListBasedCloseableIterator<>(allMetaData);
        } catch (IOException e) {
            throw new MetaDataException(e);
        }
        finally {
            try {
                // Closing runs whether syncing succeeded or threw. A close failure raised here
                // replaces any exception already leaving the try block.
                closeableIterator.close();
            } catch (IOException e) {
                throw new MetaDataException(e);
            }
        }

    }

    /**
     * Syncs the names and tags of Linkages.
     *
     */
    class LinkageSyncer {

        /**
         * name and tags stay null unless both cards belong to the page and the subject may update
         * the linkage. sync treats both being null as nothing to apply.
         */
        private String name;
        private String tags;
        private boolean hasBeenPersonalized;
        private boolean canPersonalize;

        /**
         * Evaluates the objects to be linked and computes the name and tags of the Linkage
         * @param subject the subject making the request
         * @param linkage the Linkage being synced
         * @throws org.apache.shiro.authz.UnauthorizedException when the given subject cannot access the linked objects (since it cannot produce the info
         * required to sync the names and tags
         * @throws com.melnodor.liveview.server.core.dashboard.service.MetaDataException
         */
        public LinkageSyncer(Subject subject, PageSpecificLinkage linkage) throws UnauthorizedException, MetaDataException {

            //Ensure the necessary objects exist
            Page page = loadById(subject, ResourceType.PAGE, linkage.getPageId());
            Card sourceCard = loadById(subject, ResourceType.CARD, linkage.getSourceCardId());
            // The source card must appear among the page's card ids. Otherwise a warning is logged
            // and the fields are left null.
            if(page.getCardIds().contains(sourceCard.getId())) {
                Card targetCard = loadById(subject, ResourceType.CARD, linkage.getTargetCardId());
                if (page.getCardIds().contains(targetCard.getId())) {
                    hasBeenPersonalized = LVWebRuntimeAttributeHelper.get(linkage, LVWebRuntimeAttributeHelper.ATTR_PERSONALIZATION_ID) != null;
                    // Both permission checks also require an authenticated subject, and each is
                    // scoped to this linkage's id.
                    canPersonalize = subject.isAuthenticated() && subject.isPermitted(new LiveViewWebPermission(ResourceType.LINKAGE, Permissions.PERSONALIZE, linkage.getId()));
                    boolean canUpdate = subject.isAuthenticated() && subject.isPermitted(new LiveViewWebPermission(ResourceType.LINKAGE, Permissions.UPDATE, linkage.getId()));

                    // Example: page "Sales", source card "Map" and target card "Table" give the
                    // name "Sales_Map_Table" and the tags "Sales Map Table".
                    if(canUpdate) {
                        StringBuilder buffer = new StringBuilder();
                        buffer.append(page.getName());
                        buffer.append("_");
                        buffer.append(sourceCard.getName());
                        buffer.append("_");
                        buffer.append(targetCard.getName());
                        this.name = buffer.toString();
                        buffer = new StringBuilder();
                        buffer.append(page.getName());
                        buffer.append(" ");
                        buffer.append(sourceCard.getName());
                        buffer.append(" ");
                        buffer.append(targetCard.getName());
                        this.tags = buffer.toString();
                    }
                } else {
                    LOGGER.warn(String.format("could not find Card[id=%s] as target card in Page[id=%s], skipping Linkage[id=%s] syncing", targetCard.getId(), page.getId(), linkage.getId()));
                }
            }
            else {
                LOGGER.warn(String.format("could not find Card[id=%s] as source card in Page[id=%s], skipping Linkage[id=%s] syncing", sourceCard.getId(), page.getId(), linkage.getId()));
            }
        }

        /**
         * Syncs the name and tags of the given Linkage if they could be computed for the subject
         * @param subject the subject making the request
         * @param pageSpecificLinkage the Linkage being synced
         * @param commit whether to save the synced Linkage
         * @return if successfully synced, a new pageSpecificLinkage with the latest etag
         */
        public PageSpecificLinkage sync(Subject subject, PageSpecificLinkage pageSpecificLinkage, boolean commit) {
            // The constructor assigns name and tags together, so they are either both null or both
            // set.
            if(name == null && tags == null) {                                      //nothing was computed
                return pageSpecificLinkage;
            }
            // Three is the total number of save attempts. Each failure lowers the count by one.
            return internalSync(subject, pageSpecificLinkage, commit, 3);
        }

        private PageSpecificLinkage internalSync(Subject subject, PageSpecificLinkage pageSpecificLinkage, boolean commit, int attempts) {
            // Once attempts run out, the linkage is returned with whatever name and tags were set
            // locally, even if they were never saved.
            if(attempts == 0) {
                return pageSpecificLinkage;
            }

            // The comparison ignores case, so a stored "sales_map_table" counts as in sync and is
            // not rewritten. A null stored name or tags compares as different.
            boolean nameIsSame = name.equalsIgnoreCase(pageSpecificLinkage.getName());
            boolean tagsAreSame = tags.equalsIgnoreCase(pageSpecificLinkage.getTags());

            if(!nameIsSame || !tagsAreSame) {
                if(!nameIsSame) {
                    pageSpecificLinkage.setName(this.name);
                }
                if(!tagsAreSame) {
                    pageSpecificLinkage.setTags(this.tags);
                }

                // Without commit, the updated object goes back to the caller (create or save), and
                // the caller persists it.
                if(commit) {
                    try {
                        LOGGER.warn("Syncing {}", pageSpecificLinkage.toString());
                        return saveWithNoSync(subject, ResourceType.LINKAGE, pageSpecificLinkage);
                    } catch (MetaDataException e) {
                        // Retries with the same object, whose name and tags are already set, so
                        // the next attempt only repeats the save.
                        return internalSync(subject, pageSpecificLinkage, commit, attempts - 1);
                    } catch (ElementNotFoundException e) {
                        return internalSync(subject, pageSpecificLinkage, commit, attempts - 1);
                    } catch (StaleElementException e) {
                        // Retries against the latest stored version taken from the exception. If
                        // that version already matches, no further save happens.
                        return internalSync(subject, (PageSpecificLinkage)e.getLatest(), commit, attempts - 1);
                    }
                }
            }

            // Reached when the linkage was already in sync, or when commit is false.
            return pageSpecificLinkage;
        }
    }
}
