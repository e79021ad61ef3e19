// Stand-in for the outside map library com.android.gsl_map_lib: GeoJSON reading that builds
// CustomPolygon for polygons.
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Polygon;

import java.util.List;

public class CustomGeoJSON extends GeoJSON {

    @Override
    protected Polygon newPolygon(List<LinearRing> rings, String projection) {
        return new CustomPolygon(rings, projection);
    }
}
