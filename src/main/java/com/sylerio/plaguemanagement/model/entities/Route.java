/*
 * Describes a route as a persistable entity that Jackson also maps, holding its plots as a child
 * list beside plotOrder and plotsToDelete, two strings of plot ids that this class stores but does
 * not parse. Only the map image, plot list, order, deletion list, modified flag and modification
 * date have setters; the other properties are filled by loading or by JSON.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A route: its plots, their order (space-separated plot ids), the plots removed from it, and its
 * geometry and bounding box ([minX, minY, maxX, maxY] in EPSG:900913).
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Route extends Entity {

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 7, name = "name")
	private String name;

	@TableField(datatype = 7, name = "description")
	private String description;

	@TableField(datatype = 7, name = "db_geometry")
	private String dbGeometry;

	@TableField(datatype = 7, name = "bounding_box")
	private double[] boundingBox;

	@TableField(datatype = 12, name = "map_image")
	private MapImage mapImage;

	// Starts empty, so getPlotElementList returns a list until setPlotElementList replaces it.
	@TableField(datatype = 13, name = "plot_element_list")
	private List<Plot> plotElementList = new ArrayList<Plot>();

	@TableField(datatype = 7, name = "plot_order")
	private String plotOrder;

	@TableField(datatype = 7, name = "plots_to_delete")
	private String plotsToDelete;

	@TableField(datatype = 2, name = "modified")
	private Integer modified;

	@TableField(datatype = 14, name = "modification_date")
	private Date modificationDate;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDbGeometry() {
		return dbGeometry;
	}

	// Returns the stored array itself, so writes into it change the route's bounding box.
	public double[] getBoundingBox() {
		return boundingBox;
	}

	public MapImage getMapImage() {
		return mapImage;
	}

	public void setMapImage(MapImage mapImage) {
		this.mapImage = mapImage;
	}

	public List<Plot> getPlotElementList() {
		return plotElementList;
	}

	public void setPlotElementList(List<Plot> plotElementList) {
		this.plotElementList = plotElementList;
	}

	public String getPlotOrder() {
		return plotOrder;
	}

	public void setPlotOrder(String plotOrder) {
		this.plotOrder = plotOrder;
	}

	public String getPlotsToDelete() {
		return plotsToDelete;
	}

	public void setPlotsToDelete(String plotsToDelete) {
		this.plotsToDelete = plotsToDelete;
	}

	public Integer getModified() {
		return modified;
	}

	public void setModified(Integer modified) {
		this.modified = modified;
	}

	// Returns the stored Date itself, so changing it changes the route; it is null until
	// setModificationDate runs or a value is loaded.
	public Date getModDate() {
		return modificationDate;
	}

	// Takes milliseconds since the epoch and wraps them in a new Date, so 0 gives the epoch
	// itself.
	public void setModificationDate(long modificationDate) {
		this.modificationDate = new Date(modificationDate);
	}
}
