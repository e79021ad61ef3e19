// Stand-in for the outside map library com.android.gsl_map_lib: a selection strategy shared by
// the layers added to it; the map calls _selectFeature when a selectable feature is tapped.
package com.android.gsl_map_lib;

import java.util.ArrayList;
import java.util.List;

public abstract class Strategy {

    public List<Layer> _layers = new ArrayList<Layer>();

    public void addLayer(Layer layer) {
        if (!_layers.contains(layer)) _layers.add(layer);
    }

    public abstract void _selectFeature(Feature feature);
}
