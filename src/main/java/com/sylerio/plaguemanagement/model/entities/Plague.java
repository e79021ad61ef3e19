/*
 * Models a plague as a persistable entity with an id, a name and a child list of Field entries;
 * nothing here sets them, so they are filled by loading or by JSON.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.List;

/**
 * A plague (pest or disease) and the fields measured for it.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Plague extends Entity {

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 7, name = "name")
	private String name;

	// Starts empty, so getFields never returns null for a new plague.
	@TableField(datatype = 13, name = "fields")
	private List<Field> fields = new ArrayList<Field>();

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}
}
