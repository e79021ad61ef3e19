package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

/**
 * A field measured for a plague. Its type is a FieldType name; a positive vectorLength makes it
 * a vector of that many values.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Field extends Entity {

	/** Field types; the code switches on their ordinals, so the order is fixed. */
	public enum FieldType { Double, Long, String, Boolean, DoubleVector, LongVector, BooleanVector, StringVector }

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 7, name = "name")
	private String name;

	@TableField(datatype = 7, name = "label")
	private String label;

	@TableField(datatype = 7, name = "type")
	private String type;

	@TableField(datatype = 7, name = "unit_of_measure")
	private String unitOfMeasure;

	@TableField(datatype = 2, name = "vector_length")
	private Integer vectorLength = 0;

	@TableField(datatype = 12, name = "value_list")
	private ValueList valueList;

	// Thresholds for the plague and crop at hand, set before the field is shown.
	private Double[] thresholds;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The label, or the name for a field built in code without one (the form's comment rows).
	 */
	public String getLabel() {
		return label != null ? label : name;
	}

	public void setType(String type) {
		this.type = type;
	}

	@JsonIgnore
	public FieldType getFieldType() {
		return type == null ? null : FieldType.valueOf(type);
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public void setUnitOfMeasure(String unitOfMeasure) {
		this.unitOfMeasure = unitOfMeasure;
	}

	public Integer getVectorLength() {
		return vectorLength;
	}

	public ValueList getValueList() {
		return valueList;
	}

	public void setValueList(ValueList valueList) {
		this.valueList = valueList;
	}

	@JsonIgnore
	public void setThresholds(Double[] thresholds) {
		this.thresholds = thresholds;
	}

	/**
	 * The highest threshold, or null without thresholds.
	 */
	@JsonIgnore
	public Double getMaxThreshold() {
		Double max = null;
		if (thresholds != null) {
			for (Double t : thresholds) {
				if (t != null && (max == null || t > max)) max = t;
			}
		}
		return max;
	}
}
