// Stand-in for the outside map library com.android.gsl_map_lib: the polygon that CustomGeoJSON
// builds (the app registers it for its own rendering).
package com.android.gsl_map_lib.geometry;

import java.util.List;

public class CustomPolygon extends Polygon {

    public CustomPolygon(List<LinearRing> rings, String proj) {
        super(rings, proj);
    }
}
