/*
 * ADA entity holding one nullable decimal in the double_value column; Jackson ignores the base
 * Entity's bookkeeping properties and any unknown keys when binding JSON.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * Value of a decimal measure.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class DoubleMeasure extends Entity {

	@TableField(datatype = 4, name = "double_value")
	private Double doubleValue;

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}
}
