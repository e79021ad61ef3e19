// Stand-in for the outside map library com.android.gsl_map_lib: while active, taps add points to
// a path whose length is measured in metres on the sphere.
package com.android.gsl_map_lib.control;

import android.graphics.Paint;

import com.android.gsl_map_lib.Coordinates;

import java.util.ArrayList;
import java.util.List;

public class MeasureDistance extends Control {

    static final double EARTH_RADIUS = 6378137.0;

    protected final boolean geodesic;
    protected final Paint lineStyle;
    protected final Paint pointStyle;
    protected final List<Coordinates> points = new ArrayList<Coordinates>();

    public MeasureDistance(boolean geodesic, Paint lineStyle, Paint pointStyle) {
        this.geodesic = geodesic;
        this.lineStyle = lineStyle;
        this.pointStyle = pointStyle;
    }

    @Override
    public void deactivate() {
        super.deactivate();
        points.clear();
    }

    @Override
    public boolean onTap(Coordinates position) {
        if (!_active) return false;
        Coordinates c = position.clone();
        c.changeProjection("EPSG:4326");
        points.add(c);
        return true;
    }

    /** Haversine length of the path in metres. */
    public double getDistance() {
        double d = 0;
        for (int i = 1; i < points.size(); i++) {
            Coordinates a = points.get(i - 1), b = points.get(i);
            double la1 = Math.toRadians(a.getY()), la2 = Math.toRadians(b.getY());
            double dla = la2 - la1, dlo = Math.toRadians(b.getX() - a.getX());
            double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
            d += 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
        }
        return d;
    }
}
