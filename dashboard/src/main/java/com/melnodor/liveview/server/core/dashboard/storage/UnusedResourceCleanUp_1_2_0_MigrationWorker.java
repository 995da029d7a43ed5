/*
 * Deletes pages and cards that nothing references, together with the permissions pointing at them,
 * as the migration tied to version 1.2.0. Dashboards are scanned first to collect referenced page
 * ids. Pages are then scanned: each unreferenced page is deleted with its dependents, while kept
 * pages contribute their card ids. Cards are scanned last, and unreferenced ones are deleted. The
 * scans must run in this order because each relies on the ids gathered by the one before it.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.DependentsProvider;
import com.melnodor.liveview.server.core.dashboard.models.DependentsProviderFactory;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Migration worker that removes all unused {@link Card} and {@link Page} objects from the database.
 * Uses {@link Dashboard#getPageIds()} to determine the set of used {@link Page}, and {@link Page#getCardIds()}
 * of the remaining pages to determine the set of used {@link Card}.
 * Unused pages are deleted together with their dependents; every deleted element also loses its permissions.
 */
public class UnusedResourceCleanUp_1_2_0_MigrationWorker extends ModelMigrationWorker {

    public UnusedResourceCleanUp_1_2_0_MigrationWorker() {
        super(new Version("1.2.0"));
    }

    @Override
    protected void migrate() throws StorageException {
        //
        // Clean-up unused PAGES and CARDS
        //
        logger.info("Scanning {} database for unused resources...", LVWebVersionInfo.INSTANCE.getComponentAsASCII());
        // Counts removed pages, cards and dependents; the permissions removed with them are not
        // counted.
        int deleted = 0;
        DependentsProviderFactory factory = new DependentsProviderFactory(persistentStoreFactory);
        // Used as sets: only the keys matter, and every value is TRUE.
        Map<String, Boolean> pageIds = new HashMap<String, Boolean>();
        Map<String, Boolean> cardIds = new HashMap<String, Boolean>();
        PersistentStore dashboardStore = persistentStoreFactory.getPersistentStore(ResourceType.DASHBOARD);
        PersistentStore pageStore = persistentStoreFactory.getPersistentStore(ResourceType.PAGE);
        PersistentStore cardStore = persistentStoreFactory.getPersistentStore(ResourceType.CARD);
        // The page and card scans are nested inside this block, so the dashboard iterator stays
        // open until the card scan has finished.
        try(CloseableIterator<Dashboard> dashboardIter = dashboardStore.load(null)) {
            while (dashboardIter.hasNext()) {
                Dashboard dashboard = dashboardIter.next();
                for (String pageId: dashboard.getPageIds()) {
                    pageIds.put(pageId, Boolean.TRUE);
                }
            }
            try(CloseableIterator<Page> pageIter = pageStore.load(null)) {
                DependentsProvider pageDependents = factory.getDependentProvider(ResourceType.PAGE);
                while (pageIter.hasNext()) {
                    Page page = pageIter.next();
                    // A page is kept if a dashboard lists it or if hasValidOgElemId is true;
                    // either condition alone prevents deletion.
                    if (!pageIds.containsKey(page.getId()) && !page.hasValidOgElemId()) {
                        //
                        // delete all dependents of the unused page
                        //
                        Map<ResourceType, Collection<? extends BaseModel>> deps = pageDependents.getDependents(page.getId());
                        Iterator<Entry<ResourceType, Collection<? extends BaseModel>>> depsIter = deps.entrySet().iterator();
                        while (depsIter.hasNext()) {
                            Entry<ResourceType, Collection<? extends BaseModel>> dep = depsIter.next();
                            PersistentStore dependentStore = persistentStoreFactory.getPersistentStore(dep.getKey());
                            Iterator<? extends BaseModel> elemIter = dep.getValue().iterator();
                            while (elemIter.hasNext()) {
                                BaseModel elem = elemIter.next();
                                try {
                                    delete(dependentStore, dep.getKey(), elem.getId());
                                    deleted++;
                                    logger.debug("Deleted unused {}...", elem);
                                } catch (ElementNotFoundException e) {
                                    logger.debug("Could not find unused {}...", elem);
                                }
                            }
                        }
                        //
                        // delete page and its permission
                        //
                        try {
                            delete(pageStore, ResourceType.PAGE, page.getId());
                            deleted++;
                            logger.debug("Deleted unused {}...", page);
                        } catch (ElementNotFoundException e) {
                            logger.debug("Could not find unused {}...", page);
                        }
                    } else {
                        // Only kept pages contribute card ids, so a card listed only by a deleted
                        // page is removed in the card scan. Example: page p1 is on no dashboard
                        // and lists card c1. p1 is deleted, c1 never enters cardIds, and c1 is
                        // deleted below unless its hasValidOgElemId is true.
                        for (String cardId: page.getCardIds()) {
                            cardIds.put(cardId, Boolean.TRUE);
                        }
                    }
                }
                // Must run after the page loop has finished, since cardIds is complete only then.
                try(CloseableIterator<Card> cardIter = cardStore.load(null)) {
                    while (cardIter.hasNext()) {
                        Card card = cardIter.next();
                        if (!cardIds.containsKey(card.getId()) && !card.hasValidOgElemId()) {
                            try {
                                delete(cardStore, ResourceType.CARD, card.getId());
                                deleted++;
                                logger.debug("Deleted unused {}...", card);
                            } catch (ElementNotFoundException e) {
                                logger.debug("Could not find unused {}...", card);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Deletions already done before the IOException are not undone.
            throw new StorageException("could not clean up unused pages and cards", e);
        } finally {
            // Runs on success and failure alike, so the log reports how many resources were
            // removed before any error.
            logger.info("Deleted {} unused resources from {} database...", deleted, LVWebVersionInfo.INSTANCE.getComponentAsASCII());
        }
    }

    /**
     * Removes every permission whose resourceType and resourceId match the element, then the
     * element itself. Example: delete(cardStore, CARD, "c1") removes the permissions with
     * resourceType CARD and resourceId c1, then card c1.
     */
    private void delete(PersistentStore store, ResourceType rType, String id) throws IOException, StorageException, ElementNotFoundException {
        PersistentStore permissionStore = persistentStoreFactory.getPersistentStore(ResourceType.PERMISSION);
        // get the dependent permission using the parent element's resourceId
        SearchQuery sq = new SearchQuery();
        sq.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, rType);
        sq.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, id);
        try(CloseableIterator<Permission> permissionIter = permissionStore.load(sq)) {
            while(permissionIter.hasNext()) {
                Permission perm = permissionIter.next();
                try {
                    // A permission reported as not found is logged and skipped, and the loop goes
                    // on with the rest.
                    permissionStore.delete(perm.getId());
                    logger.debug("Deleted unused {}...", perm);
                } catch (ElementNotFoundException e) {
                    logger.debug("Could not find {}...", perm);
                }
            }
            // Runs inside the try, so the permission iterator is closed afterwards. If the element
            // is missing, ElementNotFoundException reaches the caller after its permissions have
            // already been removed.
            store.delete(id);
        }
    }
}
