// Stand-in for the outside map library com.android.gsl_map_lib: a point geometry.
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Projection;

import java.util.ArrayList;
import java.util.List;

public class Point extends Geometry {

    private double x;
    private double y;

    public Point(double x, double y, String proj) {
        super(proj);
        this.x = x;
        this.y = y;
    }

    /** Lon/lat in EPSG:4326. */
    public Point(double x, double y) {
        this(x, y, "EPSG:4326");
    }

    public Point(Coordinates c) {
        this(c.getX(), c.getY(), c.getProjection());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
        _bounds = null;
    }

    @Override
    public String getType() {
        return "Point";
    }

    @Override
    public void changeProjection(String proj) {
        double[] xy = Projection.transform(x, y, _projection, proj);
        x = xy[0];
        y = xy[1];
        _projection = proj;
        _bounds = null;
    }

    @Override
    public List<Point> getVertices(boolean includeClosing) {
        List<Point> l = new ArrayList<Point>();
        l.add(this);
        return l;
    }

    @Override
    public double distanceTo(double px, double py) {
        return Math.hypot(px - x, py - y);
    }

    /** Distance in the units of this point's projection, the other point converted to it. */
    public Double distanceTo(Point other) {
        double[] xy = Projection.transform(other.x, other.y, other._projection, _projection);
        return Double.valueOf(Math.hypot(xy[0] - x, xy[1] - y));
    }
}
