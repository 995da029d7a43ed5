/*
 * Persists dashboard models of one resource type as managed objects of a storage class and runs
 * each public operation (create, load, search, save with stale check, batch, delete, bulk import)
 * inside its own Transaction whose run method calls a matching *InTransaction helper. Models
 * travel as GenericBaseModel wrappers whose content is the dashboard BaseModel; convert and parse
 * switch between the two, and setBaseModelToSTM and getBaseModelFromSTM copy system fields, plus a
 * JSON byte payload when the schema has a content field, into and out of the stored object.
 * Searches turn equality conditions into key queries, using the key annotations scanned at
 * construction, or else scan the whole extent and filter with LDMSearchQueryExecutor. start runs
 * one bootstrap transaction that creates and deletes a throwaway record, and each helper times
 * itself into one of five PerformanceMetrics that stop logs at trace level.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyNullValueError;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.ModelPropertyAccessor;
import com.melnodor.liveview.server.core.dashboard.storage.ModelPropertyAccessorFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.IdUtils;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDMModelToLVWebModelTranslator;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDMPersistentStoreAugments;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model.LVWebBaseModelSTM;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.GenericBaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;
import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.liveview.server.persistence.store.dtm.DTMPersistentStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the translator interface itself, so convert and parse are the only bridge between the
 * wrapper form that the base store handles and the dashboard model form used for keys, fields and
 * JSON.
 */
