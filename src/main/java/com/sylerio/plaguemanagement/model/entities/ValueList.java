package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * A list of values a field may take; its values are ValueListValue rows.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class ValueList extends Entity {

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	// Cache of the values, filled by the callers.
	@JsonIgnore
	public List<String> values;

	public Long getId() {
		return id;
	}

	@JsonIgnore
	public List<String> getValues() {
		return values;
	}
}
