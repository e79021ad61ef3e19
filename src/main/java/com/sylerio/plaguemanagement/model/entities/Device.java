/*
 * Holds a device's registration data and the roles returned for it, mapped to and from JSON by
 * Jackson and bound to a view and validated through the ada Entity base. Name, result, device id
 * and app version travel both ways. The role flags, municipality lists and entities map are read
 * through setters marked @JsonProperty, while their fields and getters are @JsonIgnore, so they
 * are filled on input but left out of output. The Entity bookkeeping getters are overridden only
 * to hide them from JSON, and unknown JSON keys are skipped.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.plaguemanagement.R;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.Databinding;
import com.mobandme.ada.annotations.RequiredFieldValidation;
import com.mobandme.ada.validators.ValidationResult;

import java.util.HashMap;
import java.util.List;

/**
 * Class to handle device registration information 
 *
 */
@JsonIgnoreProperties(value = {
        "ID",
        "lazyLoaded", 
        "parent", 
        "status", 
        "validationResult", 
        "validationResultString" }, ignoreUnknown = true)
public class Device extends Entity {

	
	// Bound to the DeviceName view; a missing name fails validation with the register_name_invalid
	// message.
	@Databinding( ViewId = R.id.DeviceName )
	@RequiredFieldValidation( messageResourceId = R.string.register_name_invalid )
	public String name; //Device name
	public Integer result;

	public String deviceId; 
	
	// App version information
	public Integer appVersion;
	
	// Role flags default to false and stay false when the JSON omits their key.
	@JsonIgnore
	public boolean seedsAuditor = false;
	
	@JsonIgnore
	public boolean seedsSupervisor = false;
	
	@JsonIgnore
	public boolean nurseryAuditor = false;

	@JsonIgnore
	public boolean postcontrolPlotAuditor = false;

	@JsonIgnore
	public boolean agrovaluePlotAuditor = false; 

	// Null until the JSON supplies the list; the setter keeps the given list rather than copying
	// it.
	@JsonIgnore
	public List<String> municipalityCodes = null;
	
	@JsonIgnore
	public List<String> municipalityNames = null;

	@JsonIgnore
	public HashMap<String, String> entities = null;
	

	/**
	 * Default constructor
	 */
	public Device(){
	}



	/**
	 * Return the result of the request
	 * @return The result
	 */
	public Integer getResult() {
		return result;
	}
	
	/**
	 * Sets the result of the request
	 * @param result The result
	 */
	public void setResult(Integer result) {
		this.result = result;
	}

	/**
	 * Gets the name
	 * @return The device name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name for this device
	 * @param name Device name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the identifier of this device
	 * @return The device identifier
	 */
	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Sets the identifier of this device
	 * @param deviceId The device identifier
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	// Reads the JSON key postcontrolAuditor, which differs from the field name.
	@JsonProperty("postcontrolAuditor")
	public void setPostcontrolPlotAuditor(boolean postcontrolPlotAuditor) {
		this.postcontrolPlotAuditor = postcontrolPlotAuditor;
	}

	@JsonIgnore
	public boolean getPostcontrolPlotAuditor() {
		return this.postcontrolPlotAuditor;
	}


	@JsonProperty("nurseryAuditor")
	public void setNurseryAuditor(boolean nurseryAuditor) {
		this.nurseryAuditor = nurseryAuditor;
	}

	@JsonIgnore
	public boolean getNurseryAuditor() {
		return this.nurseryAuditor;
	}


	@JsonProperty("seedsAuditor")
	public void setSeedsAuditor(boolean seedsAuditor) {
		this.seedsAuditor = seedsAuditor;
	}

	@JsonIgnore
	public boolean getSeedsAuditor() {
		return this.seedsAuditor;
	}


	@JsonProperty("seedsSupervisor")
	public void setSeedsSupervisor(boolean seedsSupervisor) {
		this.seedsSupervisor = seedsSupervisor;
	}
	
	@JsonIgnore
	public boolean getSeedsSupervisor() {
		return this.seedsSupervisor;
	}

	// Reads the JSON key agrovalueAuditor into agrovaluePlotAuditor.
	@JsonProperty("agrovalueAuditor")
	public void setAgrovaluePlotAuditor(boolean agrovaluePlotAuditor) {
		this.agrovaluePlotAuditor = agrovaluePlotAuditor;
	}
	@JsonIgnore
	public boolean getAgrovaluePlotAuditor() {
		return this.agrovaluePlotAuditor;
	}


	@JsonProperty("municipalityCodes")
	public void setMunicipalityCodes(List<String> municipalityCodes) {
		this.municipalityCodes = municipalityCodes;
	}
	
	@JsonIgnore
	public List<String> getMunicipalityCodes() {
		return this.municipalityCodes;
	}
	
	@JsonProperty("municipalityNames")
	public void setMunicipalityNames(List<String> municipalityNames) {
		this.municipalityNames = municipalityNames;
	}
	
	@JsonIgnore
	public List<String> getMunicipalityNames() {
		return this.municipalityNames;
	}
	
	// Stores the given map itself, so later changes by the caller show through getEntities.
	@JsonProperty("entities")
	public void setEntities(HashMap<String, String> entities) {
		this.entities = entities;
	}
	
	/**
	 * Gets the entities map
	 * @return The HashMap object with the entities data
	 */
	@JsonIgnore
	public HashMap<String, String> getEntities() {
		return this.entities;
	}

	// appVersion has no annotations, so it is both read from and written to JSON under its own
	// name.
	public Integer getAppVersion() {
		return appVersion;
	}
	
	public void setAppVersion(Integer appVersion) {
		this.appVersion = appVersion;
	}

	// Overridden only to add @JsonIgnore, keeping the ada identifier out of this device's JSON;
	// the class-level ignore list names the same properties.
	@Override
	@JsonIgnore
	public Long getID() {
		return super.getID();
	}
	
	@Override
	@JsonIgnore
	public Entity getParent() {
		return super.getParent();
	}
	
	@Override
	@JsonIgnore
	public int getStatus() {
		return super.getStatus();
	}
	
	@Override
	@JsonIgnore
	public List<ValidationResult> getValidationResult() {
		return super.getValidationResult();
	}
	
	@Override
	@JsonIgnore
	public String getValidationResultString() {
		return super.getValidationResultString();
	}
	
}
