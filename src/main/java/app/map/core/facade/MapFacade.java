package app.map.core.facade;

import android.content.Context;
import android.location.Location;

import app.map.facade.MapLayerController;

import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.control.ViewSelector;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.mapviewer.GenericMapViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer controller of a map screen, built on its MapLayer. The short names are the ones the
 * map screen calls.
 */
public class MapFacade extends MapLayerController {

    public DrawFeatures drawFeatures;
    /** Filter values in the order they were first styled; the position picks the filter style. */
    public List<String> filterValues = new ArrayList<String>();

    public MapFacade(MapLayer layer, ViewSelector normalViewSelector, ViewSelector googleViewSelector, SelectionMode selectionMode) {
        super(layer, normalViewSelector, googleViewSelector, selectionMode);
        this.drawFeatures = this.drawControl;
        Context context = layer.getMap().getContext();
        if (context instanceof GenericMapViewer) ((GenericMapViewer) context).mapFacade = layer;
    }

    public void setBaseLayer(BaseLayerType type) {
        this.changeMapBaseLayer(type);
    }

    public void setMapType(BaseLayerType type) {
        this.changeMapBaseLayer(type);
    }

    /**
     * The create-point tool was cancelled: drawn points are removed.
     */
    public void b() {
        this.clearDrawnFeatures();
    }

    /**
     * The erase tool was cancelled: the route selection is cleared.
     */
    public void a() {
        this.unselectRouteFeatures();
    }

    /**
     * Style name for a filter value: the filter base name and the value's position among the
     * values styled so far, over the 8 filter styles ("filter_0".."filter_7"). Null for no value.
     */
    public String a(String filterValue) {
        if (filterValue == null) return null;
        int index = filterValues.indexOf(filterValue);
        if (index < 0) {
            filterValues.add(filterValue);
            index = filterValues.size() - 1;
        }
        return this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_polygon_filter_base_name) + "_" + (index % 8);
    }

    public void a(RouteMapBase context, Location location, int resolutionList, boolean follow) {
        this.showUserLocation(context, location, resolutionList, follow);
    }

    public void a(Location location) {
        this.moveMapToLocation(location);
    }

    /**
     * Ready once the map and the app interface are set.
     */
    public boolean d() {
        return this.mapFacade != null && this.mapFacade.getMap() != null && this.appInterface != null;
    }

    /**
     * Fits the view to the box [minX, minY, maxX, maxY] through the offline image extent.
     */
    public void expandExtent(double[] bbox) {
        this.showOfflineImageExtent(bbox);
    }
}
