package com.sylerio.plaguemanagement;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.widget.ImageButton;

import app.map.viewer.events.MapEventHandler;
import app.map.locator.ConnectivityUtils;
import app.map.locator.LocationListener;
import app.map.facade.MapLayerController;
import app.map.facade.LocatorController;
import app.common.util.text.FeatureVisibility;
import app.ui.dialogs.InfoDialog;
import app.map.locator.DialogClickListener;
import app.map.locator.DialogCancelListener;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.mobandme.ada.Entity;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for the map activities that show routes and plots.
 */
public abstract class RouteMapBase extends MapViewer implements MapEventHandler.MapEventListener {

    /**
     * Alpha of the enabled buttons
     */
    public int buttonAlpha = 200;
    
    /**
     * Alpha level for disabled buttons
     */
    public int disabledAlpha = 100;

    /**
     * Name of the crop filter
     */
    public String cropFilterName;
    
    /**
     * Name of the measurement filter
     */
    public String measureFilterName;
    
    /**
     * Name of the monitoring filter
     */
    public String monitoringFilterName;

    /**
     * Name of the excluded filter
     */
    public String excludedFilterName;
    
    /**
     * Name of the active filter
     */
    public String activeFilterName;

    /**
     * Filter values
     */
    public HashMap<String, List<String>> filterValues;

    /**
     * Ids of the features that pass the active filter
     */
    public ArrayList<String> filteredValues;
    
    /**
     * Crop names by crop id
     */
    public HashMap<String, String> categoryByName;
    
    /**
     * Custom layers
     */
    public List<Layer> layers2 = null;
   
    /**
     * Icon and marker position for the route features
     */
    public MapLayerController.IconFactory styleProvider = new MapLayerController.IconFactory() {
        // Every layer, crossed or not, gets the same icon with the marker anchored at the top.
        @Override
        public int getIconResourceId(String layerId, boolean isCrossed) {
            return R.drawable.ic_map_feature_generic;
        }

        @Override
        public String getMarkerPosition(String layerId, boolean isCrossed) {
            return "TOP";
        }
    };

    /**
     * Custom layers, the visible ones first
     */
    public List<Layer> layers = new ArrayList<>();

