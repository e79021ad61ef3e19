// Stand-in for the outside map library com.android.gsl_map_lib: a closed ring (polygon boundary).
package com.android.gsl_map_lib.geometry;

import java.util.ArrayList;
import java.util.List;

public class LinearRing extends LineString {

    /** A closing vertex equal to the first one is dropped; getVertices(true) adds it back. */
    public LinearRing(List<Point> points, String proj) {
        super(points, proj);
        int n = this.points.size();
        if (n > 1 && this.points.get(0).getX() == this.points.get(n - 1).getX()
                && this.points.get(0).getY() == this.points.get(n - 1).getY()) this.points.remove(n - 1);
    }

    @Override
    public String getType() {
        return "LinearRing";
    }

    @Override
    public List<Point> getVertices(boolean includeClosing) {
        List<Point> l = new ArrayList<Point>(points);
        if (includeClosing && !l.isEmpty()) l.add(l.get(0));
        return l;
    }

    /** Ray casting. */
    public boolean containsXY(double x, double y) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            Point a = points.get(i), b = points.get(j);
            if ((a.getY() > y) != (b.getY() > y)
                    && x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX()) inside = !inside;
        }
        return inside;
    }

    @Override
    public double distanceTo(double x, double y) {
        List<Point> v = getVertices(true);
        double d = Double.MAX_VALUE;
        for (int i = 1; i < v.size(); i++) d = Math.min(d, segmentDistance(x, y, v.get(i - 1), v.get(i)));
        return d;
    }
}
