/*
 * Collects pending creations, updates and deletes for one resource type, and rejects any element
 * whose class is not assignable to that type's model class. Updates and deletes are keyed by
 * element id, so a later entry with the same id replaces the earlier one. Creations keep insertion
 * order and may repeat.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds creations, updates, and deletes for a {@link ResourceType}.
 */
public final class Batch {
	
	private ResourceType resourceType;
	private String identifier;
	private List<BaseModel> creations;
	private Map<String, BaseModel> updates;
	private Map<String, BaseModel> deletes;
	
	public Batch(ResourceType resourceType){
		// Without an explicit identifier, the batch gets a random UUID string.
		this(resourceType, UUID.randomUUID().toString());
	}

	public Batch(ResourceType resourceType, String identifier){
		this.resourceType = resourceType;
		this.identifier = identifier;

		this.creations = new LinkedList<>();
		this.updates = new HashMap<>();
		this.deletes = new HashMap<>();
	}
	
	public ResourceType getResourceType(){
		return resourceType;
	}
	
	public String getIdentifier(){
		return identifier;
	}
	
	/* Commands */
	
	public void addCreation(BaseModel element){
		// Creations need no id, so only the class is checked.
		if(!resourceType.getClazz().isAssignableFrom(element.getClass()))
			throw new IllegalArgumentException();
		creations.add(element);
	}
	
	public void addUpdate(BaseModel element){
		if(!resourceType.getClazz().isAssignableFrom(element.getClass()))
			throw new IllegalArgumentException();
		
		// A blank id such as "  " is rejected as well as null, because the id is the map key.
		if(element.getId() == null || element.getId().trim().length() == 0)
			throw new IllegalArgumentException();
		
		updates.put(element.getId(), element);
	}
	
	public void addDelete(BaseModel element){
		if(!resourceType.getClazz().isAssignableFrom(element.getClass()))
			throw new IllegalArgumentException();
		
		if(element.getId() == null || element.getId().trim().length() == 0)
			throw new IllegalArgumentException();
		
		deletes.put(element.getId(), element);
	}
	
	/* Queries */
	
	public Collection<BaseModel> getCreations(){
		// Returns the list field itself, so changes made through the result change the batch.
		return creations;
	}
	
	public Collection<String> getUpdateIds(){
		// A key set view of the map, so it reflects entries added later.
		return updates.keySet();
	}
	
	public Collection<BaseModel> getUpdates(){
		return updates.values();
	}
	
	public BaseModel getUpdate(String id){
		return updates.get(id);
	}
	
	public Collection<String> getDeleteIds(){
		return deletes.keySet();
	}
	
	public Collection<BaseModel> getDeletes(){
		return deletes.values();
	}
	
	public BaseModel getDelete(String id){
		return deletes.get(id);
	}
	
	public boolean isEmpty(){
		// True only when all three collections are empty.
		return creations.isEmpty() && updates.isEmpty() && deletes.isEmpty();
	}

}
