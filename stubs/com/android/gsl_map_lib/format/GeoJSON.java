// Stand-in for the outside map library com.android.gsl_map_lib: GeoJSON geometry objects to
// geometries (Point, LineString, Polygon, MultiPolygon) in the given projection.
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GeoJSON {

    public Geometry parseGeometry(JSONObject geometry, String projection) throws JSONException {
        String type = geometry.getString("type");
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        if ("Point".equals(type)) return point(coordinates, projection);
        if ("LineString".equals(type)) return new LineString(points(coordinates, projection), projection);
        if ("Polygon".equals(type)) return polygon(coordinates, projection);
        if ("MultiPolygon".equals(type)) {
            List<Polygon> polygons = new ArrayList<Polygon>();
            for (int i = 0; i < coordinates.length(); i++) polygons.add(polygon(coordinates.getJSONArray(i), projection));
            return new MultiPolygon(polygons, projection);
        }
        throw new JSONException("Unsupported geometry type: " + type);
    }

    protected Polygon newPolygon(List<LinearRing> rings, String projection) {
        return new Polygon(rings, projection);
    }

    private Polygon polygon(JSONArray rings, String projection) throws JSONException {
        List<LinearRing> list = new ArrayList<LinearRing>();
        for (int i = 0; i < rings.length(); i++) list.add(new LinearRing(points(rings.getJSONArray(i), projection), projection));
        return newPolygon(list, projection);
    }

    private static Point point(JSONArray xy, String projection) throws JSONException {
        return new Point(xy.getDouble(0), xy.getDouble(1), projection);
    }

    private static List<Point> points(JSONArray array, String projection) throws JSONException {
        List<Point> list = new ArrayList<Point>();
        for (int i = 0; i < array.length(); i++) list.add(point(array.getJSONArray(i), projection));
        return list;
    }
}
