/*
 * Storage record that wraps one dashboard model and forwards guid, created and modified dates and
 * author to it, so the persistence layer reads and writes those values on the wrapped model. No
 * numeric id is kept: the superclass receives -1, getId always returns null and setId ignores its
 * argument. Equality and hash codes combine the superclass result with the wrapped model.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc;

import com.melnodor.liveview.server.persistence.model.BaseModel;

public class LVWebStorageRecordDTO extends BaseModel {

	private static final long serialVersionUID = -3343692255405075893L;

	private com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel;

	

	public LVWebStorageRecordDTO() {
		// Every record starts with -1 in the superclass, whichever constructor is used.
		super(-1L);
	}
	/**
	 * The model is stored as given, not copied.
	 */
	public LVWebStorageRecordDTO(com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel) {
		this();
		this.lvWebBaseModel = lvWebBaseModel;
	}

	/**
	 * @return the lvWebBaseModel
	 */
	public com.melnodor.liveview.server.core.dashboard.models.BaseModel getLVWebBaseModel() {
		return lvWebBaseModel;
	}

	/**
	 * @param lvWebBaseModel
	 *            the lvWebBaseModel to set
	 */
	public void setLVWebBaseModel(com.melnodor.liveview.server.core.dashboard.models.BaseModel lvWebBaseModel) {
		this.lvWebBaseModel = lvWebBaseModel;
	}

	
	@Override
	public Long getId() {
		return null;
	}

	@Override
	public void setId(Long id) {

	}

	
	
	@Override
	public void setGuid(String guid)
	{
		// The guid is the wrapped model's id; this and the forwarding accessors below throw
		// NullPointerException when no model is set, for example after the no-arg constructor.
		lvWebBaseModel.setId(guid);
	
	}

	@Override
	public String getGuid() {
		
		return lvWebBaseModel.getId();
	}

	public Long getCreatedDate() {
		
		return lvWebBaseModel.getCreatedDate();
	}

	public void setCreatedDate(Long createdDate) {
		lvWebBaseModel.setCreatedDate(createdDate);

	}

	public Long getModifiedDate() {
		return lvWebBaseModel.getModifiedDate();
	}

	public void setModifiedDate(Long modifiedDate) {
		lvWebBaseModel.setModifiedDate(modifiedDate);

	}

	public String getAuthor() {
		return lvWebBaseModel.getAuthor();
	}

	public void setAuthor(String author) {
		lvWebBaseModel.setAuthor(author);

	}



	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from super.hashCode() lets superclass state count as well; a null model adds 0.
		int result = super.hashCode();
		result = prime * result + ((lvWebBaseModel == null) ? 0 : lvWebBaseModel.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Superclass equality must hold first, and the exact-class check that follows means a
		// subclass instance never equals this one.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LVWebStorageRecordDTO other = (LVWebStorageRecordDTO) obj;
		if (lvWebBaseModel == null) {
			if (other.lvWebBaseModel != null)
				return false;
		} else if (!lvWebBaseModel.equals(other.lvWebBaseModel))
			return false;

		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LVWebStorageRecord [lvWebBaseModel=");
		builder.append(lvWebBaseModel);
		builder.append("]");

		return builder.toString();
	}

}
