/*
 * Builds a vector layer holding a single unselectable point feature, typed "userLocation" in its
 * attributes, and adds it to the controller's map during construction. The point starts at (0, 0),
 * and getLocation returns whatever geometry the feature holds. The icon factory ignores type and
 * selection: it always gives the same drawable, centred on the point.
 */
package app.map.facade;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Shows the user's position as one feature on its own "userLocation" layer, on top of the map.
 */
public class UserLocationTracker {

    public static final String LAYER_NAME = "userLocation";

    public Integer sizeIndex;
    public Feature locationFeature;
    public boolean active = true;
    public final Vector layer;
    public final MapLayerController.IconFactory iconFactory = new MapLayerController.IconFactory() {
        @Override
        public int getIconResourceId(String featureType, boolean selected) {
            return R.drawable.map_user_location;
        }

        @Override
        public String getMarkerPosition(String featureType, boolean selected) {
            return "CENTER";
        }
    };

    public UserLocationTracker(RouteMapBase context, MapLayerController controller, int resolutionList, Vector.StyleHandler styleHandler) {
        // The resolution list id passed in is stored as sizeIndex.
        this.sizeIndex = resolutionList;
        this.layer = new Vector(LAYER_NAME);
        this.layer.setStyleHandler(styleHandler);
        NameValueList attributes = new NameValueList();
        attributes.addValue(context.getString(R.string.constant_wmsclient_geoJSONStringType), LAYER_NAME);
        this.locationFeature = new Feature(LAYER_NAME, new Point(0, 0), attributes);
        this.locationFeature.setSelectable(false);
        this.layer.addFeature(this.locationFeature);
        // The map styles the layer as it is added, through the controller's userLocation.
        controller.userLocation = this;
        // Runs last, after the feature is in the layer and the controller holds this tracker, so
        // styling on add can find both.
        controller.getMapFacade().getMap().addLayer(this.layer);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * In the map projection.
     */
    public Point getLocation() {
        // The cast expects the feature's geometry to remain a Point, as it was created.
        return (Point) locationFeature.getGeometry();
    }

    public Vector getLayer() {
        return layer;
    }

    public MapLayerController.IconFactory getIconFactory() {
        return iconFactory;
    }
}
