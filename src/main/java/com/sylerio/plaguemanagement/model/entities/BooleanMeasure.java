/*
 * ADA entity holding one nullable boolean in the boolean_value column; the Jackson annotation
 * keeps the base Entity's bookkeeping properties and any unknown keys out of JSON binding.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * Value of a boolean measure.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class BooleanMeasure extends Entity {

	@TableField(datatype = 1, name = "boolean_value")
	private Boolean booleanValue;

	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public void setBooleanValue(Boolean booleanValue) {
		this.booleanValue = booleanValue;
	}
}
