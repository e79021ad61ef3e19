/*
 * Extends Plot with nursery registration, owner and address fields, each stored as an ada table
 * column. Those fields are filled from JSON only through their setters: the fields and getters
 * carry @JsonIgnore and the setters @JsonProperty, so Jackson reads them but leaves them out of
 * output. Every setter ignores null, so a JSON null keeps the current value. The Plot constructor
 * copies a plot's shared state into a new Nursery, and the no-argument constructor delegates to it
 * with null.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mobandme.ada.annotations.TableField;

/**
 * Class to handle nurseries
 */
@JsonIgnoreProperties(value = { 
		"ID", 
		"lazyLoaded",
		"parent", 
		"status", 
		"validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Nursery extends Plot {

    // Every text column here uses datatype 7 and phytoPassport uses 1, the same values the other
    // entities use for their text and flag columns.
    @JsonIgnore
    @TableField(datatype = 7)
    public String entityId;

    @JsonIgnore
    @TableField(datatype = 7)
    public String nationalRegNum;

    @JsonIgnore
    @TableField(datatype = 7)
    public String autonomicRegNum;

    @JsonIgnore
    @TableField(datatype = 7)
    public String nurseryName;

	@JsonIgnore
	@TableField(datatype = 7)
	public String municipality;

    @JsonIgnore
    @TableField(datatype = 7)
    public String activityType;

    // Boxed, so it stays null until a non-null value is set, and the null-skipping setter means it
    // cannot be set back to null.
    @JsonIgnore
    @TableField(datatype = 1)
    public Boolean phytoPassport;

    @JsonIgnore
    @TableField(datatype = 7)
    public String cif;

    @JsonIgnore
    @TableField(datatype = 7)
    public String speciesGroup;

    @JsonIgnore
    @TableField(datatype = 7)
    public String surname1;

    @JsonIgnore
    @TableField(datatype = 7)
    public String surname2;

    @JsonIgnore
    @TableField(datatype = 7)
    public String phone1;

    @JsonIgnore
    @TableField(datatype = 7)
    public String phone2;

    @JsonIgnore
    @TableField(datatype = 7)
    public String locality;

    @JsonIgnore
    @TableField(datatype = 7)
    public String roadType;

    @JsonIgnore
    @TableField(datatype = 7)
    public String streetName;

    @JsonIgnore
    @TableField(datatype = 7)
    public String streetNumber;

    @JsonIgnore
    @TableField(datatype = 7)
    public String addressExtension;

    @JsonIgnore
    @TableField(datatype = 7)
    public String postalCode;
    
    public Nursery(){
    	// Passing null skips all copying, leaving the Plot built by super() and empty nursery
    	// fields.
    	this(null);
    }
    
    public Nursery(Plot plot) {
    	// super() builds an empty Plot; the block below then overwrites its state from the given
    	// plot.
    	super();
    	// Only Plot state is carried over; nursery fields such as entityId stay null even when
    	// plot is itself a Nursery.
    	if(plot!=null){
    		// Each value goes through the matching Plot setter, so whether collections such as
    		// plagues or pois end up shared or copied depends on those setters.
    		this.setPlotCategory(plot.getPlotCategory());
    		this.setId(plot.getId());
			this.setName(plot.getName());
			this.setDescription(plot.getDescription());
			this.setDbLocation(plot.getDbLocation());
			this.setCropId(plot.getCropId());
			this.setPlagues(plot.getPlagues());
			this.setPois(plot.getPois());
			this.setPlagueOrder(plot.getPlagueOrder());
			this.setModified(plot.getModified());
			this.setEditable(plot.getEditable());
			this.setEnableCreation(plot.getEnableCreation());
			this.setAssignedTo(plot.getAssignedTo());
			this.setPointMoved(plot.getPointMoved());
			this.setMeasured(plot.getMeasured());
			this.setPacCode(plot.getPacCode());
			this.setMapImage(plot.getMapImage());
			this.setPlotOrder(plot.getPlotOrder());
			this.setGeometry(plot.getGeometry());
			this.setPlagueFields(plot.getPlagueFields());
			this.setNotProspectedPlagues(plot.getNotProspectedPlagues());
			this.setEntityFilterId(plot.getEntityFilterId());
			// These four are assigned directly as fields instead of through accessors.
			this.municipalityFilterName = plot.municipalityFilterName;
			this.unableToMeasureCause = plot.unableToMeasureCause;
			this.unableToMeasure = plot.unableToMeasure;
			this.elementComments = plot.elementComments;
    	}
	}

	// @JsonIgnore on the getter, together with the field, keeps entityId out of serialized JSON.
	@JsonIgnore
	public String getEntityId() {
		return entityId;
	}

	@JsonProperty("entityId")
	public void setEntityId(String entityId) {
		// A null argument leaves the earlier value in place, e.g. after entityId "E1",
		// setEntityId(null) keeps "E1".
		if(entityId!=null) this.entityId = entityId;
	}

	@JsonIgnore
	public String getNationalRegNum() {
		return nationalRegNum;
	}

	@JsonProperty("nationalRegNum")
	public void setNationalRegNum(String nationalRegNum) {
		if(nationalRegNum!=null) this.nationalRegNum = nationalRegNum;
	}

	@JsonIgnore
	public String getAutonomicRegNum() {
		return autonomicRegNum;
	}

	@JsonProperty("autonomicRegNum")
	public void setAutonomicRegNum(String autonomicRegNum) {
		if(autonomicRegNum!=null) this.autonomicRegNum = autonomicRegNum;
	}

	@JsonIgnore
	public String getNurseryName() {
		return nurseryName;
	}

	@JsonProperty("nurseryName")
	public void setNurseryName(String nurseryName) {
		if(nurseryName!=null) this.nurseryName = nurseryName;
	}

	@JsonIgnore
	public String getMunicipality() {
		return municipality;
	}

	@JsonProperty("municipality")
	public void setMunicipality(String municipality) {
		if(municipality!=null) this.municipality = municipality;
	}

	@JsonIgnore
	public String getActivityType() {
		return activityType;
	}

	@JsonProperty("activityType")
	public void setActivityType(String activityType) {
		if(activityType!=null) this.activityType = activityType;
	}

	@JsonIgnore
	public Boolean getPhytoPassport() {
		return phytoPassport;
	}

	@JsonProperty("phytoPassport")
	public void setPhytoPassport(Boolean phytoPassport) {
		// Null is skipped like in the string setters; both true and false are stored.
		if(phytoPassport!=null) this.phytoPassport = phytoPassport;
	}

	@JsonIgnore
	public String getCif() {
		return cif;
	}

	@JsonProperty("cif")
	public void setCif(String cif) {
		if(cif!=null) this.cif = cif;
	}

	@JsonIgnore
	public String getSpeciesGroup() {
		return speciesGroup;
	}

	@JsonProperty("speciesGroup")
	public void setSpeciesGroup(String speciesGroup) {
		if(speciesGroup!=null) this.speciesGroup = speciesGroup;
	}

	@JsonIgnore
	public String getSurname1() {
		return surname1;
	}

	@JsonProperty("surname1")
	public void setSurname1(String surname1) {
		if(surname1!=null) this.surname1 = surname1;
	}

	@JsonIgnore
	public String getSurname2() {
		return surname2;
	}

	@JsonProperty("surname2")
	public void setSurname2(String surname2) {
		if(surname2!=null) this.surname2 = surname2;
	}

	@JsonIgnore
	public String getPhone1() {
		return phone1;
	}

	// phone1 and phone2 are separate columns; each keeps its value when its own JSON entry is
	// null.
	@JsonProperty("phone1")
	public void setPhone1(String phone1) {
		if(phone1!=null) this.phone1 = phone1;
	}

	@JsonIgnore
	public String getPhone2() {
		return phone2;
	}

	@JsonProperty("phone2")
	public void setPhone2(String phone2) {
		if(phone2!=null) this.phone2 = phone2;
	}

	@JsonIgnore
	public String getLocality() {
		return locality;
	}

	@JsonProperty("locality")
	public void setLocality(String locality) {
		if(locality!=null) this.locality = locality;
	}

	@JsonIgnore
	public String getRoadType() {
		return roadType;
	}

	@JsonProperty("roadType")
	public void setRoadType(String roadType) {
		if(roadType!=null) this.roadType = roadType;
	}

	@JsonIgnore
	public String getStreetName() {
		return streetName;
	}

	@JsonProperty("streetName")
	public void setStreetName(String streetName) {
		if(streetName!=null) this.streetName = streetName;
	}

	@JsonIgnore
	public String getStreetNumber() {
		return streetNumber;
	}

	// Kept as text, so a house number with letters is stored unchanged.
	@JsonProperty("streetNumber")
	public void setStreetNumber(String streetNumber) {
		if(streetNumber!=null) this.streetNumber = streetNumber;
	}

	@JsonIgnore
	public String getAddressExtension() {
		return addressExtension;
	}

	@JsonProperty("addressExtension")
	public void setAddressExtension(String addressExtension) {
		if(addressExtension!=null) this.addressExtension = addressExtension;
	}

	@JsonIgnore
	public String getPostalCode() {
		return postalCode;
	}

	// Text storage keeps leading zeros when the JSON gives the code as a string.
	@JsonProperty("postalCode")
	public void setPostalCode(String postalCode) {
		if(postalCode!=null) this.postalCode = postalCode;
	}


}
