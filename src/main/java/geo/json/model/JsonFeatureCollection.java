package geo.json.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A GeoJSON FeatureCollection with its optional named CRS.
 */
public class JsonFeatureCollection extends JsonFeature {

    public JsonFeatureCollection(JSONObject json) {
        super(json);
    }

    @Override
    public boolean isFeatureCollection() {
        return true;
    }

    public int getFeatureCount() {
        JSONArray features = json.optJSONArray("features");
        return (features != null) ? features.length() : 0;
    }

    public JsonFeature getFeature(int i) {
        return new JsonFeature(json.optJSONArray("features").optJSONObject(i));
    }

    /**
     * "EPSG:<code>" from the crs name ("EPSG:3857", "urn:ogc:def:crs:EPSG::3857"; CRS84 is
     * EPSG:4326), or null when the collection names no CRS.
     */
    public String getCRSString() {
        JSONObject crs = json.optJSONObject("crs");
        JSONObject properties = (crs != null) ? crs.optJSONObject("properties") : null;
        String name = (properties != null) ? properties.optString("name", null) : null;
        if (name == null) return null;
        if (name.endsWith("CRS84")) return "EPSG:4326";
        return "EPSG:" + name.substring(name.lastIndexOf(':') + 1);
    }
}
