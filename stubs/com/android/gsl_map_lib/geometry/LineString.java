// Stand-in for the outside map library com.android.gsl_map_lib: a line geometry.
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;
import java.util.List;

public class LineString extends Geometry {

    protected final List<Point> points;

    public LineString(List<Point> points, String proj) {
        super(proj);
        this.points = new ArrayList<Point>(points);
    }

    @Override
    public String getType() {
        return "LineString";
    }

    @Override
    public boolean isLineType() {
        return true;
    }

    @Override
    public List<Point> getVertices(boolean includeClosing) {
        return new ArrayList<Point>(points);
    }

    @Override
    public double distanceTo(double x, double y) {
        if (points.size() == 1) return points.get(0).distanceTo(x, y);
        double d = Double.MAX_VALUE;
        for (int i = 1; i < points.size(); i++) d = Math.min(d, segmentDistance(x, y, points.get(i - 1), points.get(i)));
        return d;
    }
}
