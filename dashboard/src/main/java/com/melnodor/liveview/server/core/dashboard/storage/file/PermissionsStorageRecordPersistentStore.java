/*
 * Keeps a store of permissions in memory, grouped by principal, and writes each principal's
 * permissions back as one StorageRecord whenever any of them changes. Three maps stay in step:
 * cache maps id to permission, bucketCache maps principal to its bucket, and idToPrincipalIndex
 * maps id to principal. setRecordPersistor must be called before start, and start must run before
 * any other operation, since it fills the maps and registers a listener that applies record
 * changes reported by the persistor. Every write takes the write lock of each principal whose
 * bucket it changes.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ReadWriteLockProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PersistentStore for permissions. All permissions of the same principal are grouped and saved
 * together as a single StorageRecord named after that principal.
 */
public class PermissionsStorageRecordPersistentStore extends PersistentStore
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionsStorageRecordPersistentStore.class);

	/**
	 * Serves all reads (loads, searches, stale checks); callers only ever get clones or shells of
	 * these objects.
	 */
	protected ConcurrentHashMap<String, BaseModel> cache;
	/**
	 * One bucket per principal, each mirroring the saved record named after that principal.
	 */
	private Map<String, PrincipalBasedPermissionsBucket> bucketCache;
	/**
	 * Finds the bucket that holds an id; updates and deletes rely on it to reach the stored
	 * principal, which may differ from the principal on the incoming model.
	 */
	private Map<String, String> idToPrincipalIndex;
	/**
	 * Reads and writes the records; it is null until setRecordPersistor, and the lifecycle methods
	 * throw IllegalStateException in that case.
	 */
	protected StorageRecordPersistor recordPersistor;
	/**
	 * Hands out one read-write lock per principal name, keeping at most RESOURCE_LOCKS_CACHE_SIZE
	 * of them with least-recently-used eviction.
	 */
	private ReadWriteLockProvider<String> lockProvider = new ReadWriteLockProvider<String>(ReadWriteLockProvider.EVICTING_POLICY.LRU, LVWebProperties.RESOURCE_LOCKS_CACHE_SIZE);

	public PermissionsStorageRecordPersistentStore(ResourceType type, StorageSchema schema) throws StorageException
	{
		super(type, schema);
	}

	/**
	 * Returns this store so the call can be chained; a null persistor is rejected at once rather
	 * than failing later in start.
	 */
	public PersistentStore setRecordPersistor(StorageRecordPersistor recordPersistor)
	{
		if (recordPersistor == null)
		{
			throw new IllegalArgumentException();
		}
		this.recordPersistor = recordPersistor;
		return this;
	}

	@Override
	public boolean exists() throws StorageException
	{
		if (recordPersistor == null)
		{
			throw new IllegalStateException();
		}
		return recordPersistor.exists(schema.getStorageName());
	}

	@Override
	public boolean hasBeenMigrated() throws StorageException
	{
		if (recordPersistor == null)
		{
			throw new IllegalStateException();
		}
		// Migration state is known only by whether a record store under the post-migration name
		// exists, which markAsMigrated produces by renaming.
		return recordPersistor.exists(schema.getPostMigrationStorageName());
	}

	@Override
	public void markAsMigrated() throws StorageException
	{
		if (recordPersistor == null)
		{
			throw new IllegalStateException();
		}
		recordPersistor.rename(schema.getPostMigrationStorageName());
	}

	@Override
	public void start() throws StorageException
	{
		if (recordPersistor == null)
		{
			throw new IllegalStateException();
		}
		// Every start rebuilds all three maps from storage.
		// Concurrent maps, since writers of different principals change them under different locks.
		this.bucketCache = new ConcurrentHashMap<String, PrincipalBasedPermissionsBucket>();
		this.idToPrincipalIndex = new ConcurrentHashMap<String, String>();
		this.cache = new ConcurrentHashMap<String, BaseModel>();
		// Each record holds one principal's BulkPermissions, and createBucket registers its bucket
		// in bucketCache while the scan runs.
		Iterator<StorageRecord> storedRecordIterator = recordPersistor.scan();
		while (storedRecordIterator.hasNext())
		{
			StorageRecord record = storedRecordIterator.next();
			BulkPermissions bulkPermissions = (BulkPermissions) record.getData();
			PrincipalBasedPermissionsBucket bucket = createBucket(record.getName(), bulkPermissions, record.lastModified());
			Iterator<Permission> permissionsIterator = bucket.getPermissionsIterator();
			while (permissionsIterator.hasNext())
			{
				Permission permission = permissionsIterator.next();
				String id = permission.getId();
				// A permission stored under another principal's record would leave the two maps
				// pointing at different buckets, so start fails instead.
				if (!permission.getPrincipal().equals(record.getName()))
				{
					throw new StorageException(String.format("Incompatible principals, expecting %s , found %s", record.getName(), permission.getPrincipal()));
				}
				this.idToPrincipalIndex.put(id, record.getName());
				// Ids must be unique across all principals; a repeat aborts start with a
				// StorageException.
				if (this.cache.containsKey(id))
				{
					throw new StorageException(String.format("Duplicate id[%s] between existing %s and new %s", id, this.cache.get(id), permission));
				}
				this.cache.put(id, permission);
			}
		}
		// The listener keeps the maps in step with record changes reported by the persistor; its
		// errors are logged and never reach the persistor.
		this.recordPersistor.addListener(new StorageRecordChangeListener()
		{
			@Override
			public void added(StorageRecord record)
			{
				String principal = record.getName();
				// A principal already in bucketCache is skipped, which includes a new principal
				// whose bucket doCreateOnly registered before saving the record.
				if (bucketCache.containsKey(principal))
				{
					return;
				}
				try
				{
					lockProvider.getLock(principal).writeLock().lock();
					BulkPermissions bulkPermissions = (BulkPermissions) record.getData();
					PrincipalBasedPermissionsBucket bucket = createBucket(principal, bulkPermissions, record.lastModified());
					Iterator<Permission> permissionsIterator = bucket.getPermissionsIterator();
					while (permissionsIterator.hasNext())
					{
						Permission permission = permissionsIterator.next();
						String id = permission.getId();
						if (!permission.getPrincipal().equals(record.getName()))
						{
							throw new StorageException(String.format("Incompatible principals, expecting %s , found %s", record.getName(), permission.getPrincipal()));
						}
						idToPrincipalIndex.put(id, record.getName());
						if (cache.containsKey(id))
						{
							throw new StorageException(String.format("Duplicate id[%s] between existing %s and new %s", id, cache.get(id), permission));
						}
						cache.put(id, permission);
					}
				}
				catch (StorageException e)
				{
					LOGGER.error(e.getMessage(), e);
				}
				finally
				{
					lockProvider.getLock(principal).writeLock().unlock();
				}
			}

			@Override
			public void modified(StorageRecord record)
			{
				String principal = record.getName();
				PrincipalBasedPermissionsBucket bucket = bucketCache.get(principal);
				// Ignore notifications for changes this store has already applied
				if (bucket.lastModifiedDate == record.lastModified())
				{
					return;
				}
				try
				{
					lockProvider.getLock(principal).writeLock().lock();
					// The old bucket is dropped and rebuilt from the record, so its entries are
					// first taken out of the cache and index.
					Iterator<Permission> iterator = bucketCache.remove(principal).getPermissionsIterator();
					while (iterator.hasNext())
					{
						Permission permission = iterator.next();
						idToPrincipalIndex.remove(permission.getId());
						// The two-argument remove drops the entry only if the id still maps to
						// this same object.
						cache.remove(permission.getId(), permission);
					}
					BulkPermissions bulkPermissions = (BulkPermissions) record.getData();
					PrincipalBasedPermissionsBucket updatedBucket = createBucket(principal, bulkPermissions, record.lastModified());
					iterator = updatedBucket.getPermissionsIterator();
					while (iterator.hasNext())
					{
						Permission permission = iterator.next();
						String id = permission.getId();
						idToPrincipalIndex.put(id, record.getName());
						if (cache.containsKey(id))
						{
							throw new StorageException(String.format("Duplicate id[%s] between existing %s and new %s", id, cache.get(id), permission));
						}
						cache.put(id, permission);
					}
				}
				catch (StorageException e)
				{
					LOGGER.error(e.getMessage(), e);
				}
				finally
				{
					lockProvider.getLock(principal).writeLock().unlock();
				}
			}

			@Override
			public void deleted(String name)
			{
				try
				{
					lockProvider.getLock(name).writeLock().lock();
					// Removes the principal's bucket and then each of its ids from the cache and
					// index.
					PrincipalBasedPermissionsBucket bucket = bucketCache.remove(name);
					Iterator<Permission> iterator = bucket.getPermissionsIterator();
					while (iterator.hasNext())
					{
						Permission permission = iterator.next();
						idToPrincipalIndex.remove(permission.getId());
						cache.remove(permission.getId());
					}
				}
				finally
				{
					lockProvider.getLock(name).writeLock().unlock();
				}
			}
		});
	}

	@Override
	public void importModel(BaseModel data) throws StorageException
	{
		// Imports follow the create path, so an id already in use is rejected and a missing id
		// gets a UUID.
		create(data);
	}

	@Override
	protected BaseModel doCreate(BaseModel data) throws StorageException
	{
		// A null id skips this check; doCreateOnly assigns a new id.
		if (data.getId() != null && cache.containsKey(data.getId()))
		{
			throw new StorageException(String.format("%s[%s] is already in use", type.toString(), data.getId()));
		}
		Permission permission = (Permission) data;
		PrincipalBasedPermissionsBucket principalPermissions = bucketCache.get(permission.getPrincipal());
		// Only a warning here: doCreateOnly replaces the principal's existing permission for that
		// resource. doProcess rejects the same case.
		if (principalPermissions != null && principalPermissions.getPermissionByResourceId(permission.getResourceType(), permission.getResourceId()) != null)
		{
			LOGGER.warn(String.format("Permissions for %s[%s] already exist for %s", permission.getResourceType().toString(), permission.getResourceId(), permission.getPrincipal()));
		}
		try
		{
			lockProvider.getLock(permission.getPrincipal()).writeLock().lock();
			return doCreateOnly(data);
		}
		finally
		{
			lockProvider.getLock(permission.getPrincipal()).writeLock().unlock();
		}
	}

	private BaseModel doCreateOnly(BaseModel data) throws StorageException
	{
		try
		{
			// Works on a clone, so the cache never shares an object with the caller.
			BaseModel saveData = ModelCloner.clone(data);
			if (saveData.getId() == null)
			{
				// A random UUID string, for example when importModel passes a permission with no
				// id.
				saveData.setId(UUID.randomUUID().toString());
			}
			Permission permission = (Permission) saveData;
			PrincipalBasedPermissionsBucket bucket = bucketCache.get(permission.getPrincipal());
			if (bucket == null)
			{
				// A first permission for a principal starts an empty bucket, already listed in
				// bucketCache, that saveBucket then writes as a new record.
				bucket = createBucket(permission.getPrincipal(), new BulkPermissions(), System.currentTimeMillis());
			}
			// The bucket keeps one permission per resource, so one already held for it is replaced
			// in the cache and index as well as in the saved record.
			Permission replaced = bucket.getPermissionByResourceId(permission.getResourceType(), permission.getResourceId());
			if (replaced != null)
			{
				bucket.removePermission(replaced);
				cache.remove(replaced.getId());
				idToPrincipalIndex.remove(replaced.getId());
			}
			bucket.addPermission(permission);
			// The record is written before the cache and index change, so a failed save leaves the
			// cache without the new entry.
			saveBucket(permission.getPrincipal(), bucket);
			cache.put(saveData.getId(), saveData);
			idToPrincipalIndex.put(saveData.getId(), permission.getPrincipal());
			// The caller's object gets the assigned id and is returned; the stored clone stays
			// private.
			data.setId(saveData.getId());
			return data;
		}
		catch (ModelCloningException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public CloseableIterator<BaseModel> loadShells(SearchQuery searchQuery) throws StorageException
	{
		// Filters every cached permission, not the records on disk; a permission whose evaluation
		// throws is logged and left out rather than failing the search.
		SearchQueryExecutor queryExecutor = new SearchQueryExecutor(searchQuery, propertyAccessor);
		List<BaseModel> list = new LinkedList<BaseModel>();
		for (BaseModel metaData : cache.values())
		{
			try
			{
				if (queryExecutor.isAcceptable(metaData))
				{
					// Shells carry only the schema's system fields; see createShell.
					list.add(createShell(metaData));
				}
			}
			catch (Exception e)
			{
				LOGGER.warn(String.format("Failed to evaluate %s against %s", metaData.toString(), searchQuery.toString()), e);
			}
		}
		return new ListBasedCloseableIterator<BaseModel>(list);
	}

	@Override
	public CloseableIterator<BaseModel> load(SearchQuery searchQuery) throws StorageException
	{
		SearchQueryExecutor queryExecutor = new SearchQueryExecutor(searchQuery, propertyAccessor);
		List<BaseModel> list = new LinkedList<BaseModel>();
		for (BaseModel metaData : cache.values())
		{
			try
			{
				if (queryExecutor.isAcceptable(metaData))
				{
					// Full clones, so callers may change results without touching the cache.
					list.add(ModelCloner.clone(metaData));
				}
			}
			catch (Exception e)
			{
				LOGGER.warn(String.format("Failed to evaluate %s against %s", metaData.toString(), searchQuery.toString()), e);
			}
		}
		return new ListBasedCloseableIterator<BaseModel>(list);
	}

	@Override
	public BaseModel loadById(String id) throws StorageException
	{
		try
		{
			BaseModel element = cache.get(id);
			if (element == null)
			{
				return null;
			}
			// Returns null for an unknown id instead of throwing, unlike doSave and doDelete.
			return ModelCloner.clone(element);
		}
		catch (ModelCloningException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public BaseModel loadShellById(String id) throws StorageException
	{
		// Goes through loadById, so the shell is built from a clone.
		BaseModel metaData = this.loadById(id);
		if (metaData == null)
		{
			return null;
		}
		return createShell(metaData);
	}

	@Override
	protected BaseModel doSave(BaseModel data, boolean updateModifiedDate) throws StorageException, ElementNotFoundException, StaleElementException
	{
		// The stored copy gives the principal whose lock is taken, which may differ from the
		// principal on the incoming data.
		Permission permission = (Permission) this.cache.get(data.getId());
		if (permission == null)
		{
			throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, data.getId()));
		}
		try
		{
			lockProvider.getLock(permission.getPrincipal()).writeLock().lock();
			// Optimistic check: stored date 200 and incoming 150 fails with a clone of the stored
			// copy, while equal dates pass.
			if (data.getModifiedDate() < permission.getModifiedDate())
			{
				throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, data.getId()), ModelCloner.clone(permission));
			}
			return doSaveOnly(data, updateModifiedDate);
		}
		catch (ModelCloningException e)
		{
			throw new StorageException(e);
		}
		finally
		{
			lockProvider.getLock(permission.getPrincipal()).writeLock().unlock();
		}
	}

	protected BaseModel doSaveOnly(BaseModel data, boolean updateModifiedDate) throws StorageException
	{
		try
		{
			// Sets the date on the caller's object before cloning, so the stored clone carries the
			// new date.
			if (updateModifiedDate)
			{
				data.setModifiedDate(System.currentTimeMillis());
			}

			Permission permission = (Permission) ModelCloner.clone(data);
			String existingPrincipal = idToPrincipalIndex.get(permission.getId());
			// The bucket is found by the stored principal, not the one on the incoming data.
			PrincipalBasedPermissionsBucket bucket = bucketCache.get(existingPrincipal);
			Permission existingPermission = bucket.getPermissionById(permission.getId());
			// Same principal: remove then add, so a changed resource id leaves no stale entry
			// under the old resource.
			if (existingPermission.getPrincipal().equals(permission.getPrincipal()))
			{
				bucket.removePermission(existingPermission);
				bucket.addPermission(permission);
			}
			else
			{
				// The permission moves to another principal's bucket
				try
				{
					// This locks the principal receiving the permission while its bucket is changed;
					// the caller holds the lock of the principal losing it.
					lockProvider.getLock(permission.getPrincipal()).writeLock().lock();
					bucket.removePermission(existingPermission);
					PrincipalBasedPermissionsBucket receivingBucket = bucketCache.get(permission.getPrincipal());
					if (receivingBucket == null)
					{
						// The -1 stays only until saveBucket sets the saved record's time.
						receivingBucket = createBucket(permission.getPrincipal(), new BulkPermissions(), -1);
					}
					receivingBucket.addPermission(permission);
					saveBucket(permission.getPrincipal(), receivingBucket);
				}
				finally
				{
					lockProvider.getLock(permission.getPrincipal()).writeLock().unlock();
				}
			}
			// The losing (or unchanged) principal's record is written in both branches, after the
			// receiving record when the permission moves.
			saveBucket(existingPrincipal, bucket);
			idToPrincipalIndex.put(permission.getId(), permission.getPrincipal());
			cache.put(permission.getId(), permission);
			// The caller's object gets the saved time of the stored principal's record, whether or
			// not updateModifiedDate was set; the cached clone keeps the date it was cloned with.
			data.setModifiedDate(bucket.lastModifiedDate);
			return data;
		}
		catch (ModelCloningException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	protected void doDelete(String id) throws StorageException, ElementNotFoundException
	{
		// Unknown ids fail with ElementNotFoundException; a cached id with no index entry returns
		// without deleting anything.
		if (!cache.containsKey(id))
		{
			throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
		}
		String principal = idToPrincipalIndex.get(id);
		if (principal != null)
		{
			try
			{
				lockProvider.getLock(principal).writeLock().lock();
				doDeleteOnly(id);
			}
			finally
			{
				lockProvider.getLock(principal).writeLock().unlock();
			}
		}
	}

	protected void doDeleteOnly(String id) throws StorageException
	{
		// Reads the index again, now under the lock, because doProcess calls this directly.
		String principal = idToPrincipalIndex.get(id);
		if (principal != null)
		{
			PrincipalBasedPermissionsBucket bucket = bucketCache.get(principal);
			Permission permissionById = bucket.getPermissionById(id);
			// Only a permission found in the bucket causes a save and removal from the maps; the
			// debug line is logged either way.
			if (permissionById != null)
			{
				bucket.removePermission(permissionById);
				saveBucket(principal, bucket);
				idToPrincipalIndex.remove(id);
				cache.remove(id);
			}
			LOGGER.debug("Deleted {}[id={}]", type, id);
		}
	}

	@Override
	protected void doDelete() throws StorageException
	{
		// Drops the whole record store, but only when no record remains, which means every
		// principal's permissions were deleted first.
		if (this.recordPersistor.scan().hasNext())
		{
			throw new StorageException(String.format("%s has elements in storage", type.toString()));
		}
		this.recordPersistor.delete();
	}

	@Override
	protected Batch doProcess(Batch batch) throws StorageException, ElementNotFoundException, StaleElementException
	{
		// The whole batch runs under the locks of every principal whose bucket it changes, taken in
		// sorted order.
		Set<String> principals = getPrincipals(batch);
		try
		{
			for (String principal : principals)
			{
				lockProvider.getLock(principal).writeLock().lock();
			}
			// All three checks run before any change, so a rejected batch leaves storage and maps
			// as they were.
			for (BaseModel data : batch.getCreations())
			{
				Permission permission = (Permission) data;
				PrincipalBasedPermissionsBucket principalPermissions = bucketCache.get(permission.getPrincipal());
				if (principalPermissions != null && principalPermissions.getPermissionByResourceId(permission.getResourceType(), permission.getResourceId()) != null)
				{
					throw new StorageException(String.format("Permissions for %s[%s] already exist for %s", permission.getResourceType().toString(), permission.getResourceId(), permission.getPrincipal()));
				}
			}
			// The same existence and stale checks as doSave, applied to each update.
			for (BaseModel data : batch.getUpdates())
			{
				Permission permission = (Permission) cache.get(data.getId());
				if (permission == null)
				{
					throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, data.getId()));
				}
				if (data.getModifiedDate() < permission.getModifiedDate())
				{
					throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, data.getId()), ModelCloner.clone(permission));
				}
			}
			for (BaseModel data : batch.getDeletes())
			{
				Permission permission = (Permission) cache.get(data.getId());
				if (permission == null)
				{
					throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, data.getId()));
				}
				if (data.getModifiedDate() < permission.getModifiedDate())
				{
					throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, data.getId()), ModelCloner.clone(permission));
				}
			}
			// The result holds the returned models in the order creations, updates, deletes, under
			// the same resource type and identifier as the input.
			Batch processedBatch = new Batch(batch.getResourceType(), batch.getIdentifier());
			for (BaseModel data : batch.getCreations())
			{
				processedBatch.addCreation(doCreateOnly(data));
			}
			for (BaseModel data : batch.getUpdates())
			{
				processedBatch.addUpdate(doSaveOnly(data, true));
			}
			for (BaseModel data : batch.getDeletes())
			{
				doDeleteOnly(data.getId());
				// Deletes report a clone of the caller's model, since doDeleteOnly returns
				// nothing.
				processedBatch.addDelete(ModelCloner.clone(data));
			}
			return processedBatch;
		}
		catch (ModelCloningException e)
		{
			throw new StorageException(e);
		}
		finally
		{
			for (String principal : principals)
			{
				lockProvider.getLock(principal).writeLock().unlock();
			}
		}
	}

	private Set<String> getPrincipals(Batch batch)
	{
		// A TreeSet removes repeats and gives a fixed sorted order, so two batches sharing
		// principals take their locks in the same order. An update moving id X from bob to alice
		// yields {alice, bob}.
		Set<String> principals = new TreeSet<String>();
		Iterator<BaseModel> iterator = batch.getCreations().iterator();
		while (iterator.hasNext())
		{
			Permission permission = (Permission) iterator.next();
			principals.add(permission.getPrincipal());
		}
		// updated and deleted permissions also change the bucket of their stored principal
		List<BaseModel> changed = new ArrayList<BaseModel>(batch.getUpdates());
		changed.addAll(batch.getDeletes());
		for (BaseModel data : changed)
		{
			Permission permission = (Permission) data;
			principals.add(permission.getPrincipal());
			String storedPrincipal = idToPrincipalIndex.get(permission.getId());
			if (storedPrincipal != null)
			{
				principals.add(storedPrincipal);
			}
		}
		// A batch with no creations, updates or deletes is rejected before any lock is taken.
		if (principals.isEmpty())
		{
			throw new IllegalArgumentException();
		}
		return principals;
	}

	@Override
	public void stop()
	{
		// Only the cache is cleared here; bucketCache and the index are replaced on the next
		// start.
		this.recordPersistor.close();
		this.cache.clear();
	}

	private PrincipalBasedPermissionsBucket createBucket(String principal, BulkPermissions bulkPermissions, long lastModified)
	{
		// Registers the bucket at once, before any record exists for it.
		PrincipalBasedPermissionsBucket bucket = new PrincipalBasedPermissionsBucket(bulkPermissions, lastModified);
		bucketCache.put(principal, bucket);
		return bucket;
	}

	private void saveBucket(String principal, PrincipalBasedPermissionsBucket bucket) throws StorageException
	{
		// The whole bucket is written as one record named after the principal, stamped with the
		// current time.
		StorageRecord storageRecord = recordPersistor.saveRecord(new StorageRecord(principal, bucket.createBulkPermissions(), System.currentTimeMillis()));
		// Copying the record's time back lets the modified listener skip the notice for this
		// write.
		bucket.lastModifiedDate = storageRecord.lastModified();
	}

	/**
	 * Holds one principal's permissions under two indexes, by id and by resource type plus
	 * resource id, so a principal keeps at most one permission per resource; the two are changed
	 * only together.
	 */
	private class PrincipalBasedPermissionsBucket
	{
		private Long lastModifiedDate;
		private Map<ResourceType, Map<String, Permission>> permissionsByResourceId;
		private Map<String, Permission> permissionsById;

		PrincipalBasedPermissionsBucket(BulkPermissions bulkPermissions, Long lastModifiedDate)
		{
			this.lastModifiedDate = lastModifiedDate;
			this.permissionsByResourceId = new HashMap<ResourceType, Map<String, Permission>>();
			this.permissionsById = new HashMap<String, Permission>();
			// Pre-fills a map for every ResourceType, so get(type) never returns null for a valid
			// type.
			for (ResourceType type : ResourceType.values())
			{
				permissionsByResourceId.put(type, new HashMap<String, Permission>());
			}
			for (Map.Entry<ResourceType, List<Permission>> entry : bulkPermissions.entrySet())
			{
				Map<String, Permission> rTypePermissions = permissionsByResourceId.get(entry.getKey());
				for (Permission permission : entry.getValue())
				{
					// If the saved record lists two permissions for the same resource, the later
					// one wins in this index while both stay in permissionsById.
					rTypePermissions.put(permission.getResourceId(), permission);
					permissionsById.put(permission.getId(), permission);
				}
			}
		}

		void addPermission(Permission permission)
		{
			this.permissionsByResourceId.get(permission.getResourceType()).put(permission.getResourceId(), permission);
			this.permissionsById.put(permission.getId(), permission);
		}

		void removePermission(Permission permission)
		{
			this.permissionsByResourceId.get(permission.getResourceType()).remove(permission.getResourceId());
			this.permissionsById.remove(permission.getId());
		}

		Iterator<Permission> getPermissionsIterator()
		{
			return this.permissionsById.values().iterator();
		}

		Permission getPermissionByResourceId(ResourceType type, String id)
		{
			return this.permissionsByResourceId.get(type).get(id);
		}

		Permission getPermissionById(String id)
		{
			return this.permissionsById.get(id);
		}

		/**
		 * Builds a fresh snapshot with a list for each ResourceType, including empty ones, for
		 * saveBucket to write.
		 */
		BulkPermissions createBulkPermissions()
		{
			BulkPermissions bulkPermissions = new BulkPermissions();
			for (Map.Entry<ResourceType, Map<String, Permission>> entry : permissionsByResourceId.entrySet())
			{
				bulkPermissions.put(entry.getKey(), new ArrayList<Permission>(entry.getValue().values()));
			}
			return bulkPermissions;
		}

	}

	@SuppressWarnings("unchecked")
	protected <T extends BaseModel> T createShell(BaseModel data) throws StorageException
	{
		try
		{
			// Needs a public no-argument constructor on the type's class; any reflection or
			// property failure becomes a StorageException naming the source model.
			T shell = (T) type.getClazz().newInstance();
			// Copies only the schema's system fields; all other properties keep their defaults in
			// the shell.
			for (StorageSchema.Field field : schema.getSystemFields())
			{
				String propertyName = field.getPropertyName();
				propertyAccessor.set(shell, propertyName, propertyAccessor.get(data, propertyName));
			}
			shell.setType(type);
			return shell;
		}
		catch (Exception e)
		{
			throw new StorageException(String.format("could not create shell from %s", data.toString()), e);
		}
	}

}
