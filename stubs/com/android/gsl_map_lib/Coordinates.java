// Stand-in for the outside map library com.android.gsl_map_lib: a position in a projection
// (EPSG:4326 when none is given), converted in place by changeProjection.
package com.android.gsl_map_lib;

public class Coordinates implements Cloneable {

    private double x;
    private double y;
    private String projection;

    public Coordinates(double x, double y, String projection) {
        this.x = x;
        this.y = y;
        this.projection = projection;
    }

    public Coordinates(double x, double y) {
        this(x, y, "EPSG:4326");
    }

    public Coordinates(Coordinates other) {
        this(other.x, other.y, other.projection);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public String getProjection() {
        return projection;
    }

    public void changeProjection(String proj) {
        double[] xy = Projection.transform(x, y, projection, proj);
        x = xy[0];
        y = xy[1];
        projection = proj;
    }

    @Override
    public Coordinates clone() {
        return new Coordinates(this);
    }

    @Override
    public String toString() {
        return "Coordinates(" + x + ", " + y + ", " + projection + ")";
    }
}
