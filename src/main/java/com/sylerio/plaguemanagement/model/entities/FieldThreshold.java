/*
 * Threshold row for one field, plague and crop, each given by id, with the thresholds stored as
 * one comma-separated string that getValuesArray parses into Doubles.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * Threshold values of a field for one plague and crop, kept as comma-separated numbers.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class FieldThreshold extends Entity {

	@TableField(datatype = 3, name = "field_id")
	public Long fieldId;

	@TableField(datatype = 3, name = "plague_id")
	public Long plagueId;

	@TableField(datatype = 3, name = "crop_id")
	public Long cropId;

	@TableField(datatype = 7, name = "threshold_values")
	public String values;

	@JsonIgnore
	public Double[] getValuesArray() {
		// Null, empty or blank text gives an empty array, never null.
		if (values == null || values.trim().isEmpty()) return new Double[0];
		String[] parts = values.split(",");
		Double[] result = new Double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Each part is trimmed, so "1.5, 3" gives [1.5, 3.0]; an empty or non-numeric part, as
			// in "1,,2", throws NumberFormatException.
			result[i] = Double.valueOf(parts[i].trim());
		}
		return result;
	}
}
