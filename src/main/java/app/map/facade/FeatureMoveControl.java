package app.map.facade;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.control.MoveFeature;

/**
 * The move tool: it moves the temporary (negative-id) points of the controller's route layer, or
 * of any layer when anyLayer is set.
 */
public class FeatureMoveControl extends MoveFeature {

    public final MapLayerController controller;
    public final boolean anyLayer;

    public FeatureMoveControl(MapLayerController controller, boolean anyLayer) {
        this.controller = controller;
        this.anyLayer = anyLayer;
    }

    @Override
    public boolean canMove(Feature feature) {
        return super.canMove(feature) && controller.isTemporaryId(feature.getId()) && (anyLayer
                || (feature.getLayer() != null && controller.getRouteLayerName().equals(feature.getLayer().getName())));
    }
}