class LVWebDTMPersistentStore extends DTMPersistentStore
		implements LDMPersistentStoreAugments, LDMModelToLVWebModelTranslator {

	final static Logger LOGGER = LoggerFactory.getLogger(LVWebDTMPersistentStore.class);

	/**
	 * This is the service which will be used during entity's creation.
	 */
	private static final String MANAGED_SERVICE_NAME = LVWebVersionInfo.INSTANCE.getVersion();

	/**
	 * Pairs the dashboard resource type with its storage schema; the schema's system fields and
	 * optional content field decide what is copied into each stored object.
	 */
	private LDM_LVWebResourceType ldmRTypeForLVWebRType;
	/**
	 * Fixed at construction: when true, the whole dashboard model is stored as JSON bytes through
	 * the base class, and when false only the schema's system fields are stored and read back.
	 */
	private boolean hasContentField;
	/**
	 * Reads and writes dashboard model properties by property name, while stmPropertyAccessor
	 * works on the stored object by storage field name; updateSTM and createLVWebModel use both.
	 */
	private ModelPropertyAccessor lvWebBaseModelPropertyAccessor;
	private STMPropertyAccessor stmPropertyAccessor;
	/**
	 * Ordered from most to fewest fields. KeyMetaInfo.matches needs an exact field count, so this
	 * order only decides which key wins among keys with the same number of fields.
	 */
	private List<KeyMetaInfo> keysMetaInfo;
	/**
	 * Serializes a dashboard model to bytes in serializeContent and reads those bytes back into
	 * the resource class in deserializeContent.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * One metric per helper kind; each helper starts a measurement and stops it in a finally
	 * block, so failed calls are timed as well.
	 */
	private PerformanceMetrics createMetrics = new PerformanceMetrics("create");
	private PerformanceMetrics updateMetrics = new PerformanceMetrics("update");
	private PerformanceMetrics deleteMetrics = new PerformanceMetrics("delete");
	private PerformanceMetrics queryByKeysMetrics = new PerformanceMetrics("querybykey");
	private PerformanceMetrics queryByExtentMetrics = new PerformanceMetrics("querybyextent");

	/**
	 * The order matters: the type and schema flags come first, then managedEntityClazz, because
	 * scanForKeys reads it, and the key list is sorted before any search can call translateQuery.
	 */
	public LVWebDTMPersistentStore(final LDM_LVWebResourceType ldmRTypeForLVWebRType,
			final Class<? extends LVWebBaseModelSTM> storageClass) throws StorageException {
		super(ldmRTypeForLVWebRType);
		this.ldmRTypeForLVWebRType = ldmRTypeForLVWebRType;
		this.hasContentField = this.ldmRTypeForLVWebRType.getLVWebStorageSchema().getContentField() != null;
		this.lvWebBaseModelPropertyAccessor = ModelPropertyAccessorFactory
				.getPropertyAccessor(this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().getClazz());
		this.stmPropertyAccessor = new STMPropertyAccessor(this.ldmRTypeForLVWebRType);

		// managedEntityClazz is inherited; every transaction helper, key query and log line in
		// this store reads it, so it must be set before the first of them runs.
		this.managedEntityClazz = storageClass;

		this.keysMetaInfo = this.scanForKeys(this.managedEntityClazz);
		// Sorting by field count and then reversing gives descending order; for example keys with
		// 1, 3 and 2 fields end up as 3, 2, 1.
		Collections.sort(this.keysMetaInfo);
		Collections.reverse(this.keysMetaInfo);

		this.registerManagedServices(MANAGED_SERVICE_NAME);
	}

	/**
	 * Walks up the class chain. Keys grouped in a KeyList come first, then Key annotations placed
	 * directly on the class, then the superclass's keys, so a subclass's keys come before
	 * inherited ones. The recursion ends when getSuperclass returns null.
	 */
	private List<KeyMetaInfo> scanForKeys(final Class<?> clazz) {
		final List<KeyMetaInfo> metaInfo = new LinkedList<KeyMetaInfo>();
		// check for "KeyList"
		final KeyList[] keyLists = clazz.getAnnotationsByType(KeyList.class);
		for (final KeyList keyList : keyLists) {
			for (final Key key : keyList.keys()) {
				metaInfo.add(new KeyMetaInfo(key));
			}
		}

		// Check for "Key"
		final Key[] keys = clazz.getAnnotationsByType(Key.class);
		for (final Key key : keys) {
			metaInfo.add(new KeyMetaInfo(key));
		}

		// scan the super
		final Class<?> superClazz = clazz.getSuperclass();
		if (superClazz != null) {
			metaInfo.addAll(this.scanForKeys(superClazz));
		}

		return metaInfo;
	}

	/**
	 * After the base start, one transaction creates a record with a random UUID and deletes it
	 * again in the finally block. The record never outlives that transaction, and any failure
	 * rolls the whole bootstrap back.
	 */
	@Override
	public void start() throws LiveViewException {
		super.start();
		// Bootstrapping the store for the given resource type
		Transaction tranx = new Transaction(String.format("%s::%s", "BOOTSTRAP",
				this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString())) {

			@Override
			protected void run() throws Rollback {
				String transientId = UUID.randomUUID().toString();
				boolean created = false;
				try {
					LOGGER.trace("Creating transient {}[id={}]", LVWebDTMPersistentStore.this.managedEntityClazz.getName(),
							transientId);
					// newInstance needs an accessible no-argument constructor on the resource
					// class; reflection failures and StorageException from the create are turned
					// into a Rollback.
					final BaseModel lvWebBaseModel = LVWebDTMPersistentStore.this.ldmRTypeForLVWebRType
							.getLVWebResourceTypeEnum().getClazz().newInstance();
					lvWebBaseModel.setId(transientId);
					LVWebDTMPersistentStore.this.createInTransaction(LVWebDTMPersistentStore.this.convert(lvWebBaseModel));
					created = true;
					LOGGER.trace("Created transient {}[id={}]", LVWebDTMPersistentStore.this.managedEntityClazz.getName(),
							transientId);
				} catch (InstantiationException | IllegalAccessException | StorageException e) {
					throw new Transaction.Rollback(e);
				} finally {
					// The created flag keeps the delete from running after a failed create;
					// deleting an id that was never created would throw ElementNotFoundException
					// from the finally block and replace the original failure.
					if (created) {
						LOGGER.trace("Deleting transient {}[id={}]",
								LVWebDTMPersistentStore.this.managedEntityClazz.getName(), transientId);
						try {
							LVWebDTMPersistentStore.this.deleteInTransaction(transientId);
						} catch (ElementNotFoundException e) {
							throw new Transaction.Rollback(e);
						}
						LOGGER.trace("Deleted transient {}[id={}]",
								LVWebDTMPersistentStore.this.managedEntityClazz.getName(), transientId);
					}
				}

			}
		};
		tranx.execute();
	}

	/**
	 * Rejects a non-blank GUID that loadById already finds (that check runs in its own earlier
	 * transaction), then runs preCreationRoutine and performs the create in a fresh transaction.
	 * The value preCreationRoutine returns is discarded here, so only the changes it makes to data
	 * itself reach the create.
	 */
	public com.melnodor.liveview.server.persistence.model.BaseModel doCreate(
			final com.melnodor.liveview.server.persistence.model.BaseModel data) throws LiveViewException {

		// A null, empty or whitespace-only GUID skips the duplicate check, because a new GUID is
		// assigned right after.
		if (data.getGuid() != null && !data.getGuid().trim().isEmpty()) {
			final com.melnodor.liveview.server.persistence.model.BaseModel existing = this.loadById(data.getGuid());
			if (existing != null) {
				throw new LiveViewException(LiveViewExceptionType.STORAGE_EXCEPTION,
						new Object[] { String.format("%s[%s] is already in use", this.type.toString(), data.getId()) });
			}
		}

		this.preCreationRoutine(data);
		try {
			return new Transaction(
					String.format("%s::%s::%s", DTMPersistentStore.DTM_OPERATION.CREATE.toString(),
							this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), data.getGuid())) {
				// Returned value
				com.melnodor.liveview.server.persistence.model.BaseModel returnData;

				@Override
				protected void run() throws Rollback {
					try {
						this.returnData = LVWebDTMPersistentStore.this.createInTransaction(data);
					} catch (final StorageException e) {
						throw new Transaction.Rollback(e);
					}
				}

				// The same pattern appears in each anonymous Transaction here: execute runs run,
				// which stores its result in a field, and the helper then returns that field to
				// the outer method.
				com.melnodor.liveview.server.persistence.model.BaseModel getData() {
					this.execute();
					return this.returnData;
				}
			}.getData();
		} catch (Transaction.InvocationRunException e) {
			// Unlike saveWithStaleCheck, this path does not unwrap the cause; any run failure
			// reaches the caller as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lets the base routine act first and then always overwrites the GUID with a freshly generated
	 * one, so a GUID set by the caller never survives creation.
	 */
	@Override
	protected com.melnodor.liveview.server.persistence.model.BaseModel preCreationRoutine(
			final com.melnodor.liveview.server.persistence.model.BaseModel data) {
		com.melnodor.liveview.server.persistence.model.BaseModel updatedData = super.preCreationRoutine(data);
		updatedData.setGuid(Util_LDM.getGUID());
		return updatedData;
	}

	/**
	 * Runs the lookup in its own transaction and returns null when no record has that GUID; a
	 * LiveViewException from conversion rolls the transaction back.
	 */
	@Override
	public com.melnodor.liveview.server.persistence.model.BaseModel loadById(final String guid) {
		return new Transaction(String.format("%s::%s::%s", DTMPersistentStore.DTM_OPERATION.LOAD.toString(),
				this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), guid)) {
			com.melnodor.liveview.server.persistence.model.BaseModel data = null;

			@Override
			protected void run() throws Rollback {
				try {
					LOGGER.debug("Loading {}[id={}]", LVWebDTMPersistentStore.this.managedEntityClazz.getName(), guid);
					this.data = LVWebDTMPersistentStore.this.loadByIdInTransaction(guid);
					LOGGER.debug("Loaded {}[id={}]", LVWebDTMPersistentStore.this.managedEntityClazz.getName(), guid);
				} catch (final LiveViewException e) {
					throw new Transaction.Rollback(e);
				}
			}

			com.melnodor.liveview.server.persistence.model.BaseModel getData() {
				this.execute();
				return this.data;
			}
		}.getData();
	}

	/**
	 * Wraps searchInTransaction in a query transaction; any exception, including the
	 * IllegalArgumentException translateQuery throws when no key matches, becomes a Rollback.
	 */
	@Override
	public List<com.melnodor.liveview.server.persistence.model.BaseModel> search(final SearchQuery searchQuery)
			throws LiveViewException {

		return new Transaction(String.format("%s::%s", DTMPersistentStore.DTM_OPERATION.QUERY.toString(),
				this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum())) {
			private List<com.melnodor.liveview.server.persistence.model.BaseModel> results;

			@Override
			protected void run() throws Rollback {
				try {
					this.results = LVWebDTMPersistentStore.this.searchInTransaction(searchQuery);
				} catch (final Exception e) {
					throw new Transaction.Rollback(e);
				}
			}

			List<com.melnodor.liveview.server.persistence.model.BaseModel> getData() {
				this.execute();
				return this.results;
			}
		}.getData();

	}

	/**
	 * Must be called inside an active transaction; it takes a read lock through the ById key and
	 * converts the stored object, or returns null when nothing matches.
	 */
	@Override
	public com.melnodor.liveview.server.persistence.model.BaseModel loadByIdInTransaction(final String guid)
			throws LiveViewException {
		com.melnodor.liveview.server.persistence.model.BaseModel baseModel = null;

		final LVWebBaseModelSTM lvWebBaseModelSTM = this.loadSTMByIdInTransaction(guid);
		if (lvWebBaseModelSTM != null) {
			LOGGER.debug("Found {}[id={}]", this.managedEntityClazz.getName(), guid);
			baseModel = this.getBaseModelFromSTM(lvWebBaseModelSTM);
		} else {
			LOGGER.debug("No record found for {}[id={}]", this.managedEntityClazz.getName(), guid);
		}
		return baseModel;
	}

	/**
	 * Chooses between two strategies. When translateQuery yields key queries, each one runs and
	 * its hits are gathered in a HashSet, so a record found by several OR branches is returned
	 * once; the conditions that could not be translated are then checked on each stored object.
	 * With no key queries, every instance in the extent is read-locked and tested against the full
	 * query. Results are converted to wrapper models before returning, and the key path keeps no
	 * particular order.
	 */
	@Override
	public List<com.melnodor.liveview.server.persistence.model.BaseModel> searchInTransaction(
			final SearchQuery searchQuery) throws LiveViewException {
		List<com.melnodor.liveview.server.persistence.model.BaseModel> results = new LinkedList<com.melnodor.liveview.server.persistence.model.BaseModel>();
		final List<SearchCondition> untranslatableConditions = new LinkedList<SearchCondition>();
		// Fills untranslatableConditions with every non-equality condition and returns one key
		// query per equality combination; the list is empty when there are no equality conditions.
		final List<KeyQuery<LVWebBaseModelSTM>> keyBasedQueries = this.translateQuery(searchQuery,
				untranslatableConditions);

		if (!keyBasedQueries.isEmpty()) {
			/**
			 * depending on the number of key queries and filters that needs to be applied,
			 * look up can be costlier inside transaction. Better to acccumulate the results
			 * then apply the residual filters, then convert to return time.
			 */
			Set<LVWebBaseModelSTM> localResults = new HashSet<LVWebBaseModelSTM>();
			for (final KeyQuery<LVWebBaseModelSTM> keyQuery : keyBasedQueries) {

				PerformanceMetrics.Measurement measurement = this.queryByKeysMetrics.createMeasurement();
				try {
					measurement.start();

					// toString(SearchQuery) sorts and formats every condition, so it is built only
					// when debug logging is enabled.
					if (LOGGER.isDebugEnabled()) {
						String searchQueryAsStr = toString(searchQuery);
						LOGGER.debug("Converted {} to {} for {} based on {}",
								new Object[] { searchQueryAsStr, keyQuery,
										this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(),
										this.managedEntityClazz });
					}
					final Iterable<? extends LVWebBaseModelSTM> stmRecords = keyQuery.getResults(LockMode.READLOCK);
					for (final LVWebBaseModelSTM stmRecord : stmRecords) {
						LOGGER.debug("Returning {}[id={}] for {}",
								new Object[] { this.managedEntityClazz.getName(), stmRecord.id, searchQuery });
						localResults.add(stmRecord);
					}
				} finally {
					measurement.stop();
				}
			}

			// Apply the filter if any
			if (!untranslatableConditions.isEmpty()) {
				final SearchQuery untranslatableQuery = new SearchQuery();
				untranslatableQuery.addConditions(untranslatableConditions);
				final LDMSearchQueryExecutor<StorageTransactionalModel> queryExecutor = new LDMSearchQueryExecutor<StorageTransactionalModel>(
						untranslatableQuery, this.stmPropertyAccessor);
				for (final LVWebBaseModelSTM localResult : localResults) {
					try {
						if (queryExecutor.isAcceptable(localResult)) {
							results.add(this.getBaseModelFromSTM(localResult));
						}
					} catch (Exception e) {
						// Failures from the filter or from conversion are rethrown through
						// LiveViewExceptionType.error, which ends the whole search.
						throw LiveViewExceptionType.error(e);
					}
				}
			} else {
				for (final LVWebBaseModelSTM localResult : localResults) {
					results.add(this.getBaseModelFromSTM(localResult));
				}
			}

		} else {

			PerformanceMetrics.Measurement measurement = this.queryByExtentMetrics.createMeasurement();
			try {
				measurement.start();

				if (LOGGER.isDebugEnabled()) {
					String searchQueryAsStr = toString(searchQuery);
					LOGGER.debug("Converted {} to extent query for {} based on {}",
							new Object[] { searchQueryAsStr, this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(),
									this.managedEntityClazz });
				}

				// create an executor for execution
				final LDMSearchQueryExecutor<StorageTransactionalModel> queryExecutor = new LDMSearchQueryExecutor<StorageTransactionalModel>(
						searchQuery, this.stmPropertyAccessor);
				// The extent is scoped with the same preferred query scope as the key queries and
				// read-locks each instance it visits.
				final Iterable<? extends StorageTransactionalModel> stmRecords = ManagedObject.extent(
						this.managedEntityClazz, this.preferredQueryScopeInTransaction(MANAGED_SERVICE_NAME),
						LockMode.READLOCK);
				for (final StorageTransactionalModel stmRecord : stmRecords) {
					try {
						if (queryExecutor.isAcceptable(stmRecord)) {
							LOGGER.debug("Returning {}[id={}] for {}",
									new Object[] { this.managedEntityClazz.getName(), stmRecord.id, searchQuery });
							results.add(this.getBaseModelFromSTM(stmRecord));
						}
					} catch (Exception e) {
						throw LiveViewExceptionType.error(e);
					}
				}

			} finally {
				measurement.stop();
			}

		}

		return results;
	}

	/**
	 * Builds a key query on the key named "ById" with the single field "id" and asks for one
	 * result under a read lock; loadByIdInTransaction treats a null result as not found.
	 */
	private LVWebBaseModelSTM loadSTMByIdInTransaction(final String guid) {

		LOGGER.debug("Loading {}[id={}]", this.managedEntityClazz.getName(), guid);
		KeyManager<? extends LVWebBaseModelSTM> keyMgr = new KeyManager<LVWebBaseModelSTM>();
		final KeyQuery<? extends LVWebBaseModelSTM> keyBasedQuery = keyMgr
				.createKeyQuery(this.managedEntityClazz.getName(), "ById");
		keyBasedQuery.setQueryScope(this.preferredQueryScopeInTransaction(MANAGED_SERVICE_NAME));
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("id", guid);
		keyBasedQuery.defineQuery(keyFieldValueList);

		return keyBasedQuery.getSingleResult(LockMode.READLOCK);

	}

	/**
	 * Rejects a null or empty GUID (whitespace is not trimmed here), runs preModificationRoutine
	 * outside the transaction, then saves within one. fireModified runs only after the transaction
	 * returns. A StorageException, ElementNotFoundException or StaleElementException that caused
	 * the rollback is unwrapped and rethrown as itself, and any other cause propagates as the
	 * InvocationRunException.
	 */
	@Override
	public com.melnodor.liveview.server.persistence.model.BaseModel saveWithStaleCheck(
			final com.melnodor.liveview.server.persistence.model.BaseModel data)
			throws LiveViewException, StaleElementException, ElementNotFoundException, StorageException {
		if (data.getGuid() == null || data.getGuid().isEmpty()) {
			final String exceptionState = String.format("Cannot save %s(%s) with null GUID",
					this.managedEntityClazz.getSimpleName(), data);
			LOGGER.warn(exceptionState);
			throw LiveViewExceptionType.CANNOT_SAVE_DATA_WITH_NULL_ID.error(exceptionState);
		}

		this.preModificationRoutine(data);
		try {
			final com.melnodor.liveview.server.persistence.model.BaseModel modifiedData = new Transaction(
					String.format("%s::%s::%s", DTMPersistentStore.DTM_OPERATION.MODIFY.toString(),
							this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), data.getGuid())) {
				com.melnodor.liveview.server.persistence.model.BaseModel returnData = null;

				@Override
				protected void run() throws Rollback {
					try {
						this.returnData = LVWebDTMPersistentStore.this.saveInTransaction(data);
					} catch (final StorageException | ElementNotFoundException | StaleElementException | IOException e) {
						throw new Transaction.Rollback(e);
					}
				}

				com.melnodor.liveview.server.persistence.model.BaseModel getData() {
					this.execute();
					return returnData;
				}
			}.getData();
			this.fireModified(data, modifiedData);
			return modifiedData;
		} catch (Transaction.InvocationRunException e) {
			if (e.getCause() instanceof StorageException) {
				throw (StorageException) e.getCause();
			} else if (e.getCause() instanceof ElementNotFoundException) {
				throw (ElementNotFoundException) e.getCause();
			} else if (e.getCause() instanceof StaleElementException) {
				throw (StaleElementException) e.getCause();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Applies the whole batch in one transaction: all creations, then all updates, then all
	 * deletes, so a failure at any step rolls back every earlier step. The returned Batch is new
	 * and holds the stored form of each creation and update and a clone of each deleted model.
	 */
	@Override
	public Batch process(final Batch batch)
			throws LiveViewException, StaleElementException, ElementNotFoundException, StorageException {
		try {
			return new Transaction(String.format("%s::%s::%s", DTMPersistentStore.DTM_OPERATION.MODIFY.toString(),
					this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), "BATCH")) {
				Batch processedBatch = null;

				@Override
				protected void run() throws Rollback {
					try {
						this.processedBatch = new Batch(batch.getResourceType(), batch.getIdentifier());
						for (BaseModel lvWebBaseModel : batch.getCreations()) {
							com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel = LVWebDTMPersistentStore.this
									.convert(lvWebBaseModel);
							// Each creation gets a fresh GUID from preCreationRoutine before it is
							// stored, as in doCreate.
							LVWebDTMPersistentStore.this.preCreationRoutine(ldmBaseModel);
							ldmBaseModel = LVWebDTMPersistentStore.this.createInTransaction(ldmBaseModel);
							this.processedBatch.addCreation(LVWebDTMPersistentStore.this.parse(ldmBaseModel));
						}
						for (BaseModel lvWebBaseModel : batch.getUpdates()) {
							com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel = LVWebDTMPersistentStore.this
									.convert(lvWebBaseModel);
							LVWebDTMPersistentStore.this.preModificationRoutine(ldmBaseModel);
							ldmBaseModel = LVWebDTMPersistentStore.this.saveInTransaction(ldmBaseModel);
							this.processedBatch.addUpdate(LVWebDTMPersistentStore.this.parse(ldmBaseModel));
						}
						for (BaseModel data : batch.getDeletes()) {
							LVWebDTMPersistentStore.this.deleteInTransaction(data.getId());
							// The model that was passed in is cloned, not read back from storage,
							// because the stored object is already gone.
							this.processedBatch.addDelete(ModelCloner.clone(data));
						}
					} catch (final StorageException | ElementNotFoundException | StaleElementException
							| ModelCloningException | IOException e) {
						throw new Transaction.Rollback(e);
					}
				}

				Batch getData() {
					this.execute();
					return this.processedBatch;
				}
			}.getData();
		} catch (Exception e) {
			// Unwraps the three storage exceptions the same way as saveWithStaleCheck; any other
			// exception is rethrown as it is.
			if (e.getCause() instanceof StorageException) {
				throw (StorageException) e.getCause();
			} else if (e.getCause() instanceof ElementNotFoundException) {
				throw (ElementNotFoundException) e.getCause();
			} else if (e.getCause() instanceof StaleElementException) {
				throw (StaleElementException) e.getCause();
			} else {
				throw e;
			}
		}

	}

	/**
	 * Deletes by GUID in its own transaction; a missing record rolls back with
	 * ElementNotFoundException as the cause.
	 */
	protected void doDelete(final String id) throws LiveViewException {
		Transaction tranx = new Transaction(String.format("%s::%s::%s", DTMPersistentStore.DTM_OPERATION.DELETE.toString(),
				this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), id)) {

			@Override
			protected void run() throws Rollback {
				try {
					LVWebDTMPersistentStore.this.deleteInTransaction(id);
				} catch (ElementNotFoundException e) {
					throw new Transaction.Rollback(e);
				}
			}
		};
		tranx.execute();
	}

	/**
	 * Must run inside a transaction. It builds the managed object through the storage class's
	 * String constructor, passing the wrapper's GUID, then fills it with setBaseModelToSTM. It
	 * returns the input model itself, not a reread copy, and reflection failures become a
	 * StorageException naming the storage class.
	 */
	private com.melnodor.liveview.server.persistence.model.BaseModel createInTransaction(
			final com.melnodor.liveview.server.persistence.model.BaseModel data) throws StorageException {
		PerformanceMetrics.Measurement measurement = this.createMetrics.createMeasurement();
		try {
			measurement.start();
			StorageTransactionalModel stm = this.managedEntityClazz.getConstructor(String.class)
					.newInstance(data.getGuid());
			this.setBaseModelToSTM(data, stm);
			LOGGER.debug("Created {}[id={}]...", this.managedEntityClazz.getName(), stm.id);
			return data;
		} catch (ReflectiveOperationException | IllegalArgumentException | SecurityException e) {
			throw new StorageException(String.format("creation of %s failed", this.managedEntityClazz.getSimpleName()),
					e);
		} finally {
			measurement.stop();
		}
	}

	/**
	 * Loads the stored object and rebuilds its dashboard model, then compares modified dates. For
	 * example, incoming 100 against stored 120 throws StaleElementException carrying the stored
	 * model, while equal dates pass. A missing record throws ElementNotFoundException. On success
	 * the stored object is overwritten and the input is returned.
	 */
	private com.melnodor.liveview.server.persistence.model.BaseModel saveInTransaction(
			final com.melnodor.liveview.server.persistence.model.BaseModel data)
			throws StorageException, ElementNotFoundException, StaleElementException, IOException {
		PerformanceMetrics.Measurement measurement = this.updateMetrics.createMeasurement();
		try {
			measurement.start();
			StorageTransactionalModel existingSTM = this.getStoredTransactionalModel(this.managedEntityClazz,
					data.getGuid());
			if (existingSTM == null) {
				throw new ElementNotFoundException(
						String.format("%s[id=%s] does not exist", this.type, data.getId()));
			}
			com.melnodor.liveview.server.persistence.model.BaseModel existingBaseModelFromSTM = this
					.getBaseModelFromSTM(existingSTM);
			final BaseModel incomingLVWebBaseModel = this.parse(data);
			final BaseModel existingLVWebBaseModel = this.parse(existingBaseModelFromSTM);
			if (incomingLVWebBaseModel.getModifiedDate() < existingLVWebBaseModel.getModifiedDate()) {
				throw new StaleElementException(String.format("%s[id=%s] is not up to date", this.type, data.getId()),
						existingLVWebBaseModel);
			}
			this.setBaseModelToSTM(data, existingSTM);
			LOGGER.debug("Saved {}[id={}]...", this.managedEntityClazz.getName(), existingSTM.id);
			return data;
		} finally {
			measurement.stop();
		}

	}

	/**
	 * The order matters. The wrapper's GUID and dates are first pushed into the dashboard model,
	 * so the JSON written next contains them. The base class then stores the serialized copy when
	 * the schema has a content field, system fields are copied, and KeyManager.updateIndexes runs
	 * last so key queries see the new field values. Checked failures become RuntimeException.
	 */
	@Override
	protected void setBaseModelToSTM(final com.melnodor.liveview.server.persistence.model.BaseModel baseModel,
			final StorageTransactionalModel stm) {
		try {
			this.syncLVWebBaseModel(baseModel);
			if (this.hasContentField) {
				super.setBaseModelToSTM(this.serializeContent(baseModel), stm);
			}
			this.updateSTM(stm, this.parse(baseModel));
			KeyManager.updateIndexes(stm);
		} catch (IOException | StorageException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * With a content field, the base class reads the wrapper and its byte payload is turned back
	 * into the resource class. Without one, a dashboard model is rebuilt from system fields alone,
	 * so properties outside those fields keep their defaults.
	 */
	@Override
	protected com.melnodor.liveview.server.persistence.model.BaseModel getBaseModelFromSTM(
			final StorageTransactionalModel stm) {
		try {
			if (this.hasContentField) {
				final com.melnodor.liveview.server.persistence.model.BaseModel baseModelFromSTM = super.getBaseModelFromSTM(stm);
				return this.deserializeContent(baseModelFromSTM, stm);
			} else {
				return this.convert(this.createLVWebModel(stm));
			}
		} catch (IOException e) {
			throw new RuntimeException(
					String.format("could not deserialize payload in %s[%s]", this.managedEntityClazz.getName(), stm.id),
					e);
		}
	}

	/**
	 * Must run inside a transaction. It looks the record up by GUID, throws
	 * ElementNotFoundException when none exists, and otherwise deletes the managed object. The id
	 * is copied first, and only that copy is used after the delete.
	 */
	private void deleteInTransaction(final String id) throws ElementNotFoundException {
		PerformanceMetrics.Measurement measurement = this.deleteMetrics.createMeasurement();
		try {
			measurement.start();
			StorageTransactionalModel stm = this.getStoredTransactionalModel(this.managedEntityClazz, id);
			if (stm == null) {
				throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", this.type, id));
			}
			final String stmId = stm.id;
			ManagedObject.delete(stm);
			LOGGER.debug("Deleted {}[id={}]...", this.managedEntityClazz.getName(), stmId);
		} finally {
			measurement.stop();
		}
	}

	/**
	 * Imports every model in one transaction. Each GUID is validated, and an existing record is
	 * handled by the policy: SKIP leaves it untouched, ABORT rolls back the whole import with
	 * status ABORT, and any other policy overwrites it. Unknown GUIDs are created directly,
	 * without preCreationRoutine, so they keep the imported GUID. Errors roll everything back with
	 * status ERROR, and listeners receive fireReseted only after a SUCCESS status.
	 */
	public DataStatus importdata(final List<com.melnodor.liveview.server.persistence.model.BaseModel> dataToImport,
			final ServerUtilityDataProvider.DATA_POLICY policy) {
		return new Transaction(String.format("%s::%s", DTMPersistentStore.DTM_OPERATION.IMPORT.toString(),
				this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum())) {
			DataStatus dataStatus;

			@Override
			protected void run() throws Rollback {
				LOGGER.info(String.format("Bulk import operation for '%s' started", LVWebDTMPersistentStore.this.type));
				try {
					Iterator<com.melnodor.liveview.server.persistence.model.BaseModel> baseModelIterator = dataToImport
							.iterator();

					while (baseModelIterator.hasNext()) {
						StorageTransactionalModel stm = null;
						com.melnodor.liveview.server.persistence.model.BaseModel baseModel = baseModelIterator.next();
						String guid = baseModel.getGuid();
						// Validation happens before the existence lookup; an invalid GUID throws,
						// is caught below and turns the whole import into an ERROR rollback.
						IdUtils.validateGUID(guid);

						// Is there an entity with this guid in the system?
						String resourceIdentifier = baseModel.getType().getExportableName();
						stm = LVWebDTMPersistentStore.this.getStoredTransactionalModel(LVWebDTMPersistentStore.this.managedEntityClazz, baseModel.getGuid());

						if (stm != null) {
							if (ServerUtilityDataProvider.DATA_POLICY.SKIP == policy) {
								LOGGER.debug(String.format("'%s' with GUID '%s' already exists,skipping as per the 'SKIP' policy",
										resourceIdentifier, guid));
								continue;
							} else if (ServerUtilityDataProvider.DATA_POLICY.ABORT == policy) {
								final String message = String.format(
										"'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy",
										resourceIdentifier, guid);
								LOGGER.warn(message);
								this.dataStatus = DataStatus.INSTANCE(DataStatus.STATUS.ABORT, message);
								throw new Rollback();
							} else {
								LOGGER.debug(String.format(
										"Overriding existing entity for '%s' with GUID '%s' as per the 'OVERRIDE' policy",
										resourceIdentifier, guid));
								LVWebDTMPersistentStore.this.setBaseModelToSTM(baseModel, stm);
							}
						} else {
							LOGGER.debug(String.format("Importing the entity '%s' with GUID '%s' ", resourceIdentifier, guid));
							// Only the id is cleared; the GUID from the import is kept and becomes
							// the new record's key through createInTransaction.
							baseModel.setId(null);
							LVWebDTMPersistentStore.this.createInTransaction(baseModel);
							LOGGER.debug(String.format("Imported the entity '%s' with GUID '%s' ", resourceIdentifier, guid));
						}

					}
					LOGGER.info(String.format("Bulk import operation for %s completed with success",
							LVWebDTMPersistentStore.this.type));
					this.dataStatus = DataStatus.SUCCESS_INSTANCE();

				} catch (IllegalArgumentException | SecurityException | LiveViewException | StorageException e) {
					final String message = String.format("Importing data for '%s' failed. Cause: '%s' ",
							LVWebDTMPersistentStore.this.type, e.getMessage());
					LOGGER.info(message);
					this.dataStatus = DataStatus.INSTANCE(DataStatus.STATUS.ERROR, message);
					throw new Rollback();
				}
			}

			DataStatus getData() {
				this.execute();
				// compareTo on the enum returns 0 only for the SUCCESS constant itself, so ABORT
				// and ERROR results never reset listeners.
				if (this.dataStatus.getStatus().compareTo(DataStatus.STATUS.SUCCESS) == 0) {
					LVWebDTMPersistentStore.this.fireReseted();
				}
				return this.dataStatus;
			}
		}.getData();
	}

	/**
	 * After the base stop, and only at trace level, logs count, name and average time for each of
	 * the five metrics; any Throwable from reporting is logged as a warning so it never makes stop
	 * fail.
	 */
	@Override
	public void stop() throws LiveViewException {
		super.stop();
		if (LOGGER.isTraceEnabled()) {
			try {
				for (PerformanceMetrics metric : Arrays.asList(this.createMetrics, this.updateMetrics, this.deleteMetrics,
						this.queryByKeysMetrics, this.queryByExtentMetrics)) {
					LOGGER.trace("{} {} {}(s) took an average of {} msecs", new Object[] { metric.getCount(), metric.getName(),
							this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), metric.getAverage() });
				}

			} catch (Throwable t) {
				LOGGER.warn("", t);
			}
		}
	}

	/**
	 * Turns equality conditions into field-value combinations, one per OR branch. For a=1, b=2,
	 * a=3: after a=1 the list is [{a:1}]; b=2 is added to every entry, giving [{a:1,b:2}]; because
	 * a repeats, each existing entry is cloned without a, adding {b:2}, and a=3 then fills only
	 * entries lacking a, so the result is [{a:1,b:2},{b:2,a:3}]. One key whose fields are exactly
	 * {a,b} is then chosen, and one key query is built per combination.
	 */
	private List<KeyQuery<LVWebBaseModelSTM>> translateQuery(SearchQuery query,
			List<SearchCondition> untranslateableConditions) {
		String index = null;
		List<KeyFieldValueListWrapper> keyValueList = new LinkedList<KeyFieldValueListWrapper>();
		if (query != null) {
			Set<String> queriedFields = new HashSet<String>();
			for (SearchCondition condition : query.getConditions()) {
				String fieldName = condition.getName();
				// If the field name is already found, that means there is at least one condition
				// which is joint with OR.
				// Here we only support the model fields which are having single value only i.e.
				// values are distinct and can't be repeated.
				if (queriedFields.contains(fieldName)) {
					// size is fixed before the loop, so only entries that existed before this
					// condition are cloned, not the clones being appended.
					for (int i = 0, size = keyValueList.size(); i < size; i++) {
						final KeyFieldValueListWrapper keyFieldValueList = keyValueList.get(i).clone();
						keyFieldValueList.remove(fieldName);
						keyValueList.add(keyFieldValueList);
					}
				}
				Object value = condition.getValue();
				if (value.getClass().isEnum()) {
					// enum values are queried by their string form
					value = String.valueOf(value);
				}
				if (condition.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) == 0) {
					queriedFields.add(fieldName);

					if (keyValueList.isEmpty()) {
						KeyFieldValueListWrapper keyFieldValueListWrapper = new KeyFieldValueListWrapper();
						keyFieldValueListWrapper.add(fieldName, value);
						keyValueList.add(keyFieldValueListWrapper);
						continue;
					}
					for (KeyFieldValueListWrapper keyFieldValueListWrapper : keyValueList) {
						if (!keyFieldValueListWrapper.contains(fieldName)) {
							keyFieldValueListWrapper.add(fieldName, value);
						}
					}
				} else {
					untranslateableConditions.add(condition);
				}

			}
			// A null query, or one without equality conditions, leaves index null, so an empty
			// list is returned and the caller falls back to an extent scan.
			if (!queriedFields.isEmpty()) {
				// check if we can do a key query
				for (KeyMetaInfo keyMetaInfo : this.keysMetaInfo) {
					// keysMetaInfo is in descending field-count order, and the first key whose
					// field set equals the queried set wins; {a,b} matches a key on (b,a) but not
					// one on (a,b,c).
					if (keyMetaInfo.matches(queriedFields)) {
						index = keyMetaInfo.key.name();
						break;
					}
				}

				// Equality conditions that no key covers fail here with an unchecked exception
				// instead of falling back to an extent scan.
				if (index == null) {
					// we have a problem as there is no suttable key to query
					throw new IllegalArgumentException(String.format("%s does not have a key matching %s",
							this.managedEntityClazz.getName(), queriedFields));
				}
			}

		}
		final List<KeyQuery<LVWebBaseModelSTM>> keyQueries = new LinkedList<KeyQuery<LVWebBaseModelSTM>>();
		if (index != null) {
			for (KeyFieldValueListWrapper keyFieldValueListWrapper : keyValueList) {
				KeyManager<LVWebBaseModelSTM> keyMgr = new KeyManager<LVWebBaseModelSTM>();
				final KeyQuery<LVWebBaseModelSTM> keyBasedQuery = keyMgr
						.createKeyQuery(this.managedEntityClazz.getName(), index);
				keyBasedQuery.setQueryScope(this.preferredQueryScopeInTransaction(MANAGED_SERVICE_NAME));
				keyBasedQuery.defineQuery(keyFieldValueListWrapper);
				keyQueries.add(keyBasedQuery);
			}
		}
		return keyQueries;
	}

	/**
	 * Holds one Key annotation with its field names; compareTo orders by field count alone, so
	 * keys with equal counts compare as equal.
	 */
	private class KeyMetaInfo implements Comparable<KeyMetaInfo> {
		private Key key;
		private List<String> fields;

		public KeyMetaInfo(final Key key) {
			this.key = key;
			this.fields = Arrays.asList(this.key.fields());
		}

		/**
		 * True only when both sides have the same size and every queried field is one of the key's
		 * fields; the caller passes a Set, so repeated names cannot inflate the size.
		 */
		public boolean matches(final Collection<String> fields) {
			return this.fields.size() == fields.size() && this.fields.containsAll(fields);
		}

		@Override
		public int compareTo(final KeyMetaInfo o) {
			return Integer.compare(this.fields.size(), o.fields.size());
		}
	}

	/**
	 * It helps to maintain the unique keys for finding the keys.
	 */
	private class KeyFieldValueListWrapper extends KeyFieldValueList implements Cloneable {

		/**
		 * Mirrors the added pairs by field name so contains, remove and clone can work; a second
		 * add for the same field replaces the map entry.
		 */
		private Map<String, Object> map = new HashMap<>();

		@Override
		public void add(String fieldName, Object value) throws KeyNullValueError {
			super.add(fieldName, value);
			map.put(fieldName, value);
		}

		/**
		 * Clears the underlying list and re-adds every remaining pair from the map, so the pairs
		 * come back in HashMap iteration order, not insertion order.
		 */
		public void remove(String fieldName) {
			super.clear();
			map.remove(fieldName);
			for (Map.Entry<String, Object> fieldValue : map.entrySet()) {
				super.add(fieldValue.getKey(), fieldValue.getValue());
			}

		}

		public boolean contains(String fieldName) {
			return map.containsKey(fieldName);
		}

		@Override
		public void clear() {
			super.clear();
			this.map.clear();
		}

		/**
		 * Builds the copy through add so both the underlying list and the map are filled; the
		 * value objects themselves are shared with the original.
		 */
		@Override
		public KeyFieldValueListWrapper clone() {
			KeyFieldValueListWrapper clone = new KeyFieldValueListWrapper();
			for (Map.Entry<String, Object> fieldValue : map.entrySet()) {
				clone.add(fieldValue.getKey(), fieldValue.getValue());
			}
			return clone;
		}
	}

	/**
	 * Wraps a dashboard model for the base store: author and dates are copied, the model's id
	 * becomes the GUID, and the model object itself becomes the content, so changes to either side
	 * are visible through the other.
	 */
	@Override
	public com.melnodor.liveview.server.persistence.model.BaseModel convert(BaseModel lvWebBaseModel) {
		GenericBaseModel generalPurposeBaseModel = new GenericBaseModel(-1L);
		generalPurposeBaseModel.setAuthor(lvWebBaseModel.getAuthor());
		generalPurposeBaseModel.setCreatedDate(lvWebBaseModel.getCreatedDate());
		generalPurposeBaseModel.setModifiedDate(lvWebBaseModel.getModifiedDate());
		generalPurposeBaseModel.setGuid(lvWebBaseModel.getId());
		generalPurposeBaseModel.setContent(lvWebBaseModel);

		return generalPurposeBaseModel;
	}

	/**
	 * Casts to GenericBaseModel, so any other BaseModel subtype throws ClassCastException, and
	 * returns the content object itself, which fails the cast when the content still holds
	 * serialized bytes.
	 */
	@Override
	public BaseModel parse(com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel) {

		GenericBaseModel generalPurposeBaseModel = (GenericBaseModel) ldmBaseModel;

		return (BaseModel) generalPurposeBaseModel.getContent();
	}

	/**
	 * The id is filled from the GUID only when the model has none, but the created and modified
	 * dates are always overwritten with the wrapper's, so the wrapper is the source of truth for
	 * dates.
	 */
	private void syncLVWebBaseModel(com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel) {
		GenericBaseModel incomingGBaseModel = (GenericBaseModel) ldmBaseModel;
		BaseModel lvWebBaseModel = (BaseModel) incomingGBaseModel.getContent();
		if (lvWebBaseModel.getId() == null) {
			lvWebBaseModel.setId(incomingGBaseModel.getGuid());
		}
		lvWebBaseModel.setCreatedDate(incomingGBaseModel.getCreatedDate());
		lvWebBaseModel.setModifiedDate(incomingGBaseModel.getModifiedDate());
	}

	/**
	 * Returns a new wrapper with the same GUID, author and dates whose content is the model as
	 * JSON bytes; the incoming wrapper is left as it was, and content that is already bytes is
	 * rejected.
	 */
	private com.melnodor.liveview.server.persistence.model.BaseModel serializeContent(
			final com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel) throws IOException {
		GenericBaseModel incomingGBaseModel = (GenericBaseModel) ldmBaseModel;
		if (incomingGBaseModel.getContent() instanceof byte[]) {
			throw new IllegalArgumentException("content is already serialized");
		}
		GenericBaseModel outgoingGBaseModel = new GenericBaseModel(-1L);

		outgoingGBaseModel.setGuid(incomingGBaseModel.getGuid());
		outgoingGBaseModel.setAuthor(incomingGBaseModel.getAuthor());
		outgoingGBaseModel.setCreatedDate(incomingGBaseModel.getCreatedDate());
		outgoingGBaseModel.setModifiedDate(incomingGBaseModel.getModifiedDate());

		BaseModel lvWebBaseModel = (BaseModel) incomingGBaseModel.getContent();
		outgoingGBaseModel.setContent(this.mapper.writeValueAsBytes(lvWebBaseModel));
		return outgoingGBaseModel;
	}

	/**
	 * The reverse of serializeContent: the byte content is read into the resource class and placed
	 * in a new wrapper with the same GUID, author and dates; content that is not bytes is
	 * rejected.
	 */
	private com.melnodor.liveview.server.persistence.model.BaseModel deserializeContent(
			final com.melnodor.liveview.server.persistence.model.BaseModel ldmBaseModel,
			final StorageTransactionalModel stm) throws IOException {
		GenericBaseModel incomingGBaseModel = (GenericBaseModel) ldmBaseModel;

		GenericBaseModel outgoingGBaseModel = new GenericBaseModel(-1L);
		outgoingGBaseModel.setGuid(incomingGBaseModel.getGuid());
		outgoingGBaseModel.setAuthor(incomingGBaseModel.getAuthor());
		outgoingGBaseModel.setCreatedDate(incomingGBaseModel.getCreatedDate());
		outgoingGBaseModel.setModifiedDate(incomingGBaseModel.getModifiedDate());

		if (!(incomingGBaseModel.getContent() instanceof byte[])) {
			throw new IllegalArgumentException("content is already deserialized");
		}

		byte[] content = (byte[]) incomingGBaseModel.getContent();
		outgoingGBaseModel.setContent(this.mapper.readValue(content,
				this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().getClazz()));
		return outgoingGBaseModel;
	}

	/**
	 * Copies the system fields of the LVWeb model into the STM.
	 *
	 * @param stm
	 * @param lvWebBaseModel
	 * @throws StorageException
	 */
	protected void updateSTM(final StorageTransactionalModel stm, final BaseModel lvWebBaseModel)
			throws StorageException {

		// For each system field, the value is read from the dashboard model by property name and
		// written to the stored object by storage field name, so the two names may differ; any
		// reflection or access failure becomes a StorageException.
		try {
			for (StorageSchema.Field systemFieldInLVWeb : this.ldmRTypeForLVWebRType.getLVWebStorageSchema()
					.getSystemFields()) {
				Object value = this.lvWebBaseModelPropertyAccessor.get(lvWebBaseModel,
						systemFieldInLVWeb.getPropertyName());
				this.stmPropertyAccessor.set(stm, systemFieldInLVWeb.getName(), value);
			}

		} catch (SecurityException | IllegalArgumentException | ReflectiveOperationException | LiveViewException e) {
			throw new StorageException(String.format("could not update %s", stm.getClass()), e);
		}
	}

	/**
	 * The reverse of updateSTM: it creates an empty resource instance and copies each non-null
	 * system field into it, so null stored values leave the instance's defaults in place. Failures
	 * become IOException, which getBaseModelFromSTM rethrows as RuntimeException.
	 */
	protected BaseModel createLVWebModel(final StorageTransactionalModel stm) throws IOException {
		try {
			BaseModel lvWebModel = this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().getClazz()
					.newInstance();
			for (StorageSchema.Field systemFieldInLVWeb : this.ldmRTypeForLVWebRType.getLVWebStorageSchema()
					.getSystemFields()) {
				Object stmPropValue = this.stmPropertyAccessor.get(stm, systemFieldInLVWeb.getName());
				if (stmPropValue != null) {
					// Enum fields are stored in string form, as translateQuery also queries them,
					// so a stored value "X" becomes the enum constant named X; a name with no
					// matching constant throws IllegalArgumentException, which is caught below.
					if (systemFieldInLVWeb.getDataType().isEnum()) {
						stmPropValue = Enum.valueOf(systemFieldInLVWeb.getDataType().asSubclass(Enum.class),
								String.valueOf(stmPropValue));
					}
					this.lvWebBaseModelPropertyAccessor.set(lvWebModel, systemFieldInLVWeb.getPropertyName(), stmPropValue);
				}
			}

			return lvWebModel;
		} catch (SecurityException | IllegalArgumentException | ReflectiveOperationException | LiveViewException e) {
			throw new IOException(String.format("could not create %s from %s",
					this.ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().getClazz().getName(), stm.getClass().getName()),
					e);
		}

	}

	/**
	 * This is used only for logging the query.
	 * 
	 * @param query
	 * @return
	 */
	private String toString(SearchQuery query) {
		// Sorting by field name puts conditions on the same field next to each other, so they form
		// one OR group and the groups are joined by AND. For example b=2, a=1, a=3 prints as (A =
		// 1 OR A = 3) AND (B = 2); the sort is stable, so a=1 stays before a=3.
		if (query == null) {
			return null;
		}

		List<SearchCondition> conditions = new LinkedList<SearchCondition>(query.getConditions());
		conditions.sort(new Comparator<SearchCondition>() {
			@Override
			public int compare(SearchCondition o1, SearchCondition o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		StringBuilder sb = new StringBuilder("");
		String prevFieldName = null;
		for (SearchCondition condition : conditions) {
			if (prevFieldName == null) {
				sb.append("(");
			} else if (!prevFieldName.equals(condition.getName())) {
				sb.append(") AND (");
			} else {
				sb.append(" OR ");
			}
			sb.append(condition.getName().toUpperCase());
			sb.append(" ").append(convertOperator(condition.getOperator())).append(" ");
			sb.append(condition.getValue());
			prevFieldName = condition.getName();
		}

		sb.append(")");
		return sb.toString();
	}

	/**
	 * Maps each operator to the symbol printed by toString; an operator with no case here throws
	 * UnsupportedOperationException, which also ends the debug logging call that asked for it.
	 */
	private Object convertOperator(SearchCondition.OPERATOR operator) {
		switch (operator) {
		case EQUAL_TO:
			return "=";
		case NOT_EQUAL_TO:
			return "!=";
		case GREATER_THAN:
			return ">";
		case GREATER_THAN_EQUAL_TO:
			return ">=";
		case LESS_THAN:
			return "<";
		case LESS_THAN_EQUAL_TO:
			return "<=";
		case CONTAINS:
			return "LIKE";
		case IN:
			return "IN";
		}
		throw new UnsupportedOperationException(operator.toString());
	}

}
