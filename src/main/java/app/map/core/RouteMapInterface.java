/*
 * Adapts the route map screen to the layer controller's app interface. Most calls forward to the
 * screen's map, fields or methods. The controller reads buttons, views, base layer type, scale and
 * icon factory from the screen, and adds, removes and refreshes layers through the screen's map.
 * The adapter also holds an int-keyed bitmap cache of its own; marker loading keys it by drawable
 * resource id.
 */
package app.map.core;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;

import app.map.facade.MapLayerController;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.model.entities.Plot;

import java.util.ArrayList;

/**
 * What the layer controller asks of its route map screen.
 */
public class RouteMapInterface implements MapLayerController.AppInterface {

    public final RouteMapBase map;
    /**
     * Nothing here bounds or clears the cache; an entry stays until another bitmap is put under
     * the same key.
     */
    public final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    public RouteMapInterface(RouteMapBase map) {
        this.map = map;
    }

    /**
     * Null when nothing usable is cached under the key.
     */
    @Override
    public Bitmap getCachedBitmap(int key) {
        Bitmap b = bitmaps.get(key);
        // A recycled bitmap can no longer be drawn, so it counts as a miss and the caller decodes
        // the resource again.
        return (b != null && !b.isRecycled()) ? b : null;
    }

    @Override
    public void cacheBitmap(int key, Bitmap b) {
        bitmaps.put(key, b);
    }

    @Override
    public Plot applyPlotFilter(Plot p) {
        // Identity filter: every plot passes through unchanged.
        return p;
    }

    @Override
    public void onMapMoved() {
        map.updateScaleText();
    }

    @Override
    public void removeLayer(Layer layer) {
        map.getMap().removeLayer(layer);
    }

    @Override
    public void registerPolygon(CustomPolygon polygon) {
        // Polygons go to the screen's polygonsToClear list, which is created on first registration
        // if the screen has none.
        if (map.polygonsToClear == null) map.polygonsToClear = new ArrayList<CustomPolygon>();
        map.polygonsToClear.add(polygon);
    }

    @Override
    public void registerPolygonForLayer(CustomPolygon polygon, String layerName) {
        // The layer name is ignored, so polygons of every layer end up in the same list.
        registerPolygon(polygon);
    }

    @Override
    public void addLayer(Layer layer) {
        map.getMap().addLayer(layer);
    }

    @Override
    public boolean isRouteMode() {
        // Route mode means only that the screen has a route set.
        return map.route != null;
    }

    @Override
    public void refreshLayers() {
        map.getMap().refreshMap();
    }

    @Override
    public void showLayer(Layer layer) {
        layer.setVisibility(true);
    }

    @Override
    public ArrayList<ImageButton> getAppMapButtons() {
        return map.buttons;
    }

    @Override
    public ArrayList<NameValueList> getAppMapButtonsProperties() {
        return map.mapButtonProperties;
    }

    @Override
    public ArrayList<View> getAppMapViews() {
        return map.toolbarViews;
    }

    @Override
    public MapLayerController.BaseLayerType getBaseLayer() {
        // Falls back to NORMAL while the screen has no base layer type chosen.
        return (map.mapType != null) ? map.mapType : MapLayerController.BaseLayerType.NORMAL;
    }

    @Override
    public RouteMapBase getMapActivityReference() {
        return map;
    }

    @Override
    public Double getMaxPlotsScale() {
        return map.getCurrentScale();
    }

    @Override
    public MapLayerController.IconFactory getPoiIconFactory() {
        return map.styleProvider;
    }

    @Override
    public RouteMapBase getRouteMapReference() {
        // Returns the same object as getMapActivityReference.
        return map;
    }
}
