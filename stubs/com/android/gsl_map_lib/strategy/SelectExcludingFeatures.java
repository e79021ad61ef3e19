// Stand-in for the outside map library com.android.gsl_map_lib: selection where tapping the
// selected feature unselects it (unselectAlreadySelected) and other selections are cleared.
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Events;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.layer.Vector;

public class SelectExcludingFeatures extends SelectFeatures {

    public boolean unselectAlreadySelected;
    public boolean triggerEvents;

    public SelectExcludingFeatures(boolean unselectAlreadySelected, boolean unselectAllFeatures, boolean triggerEvents) {
        super(unselectAllFeatures);
        this.unselectAlreadySelected = unselectAlreadySelected;
        this.triggerEvents = triggerEvents;
    }

    @Override
    public void _selectFeature(Feature feature) {
        boolean wasSelected = feature.isSelected();
        for (Layer layer : _layers) {
            if (!(layer instanceof Vector)) continue;
            if (unselectAllFeatures) ((Vector) layer).unselectFeatures();
            else ((Vector) layer).unselectFeatures(feature.getId());
        }
        if (wasSelected && unselectAlreadySelected) {
            feature.unselect();
            return;
        }
        feature.select();
        if (triggerEvents && feature.getLayer() != null && feature.getLayer().getMap() != null)
            feature.getLayer().getMap().getEvents().trigger(new Event(Events.FEATURE_SELECTED, feature));
    }
}
