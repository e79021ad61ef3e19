/*
 * Sets up the map for a route-map screen and later tears it down. setupMap wraps the Map in a
 * MapLayer and posts the optional inherited base layer to the UI thread. It then registers a
 * projection and two view selectors, applies touch and draw options from resources, and builds a
 * MapFacade over the layer and both selectors. The layer and facade fields stay null until
 * setupMap runs, and releaseResources empties the facade's references before nulling both.
 */
package com.sylerio.plaguemanagement.mapviewer;

import android.os.Bundle;

import app.map.core.RouteMapInterface;
import app.map.core.facade.MapFacade;
import app.map.core.facade.MapLayer;
import app.map.facade.MapLayerController;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.ViewSelector;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MapViewer extends GenericMapViewer {


    /**
     * Wraps the Map handed to setupMap; null before that call and after releaseResources.
     */
    public MapLayer layer;

    public MapFacade facade;


    /**
     * Reset to false on each onCreate; nothing in this class sets it true.
     */
    public boolean initialized;


    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.initialized = false;
    }


    @Override
    public void setupMap(final Map map) {
        // change the map settings and add the layers

        MapViewer.this.layer = new MapLayer(map);
        
        // The base layer comes from the superclass and is optional; when it is null no base layer
        // is added here.
        if(MapViewer.this.baseLayer != null)
        {
            // addLayer is posted through runOnUiThread, so if setupMap runs off the UI thread the
            // base layer may be added after the rest of this method, including
            // setMapLoading(false).
            MapViewer.this.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    //Adds the base layer to the map
                    map.addLayer(MapViewer.this.baseLayer);
                    
                }
            });
         
        }

        map.addProjection("EPSG:900913");

        // The same two selector instances are added as map controls and passed to the facade
        // below, so the facade works with the controls the map already holds.
        ViewSelector normalSelector = new ViewSelector("NORMAL");
        ViewSelector googleSelector = new ViewSelector("GOOGLE");
        
        map.addControl(normalSelector);
        map.addControl(googleSelector);
        
        NameValueList options = new NameValueList();
		// The options carry only the two geometry-discrimination flags, each read from a boolean
		// resource.
		options.clear();
		options.addValue("discriminateFeaturesByGeometryOnDraw",
				this.getResources().getBoolean(
						R.bool.discriminate_features_by_geometry_intersection_on_draw));
		options.addValue("discriminateFeaturesByGeometryOnTouch",
				this.getResources().getBoolean(
						R.bool.discriminate_features_by_geometry_intersection_on_touch));
        map.setOptions(options);

        // The new facade is stored in both the field and a local; it gets the layer, both
        // selectors and the selection mode SelectExcludingFeatures.
        MapFacade mapFacade = MapViewer.this.facade = new MapFacade(MapViewer.this.layer, normalSelector, googleSelector, MapLayerController.SelectionMode.SelectExcludingFeatures);

        // The cast requires the concrete subclass to also be a RouteMapBase; otherwise setupMap
        // throws ClassCastException here, after the facade field is already set.
        mapFacade.appInterface = new RouteMapInterface((RouteMapBase)this);

        layer.setOverrideFeatureStyles(false);


        // Tells the layer which feature properties hold the selectable, navigable, label and type
        // values; the property names come from string resources.
        layer.setFeatureSelectablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringSelectable));
        layer.setFeatureNavigablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringNavigable));
        layer.setFeatureLabelPropertyName(getString(R.string.constant_wmsclient_geoJSONStringLabel));
        layer.setFeatureTypePropertyName(getString(R.string.constant_wmsclient_geoJSONStringType));



        map.setMapLoading(false);
    }


    public MapFacade getFacade() {
        return this.facade;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        
        //Release the references held by the facade
        MapLayerController controller = this.facade;
        // Every reference the facade holds is dropped, so the map, listeners, handler, context and
        // activity are no longer reachable through it.
        if (controller != null) {
            controller.map = null;
            controller.appInterface = null;
            controller.layer = null;
            controller.normalViewSelector = null;
            controller.googleViewSelector = null;
            controller.selectionMode = null;
            controller.selectedFeature = null;
            // Collections are cleared before the field is nulled, so any other holder of the same
            // list or map also sees it empty.
            ArrayList<Double> distances = controller.distances;
            if (distances != null) {
                distances.clear();
                controller.distances = null;
            }
            controller.selectedFeatures = null;
            controller.currentPosition = null;
            controller.positionFeature = null;
            controller.routeFeature = null;
            controller.routeLayer = null;
            controller.poisLayer = null;
            HashMap<String, Coordinates> coordinatesByName = controller.coordinatesByName;
            if (coordinatesByName != null) {
                coordinatesByName.clear();
                controller.coordinatesByName = null;
            }
            controller.targetFeature = null;
            controller.touchListener = null;
            controller.selectionListener = null;
            controller.navigationListener = null;
            controller.drawListener = null;
            controller.locationListener = null;
            controller.startPoint = null;
            controller.endPoint = null;
            controller.lastPoint = null;
            controller.featureStyle = null;
            controller.selectedStyle = null;
            controller.labelStyle = null;
            controller.routeStyle = null;
            controller.markerStyle = null;
            List<String> selectedFeatureIds = controller.selectedFeatureIds;
            if (selectedFeatureIds != null) {
                selectedFeatureIds.clear();
                controller.selectedFeatureIds = null;
            }
            controller.handler = null;
            controller.context = null;
            controller.activity = null;
        }
        facade = null;
        layer = null;
    }
}
