// Stand-in for the outside map library com.android.gsl_map_lib: a bounding box in a projection,
// converted in place by changeProjection.
package com.android.gsl_map_lib;

public class Extent implements Cloneable {

    private double minX, minY, maxX, maxY;
    private String projection;

    public Extent(double minX, double minY, double maxX, double maxY, String projection) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.projection = projection;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getWidth() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }

    public String getProjection() {
        return projection;
    }

    public void changeProjection(String proj) {
        double[] min = Projection.transform(minX, minY, projection, proj);
        double[] max = Projection.transform(maxX, maxY, projection, proj);
        minX = min[0];
        minY = min[1];
        maxX = max[0];
        maxY = max[1];
        projection = proj;
    }

    /** True when this box contains the other one (converted to this projection). */
    public boolean contains(Extent other) {
        Extent o = other.clone();
        if (projection != null && o.projection != null) o.changeProjection(projection);
        return contains(minX, minY, maxX, maxY, null, o.minX, o.minY, o.maxX, o.maxY, null);
    }

    /** True when the first box contains the second; the second is converted to the first projection. */
    public static boolean contains(double minX, double minY, double maxX, double maxY, String proj,
                                   double minX2, double minY2, double maxX2, double maxY2, String proj2) {
        double[] a = Projection.transform(minX2, minY2, proj2, proj);
        double[] b = Projection.transform(maxX2, maxY2, proj2, proj);
        return minX <= a[0] && minY <= a[1] && maxX >= b[0] && maxY >= b[1];
    }

    public boolean containsPoint(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public void extend(Extent other) {
        Extent o = other.clone();
        if (projection != null && o.projection != null) o.changeProjection(projection);
        minX = Math.min(minX, o.minX);
        minY = Math.min(minY, o.minY);
        maxX = Math.max(maxX, o.maxX);
        maxY = Math.max(maxY, o.maxY);
    }

    public Coordinates getCenter() {
        return new Coordinates((minX + maxX) / 2, (minY + maxY) / 2, projection);
    }

    public double[] getCenterArray() {
        return new double[] { (minX + maxX) / 2, (minY + maxY) / 2 };
    }

    @Override
    public Extent clone() {
        return new Extent(minX, minY, maxX, maxY, projection);
    }

    @Override
    public String toString() {
        return "Extent(" + minX + ", " + minY + ", " + maxX + ", " + maxY + ", " + projection + ")";
    }
}
