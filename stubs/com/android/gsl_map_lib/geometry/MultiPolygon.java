// Stand-in for the outside map library com.android.gsl_map_lib: a set of polygons.
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;
import java.util.List;

public class MultiPolygon extends Geometry {

    private final List<Polygon> polygons;

    public MultiPolygon(List<Polygon> polygons, String proj) {
        super(proj);
        this.polygons = new ArrayList<Polygon>(polygons);
    }

    @Override
    public String getType() {
        return "MultiPolygon";
    }

    @Override
    public List<Point> getVertices(boolean includeClosing) {
        List<Point> l = new ArrayList<Point>();
        for (Polygon p : polygons) l.addAll(p.getVertices(includeClosing));
        return l;
    }

    @Override
    public void changeProjection(String proj) {
        for (Polygon p : polygons) p.changeProjection(proj);
        _projection = proj;
        _bounds = null;
    }

    @Override
    public double distanceTo(double x, double y) {
        double d = Double.MAX_VALUE;
        for (Polygon p : polygons) d = Math.min(d, p.distanceTo(x, y));
        return d;
    }
}
