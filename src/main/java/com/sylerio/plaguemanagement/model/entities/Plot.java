/*
 * Models a plot as a persistable entity that Jackson also maps, keeping most compound data
 * (plagues, points of interest, geometry, plague order and fields) as strings that this class
 * stores but does not parse. Two strings are interpreted here: dbLocation, GeoJSON text converted
 * on every access by readLocation and writeLocation (helpers that Measurement shares), and
 * notProspectedPlagues, split on demand into a list of plague ids. The two fields marked
 * JsonIgnore carry no TableField, so they are not part of the JSON and start fresh on every
 * instance.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;
import com.sylerio.plaguemanagement.model.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plot to inspect: its location (a GeoJSON point in dbLocation), crop, plagues and measuring
 * state. Server plots have a positive id, plots created on the device a negative one.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class Plot extends Entity {

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 7, name = "name")
	private String name;

	@TableField(datatype = 7, name = "description")
	public String description;

	@TableField(datatype = 7, name = "plot_category")
	private String plotCategory;

	@TableField(datatype = 3, name = "crop_id")
	public Long cropId;

	// getDbLocation and setDbLocation expose this as text and getLocation and setLocation as a
	// Point; both views share this one string.
	@TableField(datatype = 7, name = "db_location")
	private String dbLocation;

	@TableField(datatype = 7, name = "plagues")
	private String plagues;

	@TableField(datatype = 7, name = "pois")
	private String pois;

	@TableField(datatype = 7, name = "geometry")
	private String geometry;

	@TableField(datatype = 7, name = "plague_order")
	private String plagueOrder;

	@TableField(datatype = 7, name = "enabled_plague_fields")
	private String enabledPlagueFields;

	@TableField(datatype = 7, name = "plague_fields")
	private String plagueFields;

	@TableField(datatype = 7, name = "not_prospected_plagues")
	private String notProspectedPlagues;

	@TableField(datatype = 2, name = "modified")
	private Integer modified;

	@TableField(datatype = 1, name = "editable")
	private Boolean editable;

	@TableField(datatype = 1, name = "enable_creation")
	private Boolean enableCreation;

	// Defaults to 0 rather than null, so a new plot reads as assigned to 0 until it is set.
	@TableField(datatype = 3, name = "assigned_to")
	private Long assignedTo = 0L;

	@TableField(datatype = 2, name = "point_moved")
	private Integer pointMoved;

	// Primitive with a default of 0, unlike the boxed modified and pointMoved, which start as
	// null.
	@TableField(datatype = 2, name = "measured")
	private int measured;

	@TableField(datatype = 7, name = "pac_code")
	private String pacCode;

	@TableField(datatype = 12, name = "map_image")
	private MapImage mapImage;

	@TableField(datatype = 2, name = "plot_order")
	private Integer plotOrder;

	@TableField(datatype = 3, name = "entity_filter_id")
	private Long entityFilterId;

	@TableField(datatype = 7, name = "municipality_filter_name")
	public String municipalityFilterName;

	@TableField(datatype = 7, name = "element_comments")
	public String elementComments;

	@TableField(datatype = 1, name = "unable_to_measure")
	public boolean unableToMeasure;

	@TableField(datatype = 7, name = "unable_to_measure_cause")
	public String unableToMeasureCause;

	// Set while the map is shown.
	@JsonIgnore
	public boolean hasMeasurementHistory;

	@JsonIgnore
	public int measurementCounter;

	public Plot() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlotCategory() {
		return plotCategory;
	}

	public void setPlotCategory(String plotCategory) {
		this.plotCategory = plotCategory;
	}

	public Long getCropId() {
		return cropId;
	}

	public void setCropId(Long cropId) {
		this.cropId = cropId;
	}

	public String getDbLocation() {
		return dbLocation;
	}

	public void setDbLocation(String dbLocation) {
		this.dbLocation = dbLocation;
	}

	/**
	 * The location read from dbLocation, or null.
	 */
	@JsonIgnore
	public Point getLocation() {
		// Parses on each call, so the Point returned is new and editing it does not move the plot.
		return readLocation(dbLocation);
	}

	/**
	 * Stores the location in dbLocation as a GeoJSON point.
	 */
	@JsonIgnore
	public void setLocation(Point location) {
		this.dbLocation = writeLocation(location);
	}

	/**
	 * The point in a GeoJSON text, or null (also for unreadable text); Measurement's location too.
	 */
	static Point readLocation(String dbLocation) {
		// Null text returns before any parsing, so no JSONException is raised for it.
		if (dbLocation == null) return null;
		try {
			// Only the coordinates array is read and the type member is ignored, so any JSON
			// object that has that array gives a point.
			JSONArray c = new JSONObject(dbLocation).getJSONArray("coordinates");
			Point p = new Point();
			// Takes the first two numbers as the pair and ignores any further ones:
			// {"type":"Point","coordinates":[2.5,41.3]} gives coordinates [2.5, 41.3]. Fewer than
			// two numbers or non-numeric text throws JSONException, so null is returned.
			p.setCoordinates(new double[] { c.getDouble(0), c.getDouble(1) });
			return p;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The location as a GeoJSON point text, or null for no location.
	 */
	static String writeLocation(Point location) {
		if (location == null) return null;
		try {
			// Writes type from the Point and the coordinates from its x and y fields in that
			// order: for x 2.5, y 41.3 and type "Point" the text is
			// {"type":"Point","coordinates":[2.5,41.3]}.
			return new JSONObject().put("type", location.getType())
					.put("coordinates", new JSONArray().put(location.x).put(location.y)).toString();
		} catch (JSONException e) {
			// org.json rejects a NaN or infinite coordinate here; the error is rethrown unchecked,
			// so callers of setLocation see an IllegalArgumentException instead of a checked
			// exception.
			throw new IllegalArgumentException(e);
		}
	}

	public String getPlagues() {
		return plagues;
	}

	public void setPlagues(String plagues) {
		this.plagues = plagues;
	}

	public String getPois() {
		return pois;
	}

	public void setPois(String pois) {
		this.pois = pois;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public String getPlagueOrder() {
		return plagueOrder;
	}

	public void setPlagueOrder(String plagueOrder) {
		this.plagueOrder = plagueOrder;
	}

	public String getEnabledPlagueFields() {
		return enabledPlagueFields;
	}

	public String getPlagueFields() {
		return plagueFields;
	}

	public void setPlagueFields(String plagueFields) {
		this.plagueFields = plagueFields;
	}

	public String getNotProspectedPlagues() {
		return notProspectedPlagues;
	}

	public void setNotProspectedPlagues(String notProspectedPlagues) {
		this.notProspectedPlagues = notProspectedPlagues;
	}

	/**
	 * The plague ids in notProspectedPlagues (separated by commas or spaces).
	 */
	@JsonIgnore
	public List<Long> getNotProspectedPlagueList() {
		// Builds a new list on each call; it is empty, never null, when the text is null or holds
		// only separators.
		List<Long> list = new ArrayList<Long>();
		if (notProspectedPlagues != null) {
			// Splits on runs of commas and whitespace, so "12, 7  3" gives 12, 7 and 3. A leading
			// separator leaves an empty first piece that is skipped below, and a piece that is not
			// a number throws NumberFormatException.
			for (String s : notProspectedPlagues.split("[,\\s]+")) {
				if (!s.isEmpty()) list.add(Long.valueOf(s));
			}
		}
		return list;
	}

	@JsonIgnore
	public int getNotProspectedPlagueListCount() {
		// Parses the whole string again only to count the ids; for "12, 7" the count is 2.
		return getNotProspectedPlagueList().size();
	}

	public Integer getModified() {
		return modified;
	}

	public void setModified(Integer modified) {
		this.modified = modified;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Boolean getEnableCreation() {
		return enableCreation;
	}

	public void setEnableCreation(Boolean enableCreation) {
		this.enableCreation = enableCreation;
	}

	public Long getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(Long assignedTo) {
		this.assignedTo = assignedTo;
	}

	public Integer getPointMoved() {
		return pointMoved;
	}

	public void setPointMoved(Integer pointMoved) {
		this.pointMoved = pointMoved;
	}

	public int getMeasured() {
		return measured;
	}

	public void setMeasured(int measured) {
		this.measured = measured;
	}

	public String getPacCode() {
		return pacCode;
	}

	public void setPacCode(String pacCode) {
		this.pacCode = pacCode;
	}

	public MapImage getMapImage() {
		return mapImage;
	}

	public void setMapImage(MapImage mapImage) {
		this.mapImage = mapImage;
	}

	public Integer getPlotOrder() {
		return plotOrder;
	}

	public void setPlotOrder(Integer plotOrder) {
		this.plotOrder = plotOrder;
	}

	public Long getEntityFilterId() {
		return entityFilterId;
	}

	public void setEntityFilterId(Long entityFilterId) {
		this.entityFilterId = entityFilterId;
	}
}