    public void onToolModeChanged(MapLayerController.ToolMode currentToolMode,
                                     Feature feature, MapLayerController.ToolMode activeOperationType) {
        if (currentToolMode == MapLayerController.ToolMode.CREATEPOINT) {
            getFacade().clearDrawnFeatures();
        } else if (currentToolMode == MapLayerController.ToolMode.ERASEPOINT) {
            // feature must be non-null. Selection is re-enabled on its layer.
            Layer vector = feature.getLayer();
            vector.enableFeatureSelection(true);
            getFacade().unselectRouteFeatures();
        } else if (currentToolMode == MapLayerController.ToolMode.MOVEPOINT) {
            final MapLayerController facade = getFacade();
            // Only features in the route layer are moved. Their new positions are keyed by feature
            // id in movedCoordinates.
            Layer toolObject = facade.mapFacade.getMap().getLayerByName(facade
                    .getRouteLayerName());
            if (toolObject != null) {
                Vector vector = (Vector) toolObject;
                for (int i=0; i<vector.getNumFeatures(); i++) {
                    Feature f = vector.getFeature(i);
                    if (facade.movedCoordinates.containsKey(f.getId())) {
                        Coordinates coord = facade.movedCoordinates.get(f.getId());
                        Point point = new Point(coord);
                        
                        // Moved coordinates may be in a different projection from the map. The
                        // point is reprojected when the projection names differ.
                        if (point.getProjection().compareTo(facade.getMapFacade().getMap().getProjection()) != 0) {
                            point.changeProjection(facade.getMapFacade().getMap().getProjection());
                        }
                        
                        f.setGeometry(point);
                        // The maptip uses the stored coordinates, not the reprojected point.
                        f.setMaptipCoordinates(coord, true);
                    }
                }
                // One refresh after all geometries are replaced, not one per feature.
                facade.getMapFacade().getMap().refreshMap();
            }
            // The moves are cleared even when the route layer is missing. switchToolMode treats a
            // non-empty map as pending moves and opens the dialog instead of leaving the tool.
            facade.movedCoordinates.clear();
            // When another tool follows, no style provider is passed here. The activateTool call
            // below then applies styleProvider.
            getFacade().deactivateTool(MapLayerController.ToolMode.MOVEPOINT, btnMovePoint, activeOperationType == null ? styleProvider : null);
            // The three move events are unregistered so the listener stops after the tool is left.
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, cropKey);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, enclosureKey);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveEndEvent);
            // Another operation is pending. Snapshot and clear stay disabled while that tool takes
            // over.
            if (activeOperationType != null) {
                btnSnapshot.setEnabled(false);
                btnSnapshot.setAlpha(disabledAlpha);
                btnClearTool.setEnabled(false);
                btnClearTool.setAlpha(disabledAlpha);
                if(activeOperationType == MapLayerController.ToolMode.ERASEPOINT) {
                    getFacade().activateTool(MapLayerController.ToolMode.ERASEPOINT, erasePointButton, styleProvider);
                    getFacade().getMapFacade().getMap().getEvents().register(erasePointListener, erasePointEventId);
                } else if (activeOperationType == MapLayerController.ToolMode.CREATEPOINT) {
                    getFacade().activateTool(MapLayerController.ToolMode.CREATEPOINT, createPointButton, styleProvider);
                    getFacade().getMapFacade().getMap().getEvents().register(createPointListener, createPointEventId);
                } else if (activeOperationType == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                    getFacade().activateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, measureDistanceButton, styleProvider);
                } else if (activeOperationType == MapLayerController.ToolMode.MEASURE_AREA) {
                    getFacade().activateTool(MapLayerController.ToolMode.MEASURE_AREA, measureAreaButton, styleProvider);
                }
            } else {
                btnSnapshot.setEnabled(true);
                btnSnapshot.setAlpha(buttonAlpha);
                btnClearTool.setEnabled(true);
                btnClearTool.setAlpha(buttonAlpha);
            }
        }
    }


    /**
     * Listener for the move point events
     */
    public ActionListener featureMoveListener;

    /**
     * Event names listened to while moving points
     */
    public String cropKey;
    public String enclosureKey;
    public String featureMoveEndEvent;

    /**
     * Create measurement button
     */
    public ImageButton createPointButton;	

    /**
     * Create measurement button event id
     */
    public String createPointEventId;
    
    /**
     * Create measurement event listener
     */
    public ActionListener createPointListener;

    /**
     * Erase measurement event listener
     */
    public ActionListener erasePointListener;
    
    /**
     * Erase measurement button
     */
    public ImageButton erasePointButton;	

    /**
     * Measure distance button
     */
    public ImageButton measureDistanceButton;

    /**
     * Measure area button
     */
    public ImageButton measureAreaButton;

    /**
     * Snapshot button
     */
    public ImageButton btnSnapshot;
    
    /**
     * Erase measurement button event id
     */
    public String erasePointEventId;

    /**
     * Attribute holding the id used to look up the expected number of measurements
     */
    public String attributeName;
    /**
     * Field name use to save the number of measures performed
     */

    public String measurementCounterAttribute;

    /**
     * Attributes marking a plot as completely or partially measured
     */
    public String enabledAttributeName;
    public String halfMeasuredGeoJsonType;
    /**
     * Expected number of measurements by id
     */
    public HashMap<Long,Integer> cropMeasurementCounts;
    
    /**
     * List of the plots in the route
     */
    public List<Plot> plots;

    /**
     * Measurement clear tool button
     */
    public ImageButton btnClearTool;

    /**
     * Move point button
     */
    public ImageButton btnMovePoint;

    /**
     * Selected plot to show
     */
    public Plot plot;

    /**
     * Visibility of the custom layers by name
     */
    public HashMap<String, Boolean> layerVisibility;

    /**
     * Route to display
     */
    public Route route;

    /**
     * Skips centering the map on the next location fix
     */
    public boolean ignoreLocation;

    /**
     * Active map type
     */
    public MapLayerController.BaseLayerType mapType;

    /**
     * Locator that owns the location dialogs
     */
    public LocatorController controller;

    /**
     * Whether location fixes center the map
     */
    public boolean mapReady;

    /**
     * Changes the base layer and reorders the custom layers by visibility
     * @param mapType New map type
     */
    public void setMapType(MapLayerController.BaseLayerType mapType) {
        if (mapType != null && !this.mapType.equals(mapType)) {
            MapLayerController.BaseLayerType oldMapType = this.mapType;
            this.mapType = mapType;
            if (this.mapType.equals(MapLayerController.BaseLayerType.GOOGLE)) {
            } else if (this.mapType.equals(MapLayerController.BaseLayerType.GOOGLE_HYBRID)) {
            }
            getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.LESS_DIFFERENCE);
            getFacade().setBaseLayer(this.mapType);
            getFacade().refreshRouteStyles(getFacade().getRouteLayerName(), false, styleProvider, false);
            updateBottomBarMargins(oldMapType);
        }

        // This runs on every call, even when the map type is null or unchanged, so it also
        // reapplies layerVisibility. Visible layers move to the front in layers2 order and hidden
        // ones go to the end. For example, layers2 [A, B, C] with only B hidden gives [A, C, B].
        // Each layer is removed before it is re-added, so none appears twice, and a layer not yet
        // in the list gets added.
        int i=0;
        // Visible custom layers go first, hidden ones last
        for (Layer layer : layers2) {
            // A layer with no entry in layerVisibility, or with an empty or null map, stays
            // hidden.
            Boolean enabled = false;

            if (layerVisibility != null && !layerVisibility.isEmpty() && layerVisibility.get(layer.getName()) != null) {
                enabled = layerVisibility.get(layer.getName());
            }

            if (enabled) {
                layers.remove(layer);
                layers.add(i, layer);
                i++;
            } else {
                layers.remove(layer);
                layers.add(layer);
            }

            getFacade().setLayerVisible(layer, enabled);
        }
    }

    /**
     * Centers the map on the location unless this fix is to be skipped.
     * @param zoomLevel Zoom level
     */
    @Override
    public void onLocationUpdate(Location location, int zoomLevel) {
        if (mapReady) {
            // The flag skips exactly one fix and is consumed only while mapReady is true.
            if (ignoreLocation) {
                ignoreLocation = false;
            } else {
                // Coordinates are passed as longitude then latitude, in EPSG:4326.
                getFacade().moveMapTo(location.getLongitude(), location.getLatitude(),
                        "EPSG:4326", zoomLevel);
            }
        }
    }

    @Override
    public boolean isLocationInExtent(Location location) {
        MapLayerController facade = getFacade();
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        // Coordinates take longitude first.
        return facade.mapFacade.isLocationInExtent(new Coordinates(longitude, latitude),
                facade.mapFacade.getMap().getMaxExtent());
    }

    /**
     * Creates the location error dialogs.
     * @param id Dialog identifier
     */
    public Dialog createLocationDialog(int id) {
        Dialog dialog = null;
        if (controller != null) {
            InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(
                    controller.context);
            ConnectivityUtils.applyDialogStyle(builder);

            builder.cancelable = true;
            builder.canceledOnTouchOutside = true;
            // id must be a valid LocationError ordinal, or values()[id] throws. Only ordinals 0, 2
            // and 3 get a dialog here.
            int ordinal = LocationListener.LocationError.values()[id].ordinal();
            if (ordinal == 0 || ordinal == 2 || ordinal == 3) {
                int title = R.string.alert_dialog_title_unable_locate;
                if (id == LocationListener.LocationError.GPS_DISABLED.ordinal()) {
                    title = R.string.alert_dialog_title_gps_disabled;
                }
                builder.title = builder.context.getText(title);
                int msg = R.string.alert_dialog_msg_unable_locate;
                if (id == LocationListener.LocationError.UNABLE_LOCATE_NOCONNECTION.ordinal()) {
                    msg = R.string.alert_dialog_msg_unable_locate_no_connection;
                } else if (id == LocationListener.LocationError.GPS_DISABLED.ordinal()) {
                    msg = R.string.alert_dialog_msg_gps_disabled;
                }
                builder.setMessage(msg);
                builder.negativeText = builder.context.getText(R.string.alert_dialog_button_no);
                builder.positiveText = builder.context.getText(R.string.alert_dialog_button_yes);
                builder.clickCallback = new DialogClickListener(controller, id);
                builder.cancelCallback = new DialogCancelListener(controller);
                dialog = new InfoDialog(builder);
            }
        }
        // Without a controller, or for any other error, the superclass builds the dialog.
        return (dialog == null) ? super.onCreateDialog(id) : dialog;
    }

    /**
     * Resizes the map now if it is loaded, else keeps the size for later.
     */
    public void resizeMap(int width, int height) {
        // Holding mapLock keeps the mapLoaded check and the resize or stored size from
        // interleaving with map loading.
        synchronized (mapLock) {
            if (mapLoaded) {
                mapView.getMap().resize(width, height);
                runOnUiThread(new MapResizeRunnable(this, height, width));
            } else {
                applyMapSize(width, height);
            }
        }
    }

    /**
     * Leaves the current tool. If activeOperationType is non-null, that tool is activated next and
     * snapshot and clear stay disabled. Measuring tools register no map events, so only create,
     * erase and move unregister listeners.
     */
    public final void switchToolMode(MapLayerController.ToolMode currentToolMode, MapLayerController.ToolMode activeOperationType) {
        if (currentToolMode == MapLayerController.ToolMode.MEASURE_DISTANCE) {
            btnSnapshot.setEnabled(true);
            btnSnapshot.setAlpha(buttonAlpha);
            btnClearTool.setEnabled(true);
            btnClearTool.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, measureDistanceButton, styleProvider);
        } else if (currentToolMode == MapLayerController.ToolMode.MEASURE_AREA) {
            btnSnapshot.setEnabled(true);
            btnSnapshot.setAlpha(buttonAlpha);
            btnClearTool.setEnabled(true);
            btnClearTool.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.MEASURE_AREA, measureAreaButton, styleProvider);
        }
        // This chain is separate from the measuring one above, but the modes are distinct, so at
        // most one branch runs.
        if (currentToolMode == MapLayerController.ToolMode.CREATEPOINT) {
                btnSnapshot.setEnabled(true);
                btnSnapshot.setAlpha(buttonAlpha);
                btnClearTool.setEnabled(true);
                btnClearTool.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.CREATEPOINT, createPointButton, styleProvider);
            getFacade().getMapFacade().getMap().getEvents().unregister(createPointListener, createPointEventId);
        } else if (currentToolMode == MapLayerController.ToolMode.ERASEPOINT) {
                btnSnapshot.setEnabled(true);
                btnSnapshot.setAlpha(buttonAlpha);
                btnClearTool.setEnabled(true);
                btnClearTool.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.ERASEPOINT, erasePointButton, styleProvider);
            getFacade().getMapFacade().getMap().getEvents().unregister(erasePointListener, erasePointEventId);

        } else if (currentToolMode == MapLayerController.ToolMode.MOVEPOINT) {
            // Pending moves open the action dialog and return early. The tool stays active and its
            // three move events stay registered.
            Boolean movedCoordinates = getFacade().movedCoordinates.size() > 0;
            if (movedCoordinates) {
                showFeatureActionDialog(MapLayerController.ToolMode.MOVEPOINT, null, activeOperationType);
                return;
            }

            getFacade().deactivateTool(MapLayerController.ToolMode.MOVEPOINT, btnMovePoint, styleProvider);

            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, cropKey);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, enclosureKey);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveEndEvent);
            if (activeOperationType != null) {
                btnSnapshot.setEnabled(false);
                btnSnapshot.setAlpha(disabledAlpha);
                btnClearTool.setEnabled(false);
                btnClearTool.setAlpha(disabledAlpha);
                if (activeOperationType == MapLayerController.ToolMode.ERASEPOINT) {
                    getFacade().activateTool(MapLayerController.ToolMode.ERASEPOINT, erasePointButton, styleProvider);
                    getFacade().getMapFacade().getMap().getEvents().register(erasePointListener, erasePointEventId);
                } else if (activeOperationType == MapLayerController.ToolMode.CREATEPOINT) {
                    getFacade().activateTool(MapLayerController.ToolMode.CREATEPOINT, createPointButton, styleProvider);
                    getFacade().getMapFacade().getMap().getEvents().register(createPointListener, createPointEventId);
                } else if (activeOperationType == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                    getFacade().activateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, measureDistanceButton, styleProvider);
                } else if (activeOperationType == MapLayerController.ToolMode.MEASURE_AREA) {
                    getFacade().activateTool(MapLayerController.ToolMode.MEASURE_AREA, measureAreaButton, styleProvider);
                }

            } else {
                btnSnapshot.setEnabled(true);
                btnSnapshot.setAlpha(buttonAlpha);
                btnClearTool.setEnabled(true);
                btnClearTool.setAlpha(buttonAlpha);
            }
        }
    }


    /**
     * Applies (if possible) the active filter to the given feature
     */
    public void applyFilter(Feature feature, String featureId, String prevStyle) {
        // filteredValues must be non-null whenever a filter is active and filterValues is set.
        if(activeFilterName != null && filterValues != null) {

            feature.setAttribute("filter_name", activeFilterName);

            boolean passesFilter = filteredValues.contains(featureId);
            feature.setAttribute("filtered", passesFilter);
            // Features that fail the filter can no longer be touched, selected or stay selected.
            feature.setTouchable(passesFilter);

            if(!passesFilter) {
                // The original selectable state is stored under prevStyle only once. Later passes
                // on a filtered-out feature would otherwise overwrite it with false.
                if (feature.getAttributeValue(prevStyle) == null) {
                    feature.setAttribute(prevStyle,
                            feature.getSelectable());
                }
                feature.setSelectable(false);
                if(feature.isSelected()) {
                    feature.unselect();
                }
            }

            // The style is applied last so it sees the filter_name and filtered attributes set
            // above.
            applyFeatureStyle(feature);
        }
    }

    public String getFeatureDisplayValue(Feature feature, String filterName) {

        if(filterName.equals(cropFilterName)) {
            String id = (String) feature.getAttributeValue(filterName);
            // The attribute holds the crop id. The name comes from categoryByName, which
            // getFilterValues fills, so a null id gives null.
            return id == null ? id : categoryByName.get(id);
        } else if(filterName.equals(measureFilterName)) {
            Boolean halfMeasured = (Boolean) feature.getAttributeValue(halfMeasuredGeoJsonType);
            Boolean enabled = (Boolean) feature.getAttributeValue(enabledAttributeName);
            // Half-measured takes precedence over complete.
            if(halfMeasured != null && halfMeasured) {
                return getString(R.string.measure_filter_value_incomplete);
            } else if(enabled != null && enabled) {
                return getString(R.string.measure_filter_value_complete);
            } else {
                return getString(R.string.measure_filter_value_no_measures);
            }
        } else if(filterName.equals(monitoringFilterName)) {
            Integer measurementCount = (Integer) feature.getAttributeValue(measurementCounterAttribute);
            String plotId = (String) feature.getAttributeValue(attributeName);
            Integer totalMeasurementsAtThisPlot = null;
            if (plotId != null) {
                // The plot id attribute must be a decimal long, or parseLong throws
                // NumberFormatException.
                Long id =  Long.parseLong(plotId);
                totalMeasurementsAtThisPlot =  cropMeasurementCounts.get(id);
            }

            // A plot counts as measured only when it has at least one measurement and the count
            // equals the expected total. For example, 3 of 3 is measured, while 2 of 3 and 0 of 0
            // are pending.
            if(measurementCount != null && totalMeasurementsAtThisPlot != null && measurementCount > 0
                    && measurementCount.intValue() == totalMeasurementsAtThisPlot.intValue()) {
                return getString(R.string.monitoring_filter_value_measured);
            } else {
                return getString(R.string.monitoring_filter_value_pending_measurement);
            }
        } else  {
            return (String) feature.getAttributeValue(filterName);
        }
    }

    /**
     * Returns a list with the available values for the given filter. The measurement and
     * monitoring values come from resources, the crop values from the crops of the shown
     * plots.
     * @param filter Filter name
     * @return The filter values
     */
    public List<String> getFilterValues(String filter) {
        // Returns null for the excluded filter, for an unknown filter, when there are no crops, or
        // when the query fails.
        List<String> values = null;
        if(filter.equals(measureFilterName)) {
            values = Arrays.asList(getResources().getStringArray(R.array.measure_filter_values));
        } else if(filter.equals(monitoringFilterName)) {
            values = Arrays.asList(getResources().getStringArray(R.array.monitoring_filter_values));
        } else if(filter.equals(excludedFilterName)) {
            // No values for this filter
        } else if(filter.equals(cropFilterName)) {
            // Plot source priority is plots, then the route's plots, then the single selected
            // plot.
            List<Plot> plotElements = null;
            if(plots != null) {
                plotElements = plots;
            } else if(route != null) {
                plotElements = route.getPlotElementList();
            } else if(plot != null) {
                plotElements = new ArrayList<Plot>();
                plotElements.add(plot);
            }

            if(plotElements != null) {
                ArrayList<Long> cropKeys = new ArrayList<Long>();
                for(Plot plotElement : plotElements) {
                    Long key = plotElement.cropId;
                    // Crop ids are de-duplicated in first-seen order. Plots without a crop are
                    // skipped.
                    if(key != null && !cropKeys.contains(key)) {
                        cropKeys.add(key);
                    }
                }

                if(!cropKeys.isEmpty()) {
                    String where = FeatureVisibility.formatIdList(cropKeys.toString(), 1, 1);
                    try {
                        List<Entity> list = new Select().from(Crop.class).where("swofi_id IN (" + where + ")")
                                .execute(ApplicationBase.getDataContext().cropSet);
                        if(list != null && !list.isEmpty()) {
                            ArrayList<String> cropNames = new ArrayList<String>();

                            for(Entity obj : list) {
                                Crop crop = (Crop) obj;
                                String name = crop.getName();
                                cropNames.add(name);
                                // Side effect: this fills the id-to-name map that
                                // getFeatureDisplayValue uses for the crop filter. categoryByName
                                // must be non-null.
                                categoryByName.put("" + crop.getId(), name);
                            }

                            values = cropNames;
                        }
                    } catch (AdaFrameworkException e) {
                        // A query failure is only printed, and values stays null.
                        e.printStackTrace();
                    }
                }
            }
        }

        return values;
    }

    public void hideLayerOutOfScale(Layer layer) {

        if (layerVisibility != null) {
            // Recording the layer as hidden keeps it hidden the next time setMapType reapplies
            // layerVisibility.
            layerVisibility.put(layer.getName(), false);
        }
        getFacade().setLayerVisible(layer, false);

        String text = getString(R.string.hide_custom_layer_out_of_scale_range);
        text = String.format(text, getLayerTitle(layer.getName()));

        ConnectivityUtils.showMessageDialog((Context) this, text, (Integer) null);
    }

    /**
     * Searches the vector layers in map order and stops at the first layer holding a feature whose
     * id equals plotId. Selecting marks the plot as half-measured, and unselecting marks it as
     * complete.
     */
    public void setPlotSelected(Long plotId, boolean selected, ConnectivityUtils.PlotPolygonStyle style) {
        boolean refresh = false;
        Vector plotLayer = null;
        Feature plot = null;
        for (Layer lyr : mapView.getMap().getLayers()) {

            if (lyr instanceof Vector) {
                plotLayer = (Vector)lyr;

                for (int i=0; i<plotLayer.getNumFeatures(); i++) {
                    Feature f = plotLayer.getFeature(i);
                    // Feature ids must be non-null for this comparison.
                    if (f != null && f.getId().equals(plotId.toString())) {
                        plot = f;
                        break;
                    }
                }
            }
            if (plot != null) {
                Boolean halfMeasured = (Boolean) plot.getAttributeValue(halfMeasuredGeoJsonType);
                Boolean enabled = (Boolean) plot.getAttributeValue(enabledAttributeName);

                if (selected) {
                    plot.setAttribute(halfMeasuredGeoJsonType, true);
                    plot.setAttribute(enabledAttributeName,false);
                } else {
                    plot.setAttribute(halfMeasuredGeoJsonType, false);
                    plot.setAttribute(enabledAttributeName, true);
                }

                if(style != null) {
                    style.onHandle(plot);
                }
                // The flags are read before the overwrite above. The measurement count changes
                // only when the plot had neither flag, that is, the first time it gets marked
                // either way.
                if (   (halfMeasured == null || !halfMeasured)
                        && (enabled==null || !enabled)) {
                    refresh = updateMeasurementCount(plotId, plot, true);
                }

                break;
            }
        }
        // The route layer is refreshed only when a plot was found. A true refresh already implies
        // that it was found.
        if (!refresh) {
            if (plot != null) {
                getFacade().refreshRouteLayer(styleProvider,true);
            }
        } else {
            getFacade().refreshRouteLayer(styleProvider,true);
        }
    }
}
