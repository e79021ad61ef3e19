/*
 * Links a crop, by crop_id, to a Plague object with an integer sort_order; Jackson skips the
 * Entity bookkeeping properties and unknown keys.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * A plague of a crop, in the crop's sort order.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class CropPlague extends Entity {

	@TableField(datatype = 3, name = "crop_id")
	public Long cropId;

	@TableField(datatype = 2, name = "sort_order")
	public Integer sortOrder;

	// Holds a whole Plague object, not just its id.
	@TableField(datatype = 12, name = "plague")
	private Plague plague;

	public Plague getPlague() {
		return plague;
	}

	public void setPlague(Plague plague) {
		this.plague = plague;
	}
}
