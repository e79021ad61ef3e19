package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Class to handle synchronization data
 *
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class SynchronizationData extends Entity{

	public static final String USER_NAME_FIELD = "user_name";
	@TableField(datatype = 7, name = USER_NAME_FIELD)
	public String userName; //User name for the data

	public static final String SYNCHRONIZATION_DATE_FIELD = "synchronization_date";
	@TableField(datatype = 14, name = SYNCHRONIZATION_DATE_FIELD)
	public Date synchronizationDate;

	public static final String ENTITIES_FIELD = "entities_data";
	@TableField(datatype = 13, name = ENTITIES_FIELD)
	public List<EntityData> entityDataList;
	
	// entitiesMap and synchronizedEntityIds are caches derived from entityDataList; whichever
	// getter runs first builds both.
	public HashMap<Long,String> entitiesMap;
	
	public List<Long> synchronizedEntityIds;

	public static final String MUNICIPALITIES_FIELD = "municipalities_data";
	@TableField(datatype = 13, name = MUNICIPALITIES_FIELD)
	public List<MunicipalityData> municipalities; //Municipalities list

	// municipalitiesMap and synchronizedMunicipalityNames are caches derived from municipalities;
	// whichever getter runs first builds both.
	public HashMap<String,String> municipalitiesMap; // Municipalities map

	public List<String> synchronizedMunicipalityNames; //Synchronized municipality names
	
	
	public List<EntityData> getEntityDataList() {
		return entityDataList;
	}

	public void setEntityDataList(List<EntityData> entityDataList) {
		this.entityDataList = entityDataList;
	}
	
	// Built once and then reused; returns null while entityDataList is null. Later changes to
	// entityDataList are not reflected.
	public HashMap<Long, String> getEntitiesMap() {
		
		if(this.entitiesMap==null && this.entityDataList!=null){
			this.entitiesMap = new HashMap<Long, String>();
			if(this.synchronizedEntityIds != null) this.synchronizedEntityIds.clear();
			else this.synchronizedEntityIds = new ArrayList<Long>();
			// Every entry must have entitySynchronized set, since unboxing a null flag throws.
			// With duplicate keys the last value wins in the map, but every synchronized copy is
			// listed.
			for(EntityData entityData : this.entityDataList){
				this.entitiesMap.put(entityData.entityKey, entityData.entityValue);
				if(entityData.entitySynchronized){
					this.synchronizedEntityIds.add(entityData.entityKey);
				}
			}
		}
		return entitiesMap;
	}

	public List<Long> getSynchronizedEntityIds() {
		//Calculates the synchronized entity ids
		if(this.synchronizedEntityIds==null && this.entityDataList!=null){
			this.synchronizedEntityIds = new ArrayList<Long>();
			if(this.entitiesMap!=null) this.entitiesMap.clear();
			else this.entitiesMap = new HashMap<Long, String>();
			for(EntityData entityData : this.entityDataList){
				//Add the entry to the map
				this.entitiesMap.put(entityData.entityKey, entityData.entityValue);
				//If the entity is synchronized add to the list
				if(entityData.entitySynchronized){
					this.synchronizedEntityIds.add(entityData.entityKey);
				}
			}
		}
		return synchronizedEntityIds;
	}


	public List<MunicipalityData> getMunicipalities() {
		return municipalities;
	}

	public void setMunicipalities(List<MunicipalityData> municipalities) {
		// Dropping the map and the synchronized name list forces whichever getter runs next to
		// rebuild both from the new list. The old map is emptied first, so earlier callers holding
		// it see it empty.
		if(this.municipalitiesMap!=null){
			this.municipalitiesMap.clear();
			this.municipalitiesMap = null;
		}
		this.synchronizedMunicipalityNames = null;
		this.municipalities = municipalities;
	}

	public HashMap<String, String> getMunicipalitiesMap() {

		if(this.municipalitiesMap==null && this.municipalities!=null){
			this.municipalitiesMap= new HashMap<String, String>();

			if(this.synchronizedMunicipalityNames != null) this.synchronizedMunicipalityNames.clear();
			else this.synchronizedMunicipalityNames = new ArrayList<String>();
			// The map is keyed by code and valued by name, while the synchronized list holds
			// names. For example, code "01" with name "A", synchronized, gives map {01=A} and list
			// [A].
			for(MunicipalityData municipalityData : this.municipalities){
				
				this.municipalitiesMap.put(municipalityData.municipalityCode, municipalityData.municipalityName);
				if(municipalityData.municipalitySynchronized){
					this.synchronizedMunicipalityNames.add(municipalityData.municipalityName);
				}
			}
		}
		return municipalitiesMap;
	}

	public List<String> getSynchronizedMunicipalityNames() {
		//Calculates the synchronized municipality names
		if(this.synchronizedMunicipalityNames==null && this.municipalities!=null){
			this.synchronizedMunicipalityNames = new ArrayList<String>();
			if(this.municipalitiesMap!=null) this.municipalitiesMap.clear();
			else this.municipalitiesMap = new HashMap<String, String>();
			for(MunicipalityData municipalityData : this.municipalities){
				//Add the entry to the map
				this.municipalitiesMap.put(municipalityData.municipalityCode, municipalityData.municipalityName);
				//If the municipality is synchronized add to the list
				if(municipalityData.municipalitySynchronized){
					this.synchronizedMunicipalityNames.add(municipalityData.municipalityName);
				}
			}
		}
		return this.synchronizedMunicipalityNames;
	}

	
}
