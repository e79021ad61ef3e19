/*
 * Links one Plague, held as a nested entity, to a plot together with a position, so a plot's
 * plagues can be listed in sort order.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * A plague to measure on a plot, in the plot's sort order.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class PlotPlague extends Entity {

	// Public fields with no accessors; both are boxed and may be null.
	@TableField(datatype = 3, name = "plot_id")
	public Long plotId;

	@TableField(datatype = 2, name = "sort_order")
	public Integer sortOrder;

	@TableField(datatype = 12, name = "plague")
	private Plague plague;

	public Plague getPlague() {
		return plague;
	}

	public void setPlague(Plague plague) {
		this.plague = plague;
	}
}
