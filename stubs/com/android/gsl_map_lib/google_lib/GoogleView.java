// Stand-in for the outside map library com.android.gsl_map_lib: the view of a map that shows its
// Google layer, mapping Google zoom levels onto the map's resolutions.
package com.android.gsl_map_lib.google_lib;

import android.content.Context;
import android.widget.FrameLayout;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Google;

import java.util.List;

public class GoogleView extends FrameLayout {

    private final Map map;
    private Google googleLayer;

    public GoogleView(Context context, Map map) {
        super(context);
        this.map = map;
    }

    public Google getGoogleLayer() {
        return googleLayer;
    }

    public void setGoogleLayer(Google layer) {
        this.googleLayer = layer;
    }

    public GSLMapView getGoogleMapObject() {
        return (googleLayer != null) ? googleLayer.getGoogleMapObject() : null;
    }

    /** Index of the map resolution nearest to the Google resolution at that zoom. */
    public int getResolutionIndexForGoogleZoom(float zoom) {
        double res = Map.MAX_RESOLUTION / Math.pow(2, zoom);
        List<Double> resolutions = map.getResolutions();
        int best = 0;
        for (int i = 1; i < resolutions.size(); i++) {
            if (Math.abs(resolutions.get(i) - res) < Math.abs(resolutions.get(best) - res)) best = i;
        }
        return best;
    }
}
