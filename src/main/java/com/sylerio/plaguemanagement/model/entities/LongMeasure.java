/*
 * ADA entity holding one nullable integer in the long_value column; Jackson ignores the base
 * Entity's bookkeeping properties and unknown keys.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * Value of an integer measure.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class LongMeasure extends Entity {

	@TableField(datatype = 3, name = "long_value")
	private Long longValue;

	public Long getLongValue() {
		return longValue;
	}

	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}
}
