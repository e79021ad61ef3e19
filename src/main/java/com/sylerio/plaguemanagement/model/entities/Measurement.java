/*
 * Describes one plague measurement on a plot as a persistable entity that Jackson also maps, with
 * its measures and photos kept as child lists. The location is not stored as a Point but as
 * GeoJSON text in dbLocation, converted on every access by Plot's shared readLocation and
 * writeLocation helpers.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;
import com.sylerio.plaguemanagement.model.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A plague measurement taken on a plot: its measures and photos. Server measurements have a
 * positive id, local ones a negative id.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Measurement extends Entity {

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 3, name = "swofi_plot_id")
	private Long plot;

	@TableField(datatype = 3, name = "plague")
	private Long plague;

	@TableField(datatype = 3, name = "crop")
	public Long crop;

	@TableField(datatype = 14, name = "date")
	private Date date;

	// Holds text written by Plot.writeLocation, so it has the same GeoJSON form as a plot's
	// dbLocation.
	@TableField(datatype = 7, name = "db_location")
	private String dbLocation;

	@TableField(datatype = 7, name = "comments")
	private String comments;

	@TableField(datatype = 7, name = "plot_comments")
	private String plotComments;

	@TableField(datatype = 1, name = "not_measurable")
	private boolean notMeasurable;

	// Set independently of the photos list; nothing here updates it when photos are added or
	// removed.
	@TableField(datatype = 1, name = "has_photos")
	public boolean hasPhotos;

	// Starts empty, so getMeasures returns a list rather than null until setMeasures replaces it.
	@TableField(datatype = 13, name = "measures")
	private List<Measure> measures = new ArrayList<Measure>();

	@JsonProperty("photos")
	@TableField(datatype = 13, name = "photos")
	private List<MeasurementPhoto> photos = new ArrayList<MeasurementPhoto>();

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

	public Long getCrop() {
		return crop;
	}

	public void setCrop(Long crop) {
		this.crop = crop;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The location, kept as a GeoJSON point.
	 */
	public Point getLocation() {
		// Parses dbLocation on each call and returns a new Point, or null for null or unreadable
		// text, so changing the returned Point does not change the stored location.
		return Plot.readLocation(dbLocation);
	}

	public void setLocation(Point location) {
		// A null location clears dbLocation to null.
		this.dbLocation = Plot.writeLocation(location);
	}

	public List<Measure> getMeasures() {
		return measures;
	}

	public void setMeasures(List<Measure> measures) {
		this.measures = measures;
	}

	public List<MeasurementPhoto> getPhotos() {
		return photos;
	}

	// Raw, as one caller passes an empty list of another element type.
	@JsonIgnore
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setPhotos(List photos) {
		// Stores the given list by reference without checking its element type, so a wrong element
		// surfaces only as a ClassCastException when it is later read as a MeasurementPhoto.
		this.photos = photos;
	}

	public boolean getHasPhotos() {
		return hasPhotos;
	}

	public void setHasPhotos(boolean hasPhotos) {
		this.hasPhotos = hasPhotos;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getPlotComments() {
		return plotComments;
	}

	public void setPlotComments(String plotComments) {
		this.plotComments = plotComments;
	}

	public boolean getNotMeasurable() {
		return notMeasurable;
	}

	public void setNotMeasurable(boolean notMeasurable) {
		this.notMeasurable = notMeasurable;
	}
}
