/*
 * Persists, per user name, one entity's numeric key, display value and synchronized flag through
 * ada table fields, and orders instances by ID.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * Class to store entities data
 *
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class EntityData extends Entity implements Comparable<EntityData> {

	public EntityData() {}

	public EntityData(String userName, String entityKey, String entityValue) {
		this.userName = userName;
		// Long.parseLong throws NumberFormatException for a null or non-numeric key, e.g. "12"
		// becomes 12L but "A12" fails; entitySynchronized stays null.
		this.entityKey = Long.parseLong(entityKey);
		this.entityValue = entityValue;
	}
	
	public static final String USER_NAME_FIELD = "user_name";
	@TableField(datatype = 7, name = USER_NAME_FIELD)
	public String userName; //User name for the data

	public static final String ENTITY_KEY_FIELD = "entity_key";
	@TableField(datatype = 3, name = ENTITY_KEY_FIELD)
	public Long entityKey; //Entity code
	
	public static final String ENTITY_NAME_FIELD = "entity_value";
	@TableField(datatype = 7, name = ENTITY_NAME_FIELD)
	public String entityValue; //Entity name
	
	public static final String ENTITY_SYNCHRONIZED_FIELD = "entity_synchronized";
	@TableField(datatype = 1, name = ENTITY_SYNCHRONIZED_FIELD)
	public Boolean entitySynchronized; //Entity synchronized flag
	
	@Override
	public int compareTo(EntityData other) {
		// Compares other to this, so sorting gives descending ID order; a null ID throws
		// NullPointerException.
		return other.getID().compareTo(this.getID());
	}
}
