/*
 * Stores one string value together with the ValueList it belongs to, so each value of a list is
 * its own row pointing at its list.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * One value of a value list.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class ValueListValue extends Entity {

	@TableField(datatype = 7, name = "value")
	private String value;

	// Nested ValueList entity; the value beside it has no setter in this class.
	@TableField(datatype = 12, name = "value_list")
	private ValueList valueList;

	public String getValue() {
		return value;
	}

	public ValueList getValueList() {
		return valueList;
	}

	public void setValueList(ValueList valueList) {
		this.valueList = valueList;
	}
}
