package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.persistence.BasePersistentStore;
import com.melnodor.liveview.server.persistence.PersistentStoreChangeListener;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.notifications.Notification;
import com.melnodor.liveview.server.persistence.notifications.NotificationListener;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This wrapper around a {@link BasePersistentStore}
 * implementation allows LVWeb relying on its {@link PersistentStore} interface
 * to access {@link BasePersistentStore}implementation employed by Live Data Mart.
 * All the methods in this class delegate to an instance of {@link BasePersistentStore}.
 * It also translates query filters, notifications, exceptions
 * etc... so as to be consumable by LVWeb components.
 *
 */
public class LVWebPStoreToLDMPStoreBridge extends PersistentStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(LVWebPStoreToLDMPStoreBridge.class);

	/**
	 * The underlying persistent store via LDM
	 */
	private BasePersistentStore ldmBasedPersistentStoreImpl;

	/**
	 * This property will be non-null only if the persistent store implementation provided by LDM
	 * augments the required methods as required by LVWeb legacy persistent store
	 */
	private LDMPersistentStoreAugments augmentedPStore;

	private LDMModelToLVWebModelTranslator translator;


	/**
	 * @param ldmRTypeForLVWebRType the type of legacy resource stored in the persistent store
	 * @param ldmBasedPersistentStoreImpl the persistent store instance provided using Live Data Mart
	 * @param notificationService the notification bus
	 */
	public LVWebPStoreToLDMPStoreBridge(final LDM_LVWebResourceType ldmRTypeForLVWebRType,
			BasePersistentStore ldmBasedPersistentStoreImpl,
			final PersistentStoreNotificationService notificationService) throws StorageException {
		// The LVWeb resource type and storage schema passed to the base store both come from the
		// one LDM-to-LVWeb type mapping.
		super( ldmRTypeForLVWebRType.getLVWebResourceTypeEnum(), ldmRTypeForLVWebRType.getLVWebStorageSchema());
		this.ldmBasedPersistentStoreImpl = ldmBasedPersistentStoreImpl;

		// Make use of the augmentations if possible
		if ( this.ldmBasedPersistentStoreImpl instanceof LDMPersistentStoreAugments) {
			this.augmentedPStore = (LDMPersistentStoreAugments) this.ldmBasedPersistentStoreImpl;
		}
		if (this.ldmBasedPersistentStoreImpl instanceof LDMModelToLVWebModelTranslator) {
			this.translator = (LDMModelToLVWebModelTranslator) this.ldmBasedPersistentStoreImpl;
		}

		// Without a notification service no listener is registered at all. In that case this
		// bridge never fires add, modify, delete or reset events to LVWeb listeners.
		if ( notificationService != null) {

			// Register to receive notifications.
			notificationService.addNotificationListener( ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(),
					new NotificationListener() {
				public void onNotification(Notification notification) {

					LOGGER.trace("Processing {}...", notification);

					try {
						switch (notification.getType()) {
						case CREATE: {
							// The object is read inside the current transaction. A null result
							// means it is not visible yet, and the event is dropped and never
							// retried.
							BaseModel model = augmentedPStore.loadByIdInTransaction( notification.getResourceId() );
							if ( model != null) {
								fireAdded(translator.parse( model ));
							} else {
								// The target object being notified seems to have not replicated yet
								// Its likely to arrive once the transaction has been completed. Drop the event.
								LOGGER.trace("CREATE::Target object in {} has not replicated yet...", notification);
							}
							break;
						}
						case UPDATE: {
							BaseModel model = augmentedPStore.loadByIdInTransaction( notification.getResourceId() );
							if ( model != null) {
								fireModified( translator.parse( model ));
							} else {
								// The target object being notified seems to have not replicated yet
								// Its likely to arrive once the transaction has been completed. Drop the event.
								LOGGER.trace("UPDATE::Target object in {} has not replicated yet...", notification);
							}
							break;
						}
						// A deleted object cannot be loaded, so an empty instance of the LVWeb
						// model class is built and carries only the id. The class needs an
						// accessible no-arg constructor, otherwise the notification ends up in the
						// catch below.
						case DELETE: {
							// Cannot perform a load using the resource id here as the resource would no longer exist
							com.melnodor.liveview.server.core.dashboard.models.BaseModel deleted =
									ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().getClazz().newInstance();
							//set the resource id of this object before it is reported to listeners
							deleted.setId(notification.getResourceId());
							fireDeleted(deleted);
							break;
						}
						// An IMPORT with an id stands for one added object. A null id, as
						// published by reseted() below, means the whole store was replaced and
						// triggers a full in-transaction reset.
						case IMPORT: {
							if ( notification.getResourceId() != null) {
								BaseModel model = augmentedPStore.loadByIdInTransaction( notification.getResourceId() );
								if ( model != null) {
									fireAdded(translator.parse( model ));
								} else {
									// The target object being notified seems to have not replicated yet. Drop the event.
									LOGGER.trace("IMPORT::Target object in {} has not replicated yet...", notification);
								}
							} else {
								fireResetted( true );
							}
							break;
						}
						}
					} catch (InstantiationException | IllegalAccessException | LiveViewException e) {
						String msg = String.format("could not process %s notification for %s[id=%s] from %s",
								notification.getType(), notification.getResourceType(),
								notification.getResourceId(), notification.getOriginator());
						LOGGER.warn(msg, e);
					}

				}

			} );

			// register with the persistent store when the underlying persistent store
			// broadcasts notifications...
			ldmBasedPersistentStoreImpl.addPersistentStoreChangeListener( new PersistentStoreChangeListener() {

				@Override
				public void added(BaseModel data) {
					// The LDM guid is published as the resource id, and the notification listener
					// loads the object by that value.
					notificationService.notify(Notification.TYPE.CREATE, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), data.getGuid() );
				}

				@Override
				public void modified(BaseModel initialData, BaseModel modifiedData) {
					notificationService.notify(Notification.TYPE.UPDATE, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), modifiedData.getGuid() );
				}

				@Override
				public void deleted(BaseModel data) {
					notificationService.notify(Notification.TYPE.DELETE, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), data.getGuid() );
				}

				@Override
				public void reseted() {
					// A null resource id marks a whole-store import rather than a single object.
					notificationService.notify(Notification.TYPE.IMPORT, ldmRTypeForLVWebRType.getLVWebResourceTypeEnum().toString(), null );
					// also see to raising an event that the store has been reset.
					try {
						// This reset reads outside a transaction and happens regardless of the
						// IMPORT notification just published. Its failure is logged instead of
						// propagated.
						fireResetted(false);
					} catch (LiveViewException e) {
						LOGGER.warn("could not process internal reset event", e);
					}
				}

			});
		}
	}

	/**
	 * This method allows access to the underlying LDM based persistent store
	 * that is being augmented.
	 * @return the underlying LDM based persistent store
	 */
	BasePersistentStore getLDMBasedPersistentStoreImpl() {
		return ldmBasedPersistentStoreImpl;
	}

	public LDMModelToLVWebModelTranslator getTranslator() {
		return translator;
	}

	public LDMPersistentStoreAugments getAugmentedPStore() {
		return augmentedPStore;
	}

	@Override
	public void start() throws StorageException {
		try {
			ldmBasedPersistentStoreImpl.start();
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public boolean exists() throws StorageException {
		// This store always reports that it exists and has never been migrated, and it does not
		// support migration marking.
		return true;
	}

	@Override
	public boolean hasBeenMigrated() throws StorageException {
		return false;
	}

	@Override
	public void markAsMigrated() throws StorageException {
		throw new UnsupportedOperationException();
	}


	@Override
	protected com.melnodor.liveview.server.core.dashboard.models.BaseModel doCreate(com.melnodor.liveview.server.core.dashboard.models.BaseModel data) throws StorageException {
		try {
			BaseModel ldmBaseModel = this.ldmBasedPersistentStoreImpl.create( convert(data) );
			// The object returned is the store's result, not the input, so any fields the store
			// assigned are reflected.
			return parse( ldmBaseModel);
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}


	@Override
	public void importModel(com.melnodor.liveview.server.core.dashboard.models.BaseModel data) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public com.melnodor.liveview.server.core.dashboard.models.BaseModel loadById(String id) throws StorageException {
		try {
			BaseModel ldmBaseModel = this.ldmBasedPersistentStoreImpl.loadById( id);
			// A missing id yields null rather than an exception; doDelete relies on this.
			return ldmBaseModel == null ? null : parse( ldmBaseModel);
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public com.melnodor.liveview.server.core.dashboard.models.BaseModel loadShellById(String id) throws StorageException {
		// No shell variant exists here, so the full model is loaded.
		return loadById(id);
	}

	@Override
	public <T extends com.melnodor.liveview.server.core.dashboard.models.BaseModel> CloseableIterator<T> load(
			SearchQuery searchFilter) throws StorageException {
		try {
			com.melnodor.liveview.server.persistence.search.SearchQuery query = translateQuery(searchFilter);
			// The whole result list is fetched before iteration starts. Only parsing is deferred
			// to next(), and close() has nothing to release.
			final List<BaseModel> results = ldmBasedPersistentStoreImpl.search(query);
			return new CloseableIterator<T>() {
				private Iterator<BaseModel> iterator;

				@Override
				public boolean hasNext() throws IOException {
					// The iterator is created on the first hasNext(), so next() must not be called
					// before hasNext() or it throws IllegalStateException. Parse failures surface
					// as IOException.
					if( iterator == null ) {
						iterator = results.iterator();
					}
					return iterator.hasNext();
				}

				@SuppressWarnings( "unchecked")
				@Override
				public T next() throws IOException {
					try {
						if ( iterator != null) {
							return  (T) parse(iterator.next());
						} else {
							throw new IllegalStateException("Iterator cannot be null");
						}
					} catch (StorageException e) {
						throw new IOException(e);
					}
				}

				@Override
				public void close() throws IOException {
				}
			};
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public <T extends com.melnodor.liveview.server.core.dashboard.models.BaseModel> CloseableIterator<T> loadShells(
			SearchQuery searchFilter) throws StorageException {
		return load(searchFilter);
	}

	private com.melnodor.liveview.server.persistence.search.SearchQuery translateQuery(SearchQuery searchFilter) {
		// A null filter is passed through unchanged; fireResetted relies on search(null) to list
		// the elements for a reset.
		if( searchFilter == null ) {
			return null;
		}
		com.melnodor.liveview.server.persistence.search.SearchQuery sQuery = new com.melnodor.liveview.server.persistence.search.SearchQuery();
		for ( SearchCondition condition  :  searchFilter.getConditions() ) {
			// Operators are mapped by enum constant name. An LVWeb operator with no same-named LDM
			// constant makes valueOf throw IllegalArgumentException.
			com.melnodor.liveview.server.persistence.search.SearchCondition.OPERATOR operator =
					com.melnodor.liveview.server.persistence.search.SearchCondition.OPERATOR.
					valueOf(condition.getOperator().toString() );
			sQuery.addCondition( condition.getName(), operator, condition.getValue() );
		}
		return sQuery;
	}

	@Override
	protected com.melnodor.liveview.server.core.dashboard.models.BaseModel doSave(com.melnodor.liveview.server.core.dashboard.models.BaseModel data, boolean updateModifiedDate) throws StorageException,
	ElementNotFoundException, StaleElementException {
		try {
			// Saves go through the store's stale check, which requires the augmented interface.
			BaseModel ldmBaseModel = this.augmentedPStore.saveWithStaleCheck(convert( data ));
			return parse( ldmBaseModel);
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}


	@Override
	protected void doDelete(String id) throws StorageException, ElementNotFoundException {
		// Ensure that this element exists
		if( loadById(id) == null ) {
			throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
		}
		try {
			ldmBasedPersistentStoreImpl.delete( id );
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}

	}

	@Override
	protected void doDelete() throws StorageException {
		throw new UnsupportedOperationException();
	}


	@Override
	protected Batch doProcess(Batch batch) throws StorageException,
	ElementNotFoundException, StaleElementException {
		try {
			return augmentedPStore.process(batch);
		} catch (LiveViewException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void stop() {
		try {
			ldmBasedPersistentStoreImpl.stop();
		} catch (LiveViewException e) {
			// stop() cannot declare checked exceptions, so the failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private BaseModel convert(com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel)
			throws StorageException {
		return translator.convert(lvWebBaseModel);
	}

	private com.melnodor.liveview.server.core.dashboard.models.BaseModel parse(BaseModel ldmBaseModel) throws StorageException {
		return translator.parse(ldmBaseModel);
	}

	private void fireResetted(boolean inTransaction) throws LiveViewException {
		// Pass true when called from a notification, so the read happens inside the transaction
		// that carried it. Pass false when called directly from the store's reset callback.
		List<BaseModel> elements = inTransaction ?
				augmentedPStore.searchInTransaction(null) : ldmBasedPersistentStoreImpl.search(null);
				final Iterator<BaseModel> elementsIterator = elements.iterator();
				// Elements are translated lazily as the consumer iterates.
				fireReseted( new Iterator<com.melnodor.liveview.server.core.dashboard.models.BaseModel>() {
					@Override
					public boolean hasNext() {
						return elementsIterator.hasNext();
					}

					@Override
					public com.melnodor.liveview.server.core.dashboard.models.BaseModel next() {
						return translator.parse(elementsIterator.next());
					}
				});
	}
}
