/*
 * Adapts the JDBC persistent store to dashboard models by wrapping each dashboard model in an
 * LVWebStorageRecordDTO and unwrapping it on the way back. The base class obtains its persistor
 * through createJDBCModelPersistor. The Connection overload throws. The DataSourceInfo overload
 * keeps the persistor it builds so that saveWithStaleCheck and process can delegate to it, passing
 * this store's data converter. The transactional load and search calls reuse the plain loadById
 * and search, and a successful import fires a reset event to listeners.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDMModelToLVWebModelTranslator;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDMPersistentStoreAugments;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor;
import com.melnodor.liveview.server.persistence.store.jdbc.JDBCPersistentStore;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.sql.Connection;
import java.util.List;

class LVWebJDBCPersistentStore extends JDBCPersistentStore implements LDMPersistentStoreAugments,
		LDMModelToLVWebModelTranslator {

	/**
	 * Resource type this store serves; it is handed to every persistor the store creates.
	 */
	private LDM_LVWebResourceType ldmRTypeForLVWebRType;
	/**
	 * Assigned only in createJDBCModelPersistor(DataSourceInfo), so saveWithStaleCheck and process
	 * rely on the base class having called that overload first.
	 */
	private LVWebJDBCModelPersistor lvWebJDBCModelPersistor;
	/**
	 * Kept here as well because the persistor's save and batch calls take the converter as an
	 * argument.
	 */
	private DataConverter dataConverter;

	LVWebJDBCPersistentStore(LDM_LVWebResourceType ldmRTypeForLVWebRType, String dataSourceRefName,
			DataConverter dataConverter) throws LiveViewException {
		super(ldmRTypeForLVWebRType, dataSourceRefName, dataConverter);

		this.dataConverter = dataConverter;
		this.ldmRTypeForLVWebRType = ldmRTypeForLVWebRType;
	}

	@Override
	protected IJDBCModelPersistor createJDBCModelPersistor(Connection connection) {
		// Stores of this type can only be built from a data source, never from a bare Connection.
		throw new UnsupportedOperationException();
	}

	@Override
	protected IJDBCModelPersistor createJDBCModelPersistor(DataSourceInfo dataSourceInfo) {

		// This store is passed as the persistor's second argument; it implements the translator
		// interface, so the persistor receives its convert and parse methods.
		lvWebJDBCModelPersistor = new LVWebJDBCModelPersistor(ldmRTypeForLVWebRType, this, dataSourceInfo);
		return lvWebJDBCModelPersistor;
	}

	@Override
	public BaseModel loadByIdInTransaction(String id) throws LiveViewException {

		return loadById(id);
	}

	@Override
	public List<BaseModel> searchInTransaction(SearchQuery searchQuery) throws LiveViewException {
		return search(searchQuery);
	}

	@Override
	public BaseModel saveWithStaleCheck(BaseModel data) throws LiveViewException, StaleElementException, ElementNotFoundException, StorageException {
		BaseModel modifiedData = lvWebJDBCModelPersistor.saveWithStaleCheck(data, dataConverter);
		// Runs only after the save returns, so a stale or missing element throws before any
		// listener is notified; listeners receive both the record passed in and the one the
		// persistor returned.
		fireModified(data, modifiedData);

		return modifiedData;
	}

	@Override
	public Batch process(Batch batch) throws LiveViewException, StaleElementException, ElementNotFoundException, StorageException
	{
		// Unlike saveWithStaleCheck, no modification event is fired for batch changes.
		return lvWebJDBCModelPersistor.process(batch,dataConverter);
	}

	@Override
	public BaseModel convert(com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel)
	{
		// The record holds the given model itself, so later setters on the record change this same
		// model.
		return new LVWebStorageRecordDTO(lvWebBaseModel);
	}

	@Override
	public com.melnodor.liveview.server.core.dashboard.models.BaseModel parse(BaseModel ldmBaseModel)
	{
		// Any BaseModel that is not an LVWebStorageRecordDTO fails here with ClassCastException.
		LVWebStorageRecordDTO storageRecordDTO = (LVWebStorageRecordDTO)ldmBaseModel;
		return storageRecordDTO.getLVWebBaseModel();
	}
	
	
	
	
	@Override
	public DataStatus importdata(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy)
	{
		DataStatus dataStatus = super.importdata(dataToImport, policy);
		
		// Only a SUCCESS status triggers the reset event; any other status is returned without
		// notifying listeners.
		if(dataStatus.getStatus().compareTo(DataStatus.STATUS.SUCCESS) == 0)
		{
			//Fire a reset change event to the listeners	
			fireReseted();
		}
		
		
		
		return dataStatus;
	}
	
	
}
