/*
 * Persists, per user name, one municipality's code, name and synchronized flag through ada table
 * fields, with two separator constants and ordering by ID.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * Class to store the municipality data
 *
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class MunicipalityData extends Entity implements Comparable<MunicipalityData>  {

	public MunicipalityData() {}

	// Parameters come name first, then code, the reverse of the field order below;
	// municipalitySynchronized is left null.
	public MunicipalityData(String userName, String municipalityName, String municipalityCode) {

		this.userName = userName;
		this.municipalityCode = municipalityCode;
		this.municipalityName = municipalityName;
	}
	
	public static final String USER_NAME_FIELD = "user_name";
	@TableField(datatype = 7, name = USER_NAME_FIELD)
	public String userName; //User name for the municipality
	
	public static final String MUNICIPALITY_SYNCHRONIZED_FIELD = "municipality_synchronized";
	// Boxed Boolean, so it is null on rows built by the three-argument constructor until set.
	@TableField(datatype = 1, name = MUNICIPALITY_SYNCHRONIZED_FIELD)
	public Boolean municipalitySynchronized; //Municipality synchronized flag
	
	public static final String MUNICIPALITY_CODE_FIELD = "municipality_code";
	@TableField(datatype = 7, name = MUNICIPALITY_CODE_FIELD)
	public String municipalityCode; //Municipality code
	
	public static final String MUNICIPALITY_NAME_FIELD = "municipality_name";
	@TableField(datatype = 7, name = MUNICIPALITY_NAME_FIELD)
	public String municipalityName; //Municipality name
	
	public static final String MUNICIPALITY_CODE_SEPARATOR = "-"; 
	public static final String PAC_CODE_SEPARATOR = ":";
	
	@Override
	public int compareTo(MunicipalityData other) {
		// Reversed comparison gives descending ID order when sorted; a null ID on either side
		// throws NullPointerException.
		return other.getID().compareTo(this.getID());
	}
}
