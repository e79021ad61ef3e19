package app.map.core.facade;

import android.content.Context;

import app.map.facade.MapLayerController;

import com.android.gsl_map_lib.control.ViewSelector;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.mapviewer.GenericMapViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer controller of a map screen, built on its MapLayer.
 */
public class MapFacade extends MapLayerController {

    /** Filter values in the order they were first styled; the position picks the filter style. */
    public List<String> filterValues = new ArrayList<String>();

    public MapFacade(MapLayer layer, ViewSelector normalViewSelector, ViewSelector googleViewSelector, SelectionMode selectionMode) {
        super(layer, normalViewSelector, googleViewSelector, selectionMode);
        Context context = layer.getMap().getContext();
        if (context instanceof GenericMapViewer) ((GenericMapViewer) context).mapFacade = layer;
    }

    /**
     * Style name for a filter value: the filter base name and the value's position among the
     * values styled so far, over the 8 filter styles ("filter_0".."filter_7"). Null for no value.
     */
    public String getFilterStyleName(String filterValue) {
        if (filterValue == null) return null;
        int index = filterValues.indexOf(filterValue);
        if (index < 0) {
            filterValues.add(filterValue);
            index = filterValues.size() - 1;
        }
        return this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_polygon_filter_base_name) + "_" + (index % 8);
    }

    /**
     * Ready once the map and the app interface are set.
     */
    public boolean isReady() {
        return this.mapFacade != null && this.mapFacade.getMap() != null && this.appInterface != null;
    }
}
