// Stand-in for the outside map library com.android.gsl_map_lib: a polygon (outer ring and holes).
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Geometry {

    protected final List<LinearRing> rings;

    public Polygon(List<LinearRing> rings, String proj) {
        super(proj);
        this.rings = new ArrayList<LinearRing>(rings);
    }

    @Override
    public String getType() {
        return "Polygon";
    }

    @Override
    public List<Point> getVertices(boolean includeClosing) {
        List<Point> l = new ArrayList<Point>();
        for (LinearRing r : rings) l.addAll(r.getVertices(includeClosing));
        return l;
    }

    @Override
    public void changeProjection(String proj) {
        for (LinearRing r : rings) r.changeProjection(proj);
        _projection = proj;
        _bounds = null;
    }

    @Override
    public double distanceTo(double x, double y) {
        if (rings.isEmpty()) return Double.MAX_VALUE;
        boolean inside = rings.get(0).containsXY(x, y);
        for (int i = 1; i < rings.size() && inside; i++) if (rings.get(i).containsXY(x, y)) inside = false;
        if (inside) return 0;
        double d = Double.MAX_VALUE;
        for (LinearRing r : rings) d = Math.min(d, r.distanceTo(x, y));
        return d;
    }
}
