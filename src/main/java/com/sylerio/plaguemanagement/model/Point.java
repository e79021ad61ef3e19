package com.sylerio.plaguemanagement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * GeoJSON point geometry in EPSG:4326: x is the longitude and y the latitude.
 */
public class Point {

    @JsonIgnore
    public double x;

    @JsonIgnore
    public double y;

    private String type = "Point";

    public Point() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double[] getCoordinates() {
        return new double[] { x, y };
    }

    /**
     * Sets the coordinates as [longitude, latitude].
     */
    public void setCoordinates(double[] coordinates) {
        this.x = coordinates[0];
        this.y = coordinates[1];
    }
}
