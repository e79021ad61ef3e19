package app.core.common;

import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.android.gsl_map_lib.Layer;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Records the chosen visibility of a layer of the layer dialog; setMapType applies it on OK.
 */
public class LayerCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public RouteMapBase map;

    public LayerCheckedListener(RouteMapBase map, ViewGroup itemList) {
        this.map = map;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Layer layer = (Layer) buttonView.getTag();
        if (layer != null && map.layerVisibility != null) {
            map.layerVisibility.put(layer.getName(), isChecked);
        }
    }
}
