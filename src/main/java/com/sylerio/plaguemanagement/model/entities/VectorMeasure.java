/*
 * Packs an array of Long, Double, String or Boolean into one comma-joined string plus a type name.
 * Each setter joins its array and records the matching type, and each typed getter splits the
 * string again and converts the parts, returning a new array on every call. The getters do not
 * check vectorType themselves; Measure checks it before choosing which one to call.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import java.util.Arrays;
import java.util.List;

/**
 * Values of a vector measure, stored as one string with the elements joined by STRING_SEPARATOR
 * (an empty element is a missing value), and the element type (a Field.FieldType name).
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class VectorMeasure extends Entity {

	public static final String STRING_SEPARATOR = ",";

	@TableField(datatype = 7, name = "vector_value")
	private String vectorValue;

	@TableField(datatype = 7, name = "vector_type")
	private String vectorType;

	public String getVectorValue() {
		return vectorValue;
	}

	public void setVectorValue(String vectorValue) {
		this.vectorValue = vectorValue;
	}

	public String getVectorType() {
		return vectorType;
	}

	@JsonIgnore
	public boolean isVectorLongValue() {
		return "Long".equals(vectorType);
	}

	@JsonIgnore
	public boolean isVectorDoubleValue() {
		return "Double".equals(vectorType);
	}

	// The elements as strings, blanks as null; none for a null value.
	private String[] elements() {
		if (vectorValue == null) return new String[0];
		// The limit of -1 keeps trailing empty parts, so "3,," yields three parts and a vector
		// keeps its length when its last elements are missing.
		String[] parts = vectorValue.split(STRING_SEPARATOR, -1);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
			// An empty part and the text null both become null, so a String element that was
			// "null" or only spaces reads back as null, and an empty stored string reads back as
			// one null element.
			if (parts[i].isEmpty() || "null".equals(parts[i])) parts[i] = null;
		}
		return parts;
	}

	private void join(Object[] values, String type) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(STRING_SEPARATOR);
			// A null element adds nothing, leaving an empty slot: [3, null, 5] becomes "3,,5".
			// Elements are written with toString, so a String element containing a comma reads
			// back split in two.
			if (values[i] != null) sb.append(values[i]);
		}
		this.vectorValue = sb.toString();
		this.vectorType = type;
	}

	@JsonIgnore
	public Long[] getVectorLongValues() {
		String[] parts = elements();
		Long[] values = new Long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// A part that is not a whole number throws NumberFormatException.
			values[i] = parts[i] == null ? null : Long.valueOf(parts[i]);
		}
		return values;
	}

	public void setVectorLongValues(Long[] values) {
		join(values, "Long");
	}

	@JsonIgnore
	public Double[] getVectorDoubleValues() {
		String[] parts = elements();
		Double[] values = new Double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = parts[i] == null ? null : Double.valueOf(parts[i]);
		}
		return values;
	}

	public void setVectorDoubleValues(Double[] values) {
		join(values, "Double");
	}

	@JsonIgnore
	public String[] getVectorStringValues() {
		return elements();
	}

	public void setVectorStringValues(String[] values) {
		join(values, "String");
	}

	@JsonIgnore
	public Boolean[] getVectorBooleanValues() {
		String[] parts = elements();
		Boolean[] values = new Boolean[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text
			// becomes false instead of failing.
			values[i] = parts[i] == null ? null : Boolean.valueOf(parts[i]);
		}
		return values;
	}

	public void setVectorBooleanValues(Boolean[] values) {
		join(values, "Boolean");
	}

	@JsonIgnore
	public List<Long> getVectorLongList() {
		// A fixed-size list over the array just built, so changes to it are not stored.
		return Arrays.asList(getVectorLongValues());
	}

	@JsonIgnore
	public List<Double> getVectorDoubleList() {
		return Arrays.asList(getVectorDoubleValues());
	}
}
