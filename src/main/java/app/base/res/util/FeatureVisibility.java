package app.base.res.util;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.layer.Vector;

/**
 * Text helpers for URLs, id lists and map resource names, and the marker visibility test of the
 * point navigation.
 */
public class FeatureVisibility {

    public static String concat(String a, String separator, String b) {
        return a + separator + b;
    }

    /**
     * Drops characters from both ends: "[1, 2]" with 1 and 1 gives "1, 2".
     */
    public static String trimValue(String value, int dropStart, int dropEnd) {
        return value.substring(dropStart, value.length() - dropEnd);
    }

    public static String formatIdList(String value, int dropStart, int dropEnd) {
        return trimValue(value, dropStart, dropEnd);
    }

    public static StringBuilder newBuilder(String value) {
        return new StringBuilder(value);
    }

    public static String getLayerName(Facade facade, int resId) {
        return getStringResource(facade, resId);
    }

    public static String getStringResource(Facade facade, int resId) {
        return facade.getMap().getContext().getString(resId);
    }

    /**
     * True when the feature is visible and its current marker has an image to draw.
     */
    public static boolean isMarkerVisible(Vector layer, int featureIndex) {
        Feature feature = layer.getFeature(featureIndex);
        return feature.getVisibility() && feature.getCurrentMarker() != null
                && feature.getCurrentMarker().getGraphic() != null;
    }
}
