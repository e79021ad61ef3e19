package geo.json.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFeatureParser {

    /**
     * A FeatureCollection gives a JsonFeatureCollection, a Feature a JsonFeature; any other object
     * throws JSONException.
     */
    public static JsonFeature parse(JSONObject json) throws JSONException {
        String type = json.getString("type");
        if ("FeatureCollection".equals(type)) return new JsonFeatureCollection(json);
        if ("Feature".equals(type)) return new JsonFeature(json);
        throw new JSONException("Not a GeoJSON feature: " + type);
    }
}
