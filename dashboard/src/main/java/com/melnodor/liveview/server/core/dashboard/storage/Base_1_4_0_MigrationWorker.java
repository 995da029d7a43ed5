/*
 * Upgrades stored dashboard data to version 1.4.0. It fills in missing timestamps, splits legacy
 * per-author personalizations into individual personalization records, each with its own
 * permission, and replaces ids that are not UUIDs with random UUIDs across the stores. Stores come
 * from the inherited persistentStoreFactory, and messages go to the inherited logger. migrateIds
 * handles types in a fixed order: pages, linkages, dashboards, personalizations, then permissions.
 * Each later type rewrites its references using the old-to-new id maps built for the earlier
 * types. Store failures are rethrown as StorageException.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.IndividualPersonalization;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.Personalizations;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class Base_1_4_0_MigrationWorker extends ModelMigrationWorker {

    /**
     * Every subclass targets version 1.4.0, which is passed to ModelMigrationWorker.
     */
    public Base_1_4_0_MigrationWorker() {
        super(new Version("1.4.0"));
    }

    /**
     * Iterates everything the store's load(null) returns for one type and repairs missing
     * timestamps. A missing createdDate is set to the current time, and a missing modifiedDate is
     * set to createdDate. Each element is then saved back.
     */
    protected void upgradeElements(ResourceType type) throws StorageException {
        long createdDate;
        int count = 0;

        PersistentStore persistentStore = persistentStoreFactory.getPersistentStore(type);

        try (CloseableIterator<BaseModel> closeableIterator = persistentStore.load(null)) {
            while (closeableIterator.hasNext()) {
                BaseModel metaData = closeableIterator.next();
                // createdDate is fixed first so that a modifiedDate that is also missing copies
                // the new value; for example, both null at time 5000 gives createdDate =
                // modifiedDate = 5000.
                if (metaData.getCreatedDate() == null) {
                    createdDate = System.currentTimeMillis();
                    logger.warn("{} is missing createdDate, setting it to {}", metaData, createdDate);
                    metaData.setCreatedDate(createdDate);
                }
                if (metaData.getModifiedDate() == null) {
                    logger.warn("{} is missing modifiedDate, setting it to {}", metaData, metaData.getCreatedDate());
                    metaData.setModifiedDate(metaData.getCreatedDate());
                }
                // Every element is saved, even one that needed no change, and count includes all
                // of them, not only repaired ones.
                persistentStore.save(metaData, false);
                count++;
            }
            // Info level is used only when something was migrated, so an empty store produces only
            // debug output.
            if (count > 0) {
                logger.info("Migrated {} {}(s)...", count, type.toString());
            } else {
                logger.debug("Migrated {} {}(s)...", count, type.toString());
            }

        } catch (IOException | ElementNotFoundException | StaleElementException e) {
            // Try-with-resources has already closed the iterator before this wrap runs.
            throw new StorageException(e);
        }
    }

    /**
     * Turns each legacy Personalizations record into one IndividualPersonalization per override
     * and one per delete. Each of these gets a Permission giving its author the ANY value on it.
     * After that, the overriding elements are reassigned to that author, and the legacy store is
     * marked as migrated.
     */
    protected void migratePersonalizations() throws StorageException {
        int count;
        // Keyed by author. If two legacy records share an author, the later record's list replaces
        // the earlier one, so only its overriding elements get their author updated.
        Map<String, List<Resource>> personalizations = new HashMap<>();

        PersistentStore legacyPersonalizationsStore = persistentStoreFactory.getPersistentStore(ResourceType.LEGACY_PERSONALIZATIONS);
        PersistentStore individualPersonalizationsStore = persistentStoreFactory.getPersistentStore(ResourceType.PERSONALIZATIONS);
        PersistentStore permissionsStore = persistentStoreFactory.getPersistentStore(ResourceType.PERMISSION);

        try (CloseableIterator<Personalizations> closeableIterator = legacyPersonalizationsStore.load(null)) {

            while (closeableIterator.hasNext()) {
                // Only overrides add entries here; deletes have no overriding element whose author
                // must change.
                List<Resource> specificUserPersonalizations = new LinkedList<>();
                Personalizations legacyPersonalization = closeableIterator.next();
                // Reset for each legacy record, so the log line reports that record's overrides
                // plus deletes.
                count = 0;


                // Convert overrides
                for (Map.Entry<ResourceType, Map<String, String>> entry : legacyPersonalization.getOverrides().entrySet()) {
                    // Each override maps a resource id to the id of the element that replaces it,
                    // grouped by resource type; for example, {PAGE: {p1: p2}} becomes a
                    // personalization with resourceType PAGE, resourceId p1 and overridingId p2.
                    for (Map.Entry<String, String> overrideEntry : entry.getValue().entrySet()) {
                        IndividualPersonalization individualPersonalization = new IndividualPersonalization();
                        individualPersonalization.setAuthor(legacyPersonalization.getAuthor());
                        individualPersonalization.setCreatedDate(System.currentTimeMillis());
                        individualPersonalization.setModifiedDate(individualPersonalization.getCreatedDate());
                        individualPersonalization.setPrincipal(legacyPersonalization.getAuthor());
                        individualPersonalization.setResourceType(entry.getKey());
                        individualPersonalization.setResourceId(overrideEntry.getKey());
                        individualPersonalization.setOverridingId(overrideEntry.getValue());
                        individualPersonalization.setVersion(legacyPersonalization.getVersion());

                        // The personalization was built without an id, so the object returned by
                        // create is used from here on; its id is what the permission references.
                        individualPersonalization = (IndividualPersonalization) individualPersonalizationsStore.create(individualPersonalization);

                        Permission permission = new Permission();
                        permission.setAuthor(legacyPersonalization.getAuthor());
                        permission.setCreatedDate(System.currentTimeMillis());
                        permission.setModifiedDate(permission.getCreatedDate());
                        permission.setPrincipal(legacyPersonalization.getAuthor());
                        permission.setResourceType(ResourceType.PERSONALIZATIONS);
                        permission.setResourceId(individualPersonalization.getId());
                        permission.setVersion(individualPersonalization.getVersion());
                        // The permission targets the new personalization record itself, with the
                        // legacy author as principal.
                        permission.setValue(Permissions.generateValue(Permissions.ANY));

                        permissionsStore.create(permission);

                        // Records the overriding element so its author can be reassigned after all
                        // legacy records have been read.
                        specificUserPersonalizations.add(new Resource(individualPersonalization.getResourceType(), individualPersonalization.getOverridingId()));

                        count++;
                    }
                }

                // Convert deletes
                for (Map.Entry<ResourceType, Set<String>> entry : legacyPersonalization.getDeletes().entrySet()) {
                    for (String hiddenId : entry.getValue()) {
                        IndividualPersonalization individualPersonalization = new IndividualPersonalization();
                        individualPersonalization.setAuthor(legacyPersonalization.getAuthor());
                        individualPersonalization.setCreatedDate(System.currentTimeMillis());
                        individualPersonalization.setModifiedDate(individualPersonalization.getCreatedDate());
                        individualPersonalization.setPrincipal(legacyPersonalization.getAuthor());
                        individualPersonalization.setResourceType(entry.getKey());
                        individualPersonalization.setResourceId(hiddenId);
                        // A delete is stored as a personalization with no overriding id; it
                        // records only the hidden resource.
                        individualPersonalization.setOverridingId(null);
                        individualPersonalization.setVersion(legacyPersonalization.getVersion());

                        individualPersonalization = (IndividualPersonalization) individualPersonalizationsStore.create(individualPersonalization);

                        Permission permission = new Permission();
                        permission.setAuthor(legacyPersonalization.getAuthor());
                        permission.setCreatedDate(System.currentTimeMillis());
                        permission.setModifiedDate(permission.getCreatedDate());
                        permission.setPrincipal(legacyPersonalization.getAuthor());
                        permission.setResourceType(ResourceType.PERSONALIZATIONS);
                        permission.setResourceId(individualPersonalization.getId());
                        permission.setVersion(individualPersonalization.getVersion());
                        permission.setValue(Permissions.generateValue(Permissions.ANY));

                        permissionsStore.create(permission);

                        count++;

                    }
                }

                personalizations.put(legacyPersonalization.getAuthor(), specificUserPersonalizations);
                logger.info("Converted {}'s legacy personalizations to {} individual personalizations", legacyPersonalization.getAuthor(), count);
            }

            // Update author fields to match the authors' personalizations
            for (Map.Entry<String, List<Resource>> entry : personalizations.entrySet()) {
                // Second pass: each overriding element collected above is loaded from the store of
                // its own resource type.
                String principal = entry.getKey();
                count = 0;

                for (Resource creation : entry.getValue()) {
                    BaseModel baseModel = persistentStoreFactory.getPersistentStore(creation.getType()).loadById(creation.getId());
                    // Only elements whose author differs are saved, so count reports actual
                    // changes.
                    if (!baseModel.getAuthor().equals(principal)) {
                        baseModel.setAuthor(principal);
                        persistentStoreFactory.getPersistentStore(creation.getType()).save(baseModel, false);
                        count++;
                    }
                }

                logger.info("Updated author in {} elements(s) to {}...", count, principal);
            }

            // Marking comes only after both passes finish; an exception earlier leaves the legacy
            // store unmarked. The guard skips marking a store that is already marked.
            if (!legacyPersonalizationsStore.hasBeenMigrated()) {
                legacyPersonalizationsStore.markAsMigrated();
            }

        } catch (IOException | ElementNotFoundException | StaleElementException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Each replaceIds call returns only the ids it changed. A lookup miss in those maps therefore
     * means the reference was already a UUID and is kept as is.
     */
    protected void migrateIds() throws StorageException {
        try {
            // Per-type old-to-new id maps. The personalization and permission updaters pick a map
            // by the record's resourceType; a type with no map, such as PERMISSION, leaves the
            // record untouched.
            Map<ResourceType, Map<String, String>> replacedIdsByType = new HashMap<>();

            // Update page ids and store the replacements for future reference
            Map<String, String> replacedPageIds = replaceIds(ResourceType.PAGE, null);
            replacedIdsByType.put(ResourceType.PAGE, replacedPageIds);

            // Update linkages pageIds using the replacement page ids
            Map<String, String> replacedLinkageIds = replaceIds(ResourceType.LINKAGE, new InlineUpdater<PageSpecificLinkage>() {
                @Override
                public boolean update(PageSpecificLinkage baseModel) {
                    // Returns true only when the linkage's pageId was a replaced page id, so a
                    // linkage whose own id is already a UUID is saved only if this reference
                    // changed.
                    String pageId = baseModel.getPageId();
                    if (pageId != null) {
                        String guid = replacedPageIds.get(pageId);
                        if (guid != null) {
                            baseModel.setPageId(guid);
                            logger.info("Updated pageId in {} from {} to {}", baseModel, pageId, guid);
                            return true;
                        }
                    }
                    return false;
                }
            });
            replacedIdsByType.put(ResourceType.LINKAGE, replacedLinkageIds);

            // Update dashboards pageIds and defaultPageId using the replacement page ids
            // Store the replacements for future reference
            Map<String, String> replacedDashboardIds = replaceIds(ResourceType.DASHBOARD, new InlineUpdater<Dashboard>() {
                @Override
                public boolean update(Dashboard baseModel) {
                    // Both the default page and every entry of the page list are mapped. For
                    // example, pageIds [home, x] with only home replaced by g1 becomes [g1, x],
                    // and the order is kept.
                    boolean updated = false;

                    String defaultPageId = baseModel.getDefaultPageId();
                    if (defaultPageId != null) {
                        String guid = replacedPageIds.get(defaultPageId);
                        if (guid != null) {
                            baseModel.setDefaultPageId(guid);
                            logger.info("Updated defaultPageId in {} from {} to {}", baseModel, defaultPageId, guid);
                            updated = true;
                        }
                    }

                    List<String> pageIds = baseModel.getPageIds();
                    List<String> guidPageIds = new ArrayList<>(pageIds.size());
                    for (String pageId : pageIds) {
                        String guid = replacedPageIds.get(pageId);
                        if (guid != null) {
                            guidPageIds.add(guid);
                        } else {
                            guidPageIds.add(pageId);
                        }
                    }
                    // List equality compares element by element, so the list is replaced and
                    // logged only when at least one id changed.
                    if (!pageIds.equals(guidPageIds)) {
                        baseModel.setPageIds(guidPageIds);
                        logger.info("Updated pageIds in {} from {} to {}", baseModel, pageIds, guidPageIds);
                        updated = true;
                    }

                    return updated;
                }
            });
            replacedIdsByType.put(ResourceType.DASHBOARD, replacedDashboardIds);

            // Update personalizations resources and overrides using the replacement page/linkage/dashboard ids
            // Store the replacements for future reference
            Map<String, String> replacedPersonalizationIds = replaceIds(ResourceType.PERSONALIZATIONS, new InlineUpdater<IndividualPersonalization>() {
                @Override
                public boolean update(IndividualPersonalization baseModel) throws StorageException {
                    // The map is chosen by the type the personalization refers to.
                    // PERSONALIZATIONS has no entry yet during this call, so a personalization
                    // that refers to another personalization gets a null map and returns false.
                    Map<String, String> replacedIds = replacedIdsByType.get(baseModel.getResourceType());
                    if (replacedIds != null) {
                        String resourceId = baseModel.getResourceId();
                        if (resourceId != null) {
                            String resourceGUID = replacedIds.get(resourceId);
                            if (resourceGUID != null) {
                                baseModel.setResourceId(resourceGUID);
                                logger.info("Updated resourceId in {} from {} to {}", baseModel, resourceId, resourceGUID);
                                // resourceId now holds the new id if one was assigned, and that
                                // value is written into the overriding element's ogElemId below.
                                resourceId = resourceGUID;
                            }
                        }
                        String overridingId = baseModel.getOverridingId();
                        if (overridingId != null) {
                            String overridingGUID = replacedIds.get(overridingId);
                            if (overridingGUID != null) {
                                baseModel.setOverridingId(overridingGUID);
                                logger.info("Updated overridingId in {} from {} to {}", baseModel, overridingId, overridingGUID);
                                // The overriding element's type was processed earlier in this
                                // method, and that pass stored it under its new id, so the load
                                // below must use the new id.
                                overridingId = overridingGUID;
                            }

                            // Need to update overriding element's ogElemId value as well
                            PersistentStore pStore = persistentStoreFactory.getPersistentStore(baseModel.getResourceType());
                            // This load happens even when neither id changed. So every override
                            // whose type has a map gets its ogElemId rewritten, and the overriding
                            // element must be a BaseMetaData.
                            BaseMetaData overridingMetaData = (BaseMetaData) pStore.loadById(overridingId);

                            String ogElemId = overridingMetaData.getOgElemId();
                            // Points the overriding element back at the (possibly new) id of the
                            // resource it overrides, so the two stay linked after the change.
                            overridingMetaData.setOgElemId(resourceId);
                            try {
                                pStore.save(overridingMetaData, false);
                            } catch (StaleElementException | ElementNotFoundException e) {
                                throw new StorageException(e);
                            }
                            logger.info("Updated ogElemId in {} from {} to {}", overridingMetaData, ogElemId, resourceId);
                        }

                        // Returns true whenever the type has a map, even if no id changed, so such
                        // personalizations are always saved.
                        return true;
                    }
                    return false;
                }
            });
            replacedIdsByType.put(ResourceType.PERSONALIZATIONS, replacedPersonalizationIds);

            // Update permission resources using the replacement page/linkage/dashboard/personalization ids
            replaceIds(ResourceType.PERMISSION, new InlineUpdater<Permission>() {
                @Override
                public boolean update(Permission baseModel) {
                    // Permissions on personalizations resolve too, because PERSONALIZATIONS was
                    // added to the map just before this step.
                    Map<String, String> replacedIds = replacedIdsByType.get(baseModel.getResourceType());
                    if (replacedIds != null) {
                        String resourceId = baseModel.getResourceId();
                        // HashMap.get(null) returns null unless null is a key, so a null
                        // resourceId is left unchanged.
                        String guid = replacedIds.get(resourceId);
                        if (guid != null) {
                            baseModel.setResourceId(guid);
                            logger.info("Updated resourceId in {} from {} to {}", baseModel, resourceId, guid);
                            return true;
                        }
                    }
                    return false;
                }
            });

        } catch (IOException | ElementNotFoundException | StaleElementException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Walks every element of one type and gives any element whose id does not parse as a UUID a
     * new random UUID. It then runs the optional updater and persists the result. It returns each
     * replaced old id mapped to its new id, such as {page1 -> a random UUID}, and leaves unchanged
     * ids out.
     */
    private <T extends BaseModel> Map<String, String> replaceIds(ResourceType rType, InlineUpdater<T> inlineUpdater) throws IOException, StorageException, ElementNotFoundException, StaleElementException {
        Map<String, String> replacedIdsMap = new HashMap<>();
        PersistentStore pStore = persistentStoreFactory.getPersistentStore(rType);
        List<String> idsToBeDeleted = new LinkedList<>();

        try (CloseableIterator<T> closeableIterator = pStore.load(null)) {
            while (closeableIterator.hasNext()) {
                boolean idChanged = false;
                T baseModel = closeableIterator.next();
                // Captured before any change so the upgrade log can show the element as it was.
                String oldToString = baseModel.toString();

                String id = baseModel.getId();
                try {
                    // Used only as a check: an id that UUID.fromString cannot parse throws
                    // IllegalArgumentException, and that triggers replacement.
                    UUID.fromString(id);
                } catch (IllegalArgumentException e) {
                    String guid = UUID.randomUUID().toString();
                    baseModel.setId(guid);
                    replacedIdsMap.put(id, guid);
                    idChanged = true;
                }

                boolean modified = false;
                // The updater runs after the id change, so it sees the new id.
                if (inlineUpdater != null) {
                    modified = inlineUpdater.update(baseModel);
                }

                if (idChanged || modified) {
                    // An element with a new id is written as a fresh element through importModel,
                    // and its old id is queued for deletion. An element that kept its id but was
                    // changed by the updater is saved in place.
                    if (idChanged) {
                        idsToBeDeleted.add(id);
                        pStore.importModel(baseModel);
                        logger.info("Upgraded {} as {}", oldToString, baseModel);
                    } else {
                        pStore.save(baseModel, false);
                        logger.info("Updated {}", baseModel);
                    }
                }
            }
        }

        // Delete all of the ids that were updated
        for (String id : idsToBeDeleted) {
            // Runs after the loop and after the iterator has closed, removing each old-id copy
            // that importModel left behind.
            pStore.delete(id);
        }

        return replacedIdsMap;
    }

    /**
     * Per-type hook used by migrateIds. It returns true when it changed the model, so that
     * replaceIds persists it, and it may throw StorageException when it accesses a store.
     */
    private interface InlineUpdater<T extends BaseModel> {
        boolean update(T model) throws StorageException;
    }

}
