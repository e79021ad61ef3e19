// Stand-in for the outside map library com.android.gsl_map_lib: selects the tapped feature,
// optionally unselecting the others of its layers, and fires "featureselected" on the map.
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Events;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.layer.Vector;

public class SelectFeatures extends Strategy {

    public boolean unselectAllFeatures;

    public SelectFeatures(boolean unselectAllFeatures) {
        this.unselectAllFeatures = unselectAllFeatures;
    }

    @Override
    public void _selectFeature(Feature feature) {
        if (unselectAllFeatures) {
            for (Layer layer : _layers) {
                if (layer instanceof Vector) ((Vector) layer).unselectFeatures();
            }
        }
        feature.select();
        if (feature.getLayer() != null && feature.getLayer().getMap() != null)
            feature.getLayer().getMap().getEvents().trigger(new Event(Events.FEATURE_SELECTED, feature));
    }
}
