package geo.json.model;

import org.json.JSONObject;

/**
 * A GeoJSON Feature: its geometry object and its properties.
 */
public class JsonFeature {

    protected final JSONObject json;

    public JsonFeature(JSONObject json) {
        this.json = json;
    }

    public boolean isFeatureCollection() {
        return false;
    }

    /**
     * Null when the feature has no geometry.
     */
    public JSONObject getGeometry() {
        return json.optJSONObject("geometry");
    }

    public boolean hasProperty(String name) {
        JSONObject properties = json.optJSONObject("properties");
        return properties != null && properties.has(name) && !properties.isNull(name);
    }

    /**
     * The raw JSON value (String, Integer, Double, Boolean, ...), or null.
     */
    public Object getProperty(String name) {
        return hasProperty(name) ? json.optJSONObject("properties").opt(name) : null;
    }

    public String getPropertyText(String name) {
        Object value = getProperty(name);
        return (value != null) ? value.toString() : null;
    }
}
