package app.map.facade;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;

/**
 * A plot or enclosure polygon loaded for the view's extent; its id is generated.
 */
public class PlotFeature extends Feature {

    public PlotFeature(MapLayerController controller, Geometry geometry, NameValueList attributes) {
        super(geometry, attributes);
    }
}
