/*
 * ADA entity for a crop row keyed by swofi_id, holding name, species and variety texts, the
 * species and variety ids, and the plague_order string. Jackson binds JSON into it, ignoring
 * unknown keys and the base Entity's bookkeeping properties.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * A crop: species and variety, and the order of its plagues (comma-separated plague ids).
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Crop extends Entity {

	// Domain id, separate from the ADA row ID that is excluded from JSON above.
	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 7, name = "name")
	private String name;

	@TableField(datatype = 7, name = "species")
	public String species;

	@TableField(datatype = 3, name = "species_id")
	public Long speciesId;

	@TableField(datatype = 7, name = "variety")
	public String variety;

	@TableField(datatype = 3, name = "variety_id")
	public Long varietyId;

	// Stored and returned as raw text; this class does not split or parse it.
	@TableField(datatype = 7, name = "plague_order")
	private String plagueOrder;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSpecies() {
		return species;
	}

	public String getVariety() {
		return variety;
	}

	public String getPlagueOrder() {
		return plagueOrder;
	}
}
