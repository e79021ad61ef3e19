// Stand-in for the outside map library com.android.gsl_map_lib: while active, taps add vertices of
// a polygon whose area is measured in square metres on the sphere.
package com.android.gsl_map_lib.control;

import android.graphics.Paint;

import com.android.gsl_map_lib.Coordinates;

public class MeasureArea extends MeasureDistance {

    public MeasureArea(boolean geodesic, Paint lineStyle, Paint pointStyle) {
        super(geodesic, lineStyle, pointStyle);
    }

    /** Spherical polygon area of the closed ring of tapped points. */
    public double getArea() {
        int n = points.size();
        if (n < 3) return 0;
        double sum = 0;
        for (int i = 0; i < n; i++) {
            Coordinates a = points.get(i), b = points.get((i + 1) % n);
            sum += Math.toRadians(b.getX() - a.getX()) * (2 + Math.sin(Math.toRadians(a.getY())) + Math.sin(Math.toRadians(b.getY())));
        }
        return Math.abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2.0);
    }
}
