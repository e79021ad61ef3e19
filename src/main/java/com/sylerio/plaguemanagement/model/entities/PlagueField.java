/*
 * Links one Field to a plague together with a position, so a plague's fields can be listed in sort
 * order.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * A field of a plague, in the plague's sort order.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class PlagueField extends Entity {

	// Public fields with no accessors, so code reads and sets plagueId and sortOrder directly;
	// both are boxed and may be null.
	@TableField(datatype = 3, name = "plague_id")
	public Long plagueId;

	@TableField(datatype = 2, name = "sort_order")
	public Integer sortOrder;

	@TableField(datatype = 12, name = "field")
	private Field field;

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}
}
