package app.map.core;

import app.map.facade.MapLayerController;

import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Marker icons of the route's points: secondary points get their own pin, every other point the
 * generic one, each with a selected variant. Pins hang from the top.
 */
public class RouteStyleProvider implements MapLayerController.IconFactory {

    public String secondaryType;

    public RouteStyleProvider(RouteMapBase map) {
        this.secondaryType = map.getString(R.string.constant_secondary_point_feature_type);
    }

    @Override
    public int getIconResourceId(String featureType, boolean selected) {
        if (secondaryType.equalsIgnoreCase(featureType)) {
            return selected ? R.drawable.ic_map_feature_secondary_selected : R.drawable.ic_map_feature_secondary;
        }
        return selected ? R.drawable.ic_map_feature_generic_sel : R.drawable.ic_map_feature_generic;
    }

    @Override
    public String getMarkerPosition(String featureType, boolean selected) {
        return "TOP";
    }
}
