// Stand-in for the outside map library com.android.gsl_map_lib (not served by any registry here):
// conversion between EPSG:4326 (lon/lat degrees) and EPSG:900913 (spherical mercator metres).
package com.android.gsl_map_lib;

public final class Projection {

    public static final double HALF_WORLD = 20037508.34;

    private Projection() {
    }

    private static boolean isMercator(String proj) {
        return "EPSG:900913".equals(proj) || "EPSG:3857".equals(proj);
    }

    /** Returns [x, y] converted from one projection to the other; a null or equal projection keeps it. */
    public static double[] transform(double x, double y, String from, String to) {
        if (from == null || to == null || from.equals(to)) return new double[] { x, y };
        if (isMercator(from) == isMercator(to)) return new double[] { x, y };
        if (isMercator(to)) {
            double mx = x * HALF_WORLD / 180.0;
            double my = Math.log(Math.tan((90.0 + y) * Math.PI / 360.0)) / (Math.PI / 180.0);
            return new double[] { mx, my * HALF_WORLD / 180.0 };
        }
        double lon = x / HALF_WORLD * 180.0;
        double lat = 180.0 / Math.PI * (2 * Math.atan(Math.exp(y / HALF_WORLD * Math.PI)) - Math.PI / 2);
        return new double[] { lon, lat };
    }
}
