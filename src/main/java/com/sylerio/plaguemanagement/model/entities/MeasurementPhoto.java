package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import java.io.File;
import java.util.Date;

/**
 * A photo taken for a plague on a plot, kept as an image file at path.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class MeasurementPhoto extends Entity {

	/**
	 * Photo states, stored by ordinal in photo_status: a photo taken in an open form is NOT_SAVED;
	 * one saved with its measurement, or downloaded, is SAVED (2, as the photo queries of MainBase
	 * and PlagueMeasureBase write it). No photo takes 1.
	 */
	public enum PHOTO_STATES { NOT_SAVED, UNUSED, SAVED }

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 3, name = "swofi_plot_id")
	private Long plot;

	@TableField(datatype = 3, name = "plague")
	private Long plague;

	@TableField(datatype = 7, name = "path")
	private String path;

	@TableField(datatype = 14, name = "date")
	private Date date;

	@TableField(datatype = 7, name = "description")
	private String description;

	@TableField(datatype = 2, name = "width")
	private Integer width;

	@TableField(datatype = 2, name = "height")
	private Integer height;

	@TableField(datatype = 2, name = "photo_status")
	private int photoStatus = PHOTO_STATES.NOT_SAVED.ordinal();

	@TableField(datatype = 7, name = "name")
	public String name;

	@TableField(datatype = 7, name = "url")
	public String url;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPlot() {
		return plot;
	}

	public void setPlot(Long plot) {
		this.plot = plot;
	}

	public Long getPlague() {
		return plague;
	}

	public void setPlague(Long plague) {
		this.plague = plague;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public int getPhotoStatus() {
		return photoStatus;
	}

	public void setPhotoStatus(int photoStatus) {
		this.photoStatus = photoStatus;
	}

	/**
	 * Deletes the image file at path, if any.
	 */
	public boolean deleteBitmapFile() {
		return path != null && new File(path).delete();
	}
}
