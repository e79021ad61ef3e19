/*
 * Holds one field's value within a measurement through whichever typed measure (long, double,
 * boolean, string or vector) is attached, beside a plain value and four typed lists. The getters
 * for value and the vectors use the attached typed measure first and fall back to the plain fields
 * only when no matching one is set, so data created on the device and data read from the server
 * come out through the same getters. The setters for value and the lists fill only those fallbacks
 * and never touch the typed measures.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import java.util.Arrays;
import java.util.List;

/**
 * One field's value within a measurement, held by one typed measure. Measures read from the
 * server carry their value in value or, for vector fields, in one of the vector lists.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Measure extends Entity {

	@TableField(datatype = 3, name = "field_id")
	private Long fieldId;

	@TableField(datatype = 7, name = "field_name")
	private String fieldName;

	@TableField(datatype = 3, name = "measurement_id")
	private Long measurementId;

	// getValue checks the typed measures in the order long, double, boolean, string, vector, so if
	// several are set the first in that order wins.
	@TableField(datatype = 12, name = "vector_measure")
	private VectorMeasure vectorMeasure;

	@TableField(datatype = 12, name = "boolean_measure")
	private BooleanMeasure booleanMeasure;

	@TableField(datatype = 12, name = "double_measure")
	private DoubleMeasure doubleMeasure;

	@TableField(datatype = 12, name = "long_measure")
	private LongMeasure longMeasure;

	@TableField(datatype = 12, name = "string_measure")
	private StringMeasure stringMeasure;

	// Has no TableField, so it is not stored with the entity; getValue returns it only when all
	// five typed measures are null.
	private Object value;

	private List<Boolean> booleanVector;

	private List<String> stringVector;

	private List<Long> longVector;

	private List<Double> doubleVector;

	public Long getFieldId() {
		return fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Long getMeasurementId() {
		return measurementId;
	}

	public void setMeasurementId(Long measurementId) {
		this.measurementId = measurementId;
	}

	public VectorMeasure getVectorMeasure() {
		return vectorMeasure;
	}

	public void setVectorMeasure(VectorMeasure vectorMeasure) {
		this.vectorMeasure = vectorMeasure;
	}

	public BooleanMeasure getBooleanMeasure() {
		return booleanMeasure;
	}

	public void setBooleanMeasure(BooleanMeasure booleanMeasure) {
		this.booleanMeasure = booleanMeasure;
	}

	public DoubleMeasure getDoubleMeasure() {
		return doubleMeasure;
	}

	public void setDoubleMeasure(DoubleMeasure doubleMeasure) {
		this.doubleMeasure = doubleMeasure;
	}

	public LongMeasure getLongMeasure() {
		return longMeasure;
	}

	public void setLongMeasure(LongMeasure longMeasure) {
		this.longMeasure = longMeasure;
	}

	public StringMeasure getStringMeasure() {
		return stringMeasure;
	}

	public void setStringMeasure(StringMeasure stringMeasure) {
		this.stringMeasure = stringMeasure;
	}

	/**
	 * The typed measure's value (the joined string for a vector), or else the value read from
	 * the server.
	 */
	public Object getValue() {
		// A typed measure that is set but holds a null inner value still returns null here, and
		// the fallback value is not consulted.
		if (longMeasure != null) return longMeasure.getLongValue();
		if (doubleMeasure != null) return doubleMeasure.getDoubleValue();
		if (booleanMeasure != null) return booleanMeasure.getBooleanValue();
		if (stringMeasure != null) return stringMeasure.getStringValue();
		if (vectorMeasure != null) return vectorMeasure.getVectorValue();
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The vector measure's values when it holds this type (so they are sent), else those read from the server. */
	public List<Boolean> getBooleanVector() {
		// Rebuilt from vectorMeasure on every call as a fixed-size list over a fresh array, so
		// edits to it are not stored back and add or remove throws.
		if (vectorMeasure != null && "Boolean".equals(vectorMeasure.getVectorType())) return Arrays.asList(vectorMeasure.getVectorBooleanValues());
		return booleanVector;
	}

	// Changes nothing that the getter returns while vectorMeasure holds Boolean values.
	public void setBooleanVector(List<Boolean> booleanVector) {
		this.booleanVector = booleanVector;
	}

	public List<String> getStringVector() {
		if (vectorMeasure != null && "String".equals(vectorMeasure.getVectorType())) return Arrays.asList(vectorMeasure.getVectorStringValues());
		return stringVector;
	}

	public void setStringVector(List<String> stringVector) {
		this.stringVector = stringVector;
	}

	public List<Long> getLongVector() {
		// Uses isVectorLongValue for the same type test; for a vectorValue of "3,,5" this returns
		// [3, null, 5].
		if (vectorMeasure != null && vectorMeasure.isVectorLongValue()) return vectorMeasure.getVectorLongList();
		return longVector;
	}

	public void setLongVector(List<Long> longVector) {
		this.longVector = longVector;
	}

	public List<Double> getDoubleVector() {
		if (vectorMeasure != null && vectorMeasure.isVectorDoubleValue()) return vectorMeasure.getVectorDoubleList();
		return doubleVector;
	}

	public void setDoubleVector(List<Double> doubleVector) {
		this.doubleVector = doubleVector;
	}
}
