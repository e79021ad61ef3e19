// Stand-in for the outside map library com.android.gsl_map_lib: base of the geometries, with
// vertices, cached bounds, centroid, projection change in place and a distance used for touches.
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.geometry.Point;

import java.util.List;

public abstract class Geometry {

    public enum GeometrySegmentStyle {
        NONE,
        ARROWS,
        DOTS
    }

    protected String _projection;
    protected Extent _bounds;

    protected Geometry(String projection) {
        this._projection = projection;
    }

    public abstract String getType();

    public boolean isLineType() {
        return false;
    }

    public String getProjection() {
        return _projection;
    }

    /** All vertices, in order; with true the closing vertex of a ring is repeated. */
    public abstract List<Point> getVertices(boolean includeClosing);

    /** Distance (in projection units) from the position to the geometry; 0 inside an area. */
    public abstract double distanceTo(double x, double y);

    public void changeProjection(String proj) {
        for (Point p : getVertices(false)) p.changeProjection(proj);
        _projection = proj;
        _bounds = null;
    }

    public Extent getBounds() {
        if (_bounds == null) {
            List<Point> vertices = getVertices(false);
            if (vertices.isEmpty()) return null;
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (Point p : vertices) {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
            }
            _bounds = new Extent(minX, minY, maxX, maxY, _projection);
        }
        return _bounds;
    }

    public void clearBounds() {
        _bounds = null;
    }

    /** Mean of the vertices. */
    public Point getCentroid() {
        List<Point> vertices = getVertices(false);
        double x = 0, y = 0;
        for (Point p : vertices) {
            x += p.getX();
            y += p.getY();
        }
        int n = Math.max(1, vertices.size());
        return new Point(x / n, y / n, _projection);
    }

    protected static double segmentDistance(double x, double y, Point a, Point b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double len = dx * dx + dy * dy;
        double t = (len == 0) ? 0 : ((x - a.getX()) * dx + (y - a.getY()) * dy) / len;
        t = Math.max(0, Math.min(1, t));
        double px = a.getX() + t * dx - x, py = a.getY() + t * dy - y;
        return Math.sqrt(px * px + py * py);
    }
}
