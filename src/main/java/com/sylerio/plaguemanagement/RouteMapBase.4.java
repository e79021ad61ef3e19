package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.common.map.MapEventHandler;
import app.core.plague.ConnectivityUtils;
import app.core.plague.MapInfoCancelListener;
import app.core.plague.MapInfoCloseListener;
import app.core.plague.MapInfoEditListener;
import app.core.plague.ProgressCancelListener;
import app.map.facade.LocatorController;
import app.map.facade.MapLayerController;
import app.map.facade.MapReadyListener;
import app.gis.layer.util.FeatureVisibility;
import app.ui.dialog.InfoDialog;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Plot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base map screen for a route or a set of plots. onCreate checks the launch parameters, builds the
 * previous/next toolbar and the info dialog, and starts the Google layer.
 */
public abstract class RouteMapBase extends MapViewer implements MapEventHandler.MapEventListener {

    public static class NamedExtent {
        public Extent extent;
        public String name;
    }

    /**
     * Tracks each running task in the map's pendingTasks. It is added in onPreExecute and removed
     * in onPostExecute or onCancelled, all of which run on the UI thread. The map is held weakly
     * so a running task does not keep a finished activity alive.
     */
    public abstract static class RouteMapTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result> {
        public WeakReference<RouteMapBase> mapRef;

        public RouteMapTask(RouteMapBase map){
            mapRef = new WeakReference<>(map);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            RouteMapBase map;
            if(mapRef != null){
                map = mapRef.get();
                if (map != null) {
                    map.pendingTasks.add(this);
                }
            }
        }

        @Override
        public void onCancelled() {
            // Sends the no-argument cancel callback into the one-argument version so removal
            // happens in one place. onCancelled(Result) must not call super, because AsyncTask's
            // default onCancelled(Result) calls onCancelled(), and that would recurse endlessly.
            onCancelled(null);
        }

        @Override
        public void onCancelled(Result result) {
            RouteMapBase map;
            if(mapRef != null){
                map = mapRef.get();
                if (map != null) {
                    map.pendingTasks.remove(this);
                }
            }
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);
            RouteMapBase map;
            if(mapRef != null){
                map = mapRef.get();
                if (map != null) {
                    map.pendingTasks.remove(this);
                }
            }
        }
    }

    public enum MapTool {
        LOCATOR,
        MEASURE,
        MAP_FILTER
    }

    public enum PlotPolygonStyle {
        PLOT_POLYGON_0,
        PLOT_POLYGON_1,
        PLOT_POLYGON_2,
        PLOT_POLYGON_3,
        PLOT_POLYGON_4,
        PLOT_POLYGON_5,
        PLOT_POLYGON_6
    }

    public String scaleFormat;
    public Double googleScale;
    public Double areaValue;
    public Application application;

    public AlertDialog alertDialog = null;

    public ProgressDialog progressDialog;

    public ImageView mapInfoButton;
    public InfoDialog mapInfoDialog;
    public int buttonAlpha = 200;
    public ArrayList<ImageButton> buttons = new ArrayList<>();

    public ImageButton erasePointButton;
    public ImageButton measureDistanceButton;
    public ImageButton btnClearTool;
    public ImageButton btnSnapshot;

    /**
     * Set to -1 when the map is opened by route id without a plot id, so the "no parameters" check
     * in onCreate passes.
     */
    public Long plotId;
    public Long routeId;
    public List<Long> plotIds;

    public String cropFilterName;
    public String measureFilterName;
    public String excludedFilterName;
    public String monitoringFilterName;
    /**
     * True in filtered points mode (view_filtered_points_mode). That mode needs a network
     * connection and plot_id_list, and it disables the map buttons.
     */
    public boolean initialized2 = false;
    public boolean filterEnabled = false;
    public boolean customPolygonRendering = false;
    public String enabledAttributeName;
    public String attributeName;
    public int[] dialogTextViewIds;
    public int[] dialogFieldIds;

    public boolean ignoreLocation;
    public boolean isEnabled = true;
    public boolean isSaving = false;
    public boolean isSelectionMode;
    public boolean mapReady;
    public String routeName;

    // rendering with GSL_MAP
    public String measurementCounterAttribute;
    public String halfMeasuredGeoJsonType;
    public String historyGeoJsonType;

    public LocatorController controller;

    // tool dock
    public boolean hasDockView = false;
    public TextView messageView;
    public View contentView;

    public Boolean lastResult = null;
    public Boolean previousResult = null;
    public boolean autoZoom = false;

    public boolean creationEnabled = false;

    /**
     * These lists stay null until onCreate passes the parameter check. They remain null when the
     * activity finishes early.
     */
    public List<Long> excludedPlotIds = null;
    public List<Long> erasedPlotIds = null;

    public List<Long> addedIds = null;
    public List<Long> changedIds = null;
    public List<Long> deletedIds = null;

    public List<Plot> loadedPlots = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (Application) getApplication();

        // Both values must parse as doubles; a malformed config string throws
        // NumberFormatException here and onCreate fails.
        this.googleScale = Double.parseDouble(getString(R.string.config_max_plots_scale_google));
        this.areaValue = Double.parseDouble(getString(R.string.config_max_plots_scale_normal));
        this.dialogTextViewIds = new int[]{
                R.id.tool_custom_dialog_text_name_text,
                R.id.tool_custom_dialog_text_area_text,
                R.id.tool_custom_dialog_text_species_spinner
        };

        this.dialogFieldIds = new int[]{
                R.id.tool_custom_dialog_text_name,
                R.id.tool_custom_dialog_text_area,
                R.id.tool_custom_dialog_text_species
        };

        // start parameters
        isSelectionMode = true;
        routeId = null;
        plotId = null;
        plotIds = null;
        Intent i = getIntent();
        if (i != null) {
            initialized2 = i.getBooleanExtra("view_filtered_points_mode", false);
            if (i.hasExtra("user_location_enabled_map_param")) {
                // Left at true unless the extra is present.
                isSelectionMode = i.getBooleanExtra("user_location_enabled_map_param", isSelectionMode);
            }
            if (i.hasExtra("route_id")) {
                // The extra must be stored as a long; any other boxed type makes this cast throw
                // ClassCastException.
                routeId = (Long)i.getExtras().get("route_id");
                // Placeholder plot id for route mode. The plot_id check below runs afterwards, so
                // an explicit plot id overrides the -1; keep this order.
                plotId = -1L;
            }
            if (i.hasExtra("plot_id")) {
                plotId = (Long) i.getExtras().get("plot_id");
            }
            if (i.hasExtra("plot_id_list")) {
                long[] plotIdsList = i.getLongArrayExtra("plot_id_list");
                // A missing or non-long-array extra gives null. plotIds then stays null, which
                // fails the filtered mode check below.
                if(plotIdsList != null) {
                    plotIds = new ArrayList<Long>();
                    for (long pId : plotIdsList) {
                        plotIds.add(pId);
                    }
                }
            }
        }

        filterEnabled = getResources().getBoolean(R.bool.config_filter_enabled);
        hasDockView = getResources().getBoolean(R.bool.config_scale_tool_enabled);

        // do not to start the map activity with erroneous parameters
        if((routeId == null && plotId == null) || (initialized2 && (!ConnectivityUtils.isNetworkAvailable(getApplicationContext()) || plotIds == null))){

            // no route id or request specific error
            // initialized2 is true when the map is opened
            // to show the selected plot's filtered adjacent plots
            // this requires a network connection and a plot id list
            int errorMessageId;

            if(routeId == null && plotId == null){
                errorMessageId = R.string.load_route_plot_error;
            }
            else{
                // Only reached when filtered mode failed. Being offline is reported before a
                // missing plot id list.
                boolean isOnline = ConnectivityUtils.isNetworkAvailable(getApplicationContext());
                if(!isOnline){
                    errorMessageId = getLoadAllPlotsErrorResource();
                }
                else{
                    errorMessageId = getLoadFilteredPlotsErrorResource();
                }
            }

            // Display an error on the screen and return to the menu
            Toast toast = Toast.makeText(getApplicationContext(), getString(errorMessageId), Toast.LENGTH_LONG);
            toast.show();

            // return to the menu and finish this activity
            finishWithResult();
            // onCreate returns without setting a layout or creating the id lists, so nothing below
            // may be relied on after this path.
            finish();
        }
        else {

            // Enable or disable the map buttons according to the filtered points mode
            this.isEnabled = !initialized2;
            this.customPolygonRendering = getResources().getBoolean(R.bool.config_enable_custom_polygon_rendering);
            this.halfMeasuredGeoJsonType = getString(R.string.constant_wmsclient_geoJSONStringTypeHalfMeasured);
            this.enabledAttributeName = getString(R.string.constant_wmsclient_geoJSONStringTypeMeasured);
            this.historyGeoJsonType = getString(R.string.constant_wmsclient_geoJSONStringTypeHistory);
            this.measurementCounterAttribute = getString(R.string.constant_wmsclient_geoJSONStringMeasurementCounter);
            this.attributeName = getString(R.string.crop_filter_name);

            setContentView(R.layout.route_map);

            // tool dock
            if(hasDockView){
                contentView = findViewById(R.id.scale_tool);
                if(contentView != null) {
                    contentView.setVisibility(View.INVISIBLE);
                }
                this.scaleFormat = getString(R.string.scale_tool_text_msg);
                messageView = (TextView)findViewById(R.id.scale_tool_text);
            }

            // prepare the toolbar
            buttonAlpha = Integer.valueOf(getString(R.string.config_mapButtons_alpha));

            // previous button
            btnSnapshot = (ImageButton) findViewById(R.id.btn_prev_poi);
            // setAlpha(int) takes 0-255. The config string must parse as an integer or
            // Integer.valueOf throws.
            btnSnapshot.setAlpha(buttonAlpha);
            // Previous point. A candidate is navigable and selectable, and it has no marker or a
            // visible one. With no current selection, the last candidate in the layer is chosen.
            btnSnapshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // back to previous POI
                    MapLayerController facade = getFacade();
                    Vector vector = (Vector) facade.mapFacade.getMap().getLayerByName(facade.getRouteLayerName());

                    // -1 means no feature is selected.
                    int selectedIndex = facade.selectedFeatureIndex;
                    if (vector != null) {
                        Feature currentFeature = null;
                        if (selectedIndex != -1) {
                            currentFeature = vector.getFeature(selectedIndex);
                        }

                        int newIndex = -1;
                        boolean keepSelection = false;
                        if (currentFeature != null) {
                            // A route with one point only re-centres the map and keeps the
                            // selection and the facade index unchanged.
                            if (facade.pointCount == 1 && currentFeature.isSelected()) {
                                facade.mapFacade.getMap().moveTo(currentFeature.getGeometry().getBounds().getCenter());

                                // this is the only point in this route, keep it as it is
                                keepSelection = true;
                            } else {
                                // deselect current selected point
                                currentFeature.hideMaptip();

                                if (currentFeature.getNavigable()) {
                                    // step back from the selected feature, wrapping around to the last one
                                    int numFeatures = vector.getNumFeatures();
                                    for (int i = 0; i < numFeatures; i++) {
                                        // Stops at the first feature that is selected or sits at
                                        // selectedIndex, and only that one is handled.
                                        if (!vector.getFeature(i).isSelected() && i != selectedIndex)
                                            continue;

                                        vector.getFeature(i).unselect();
                                        // Searches backwards, then wraps from the last feature
                                        // down to i inclusive, so the current feature can be
                                        // chosen again. With 5 features, current at 0 and
                                        // candidates at 2 and 4, the backward pass finds nothing
                                        // and the wrap picks 4.
                                        for (int k = i - 1; k >= 0; k--) {
                                            if (vector.getFeature(k).getNavigable()
                                                    && vector.getFeature(k).getSelectable()
                                                    && (vector.getFeature(k).getCurrentMarker() == null || (vector.getFeature(k).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, k)))) {
                                                newIndex = k;
                                                break;
                                            }
                                        }
                                        if (newIndex == -1) {
                                            for (int k = numFeatures - 1; k >= i; k--) {
                                                if (vector.getFeature(k).getNavigable()
                                                        && vector.getFeature(k).getSelectable()
                                                        && (vector.getFeature(k).getCurrentMarker() == null || (vector.getFeature(k).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, k)))) {
                                                    newIndex = k;
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    if (newIndex != -1) {
                                        vector.getFeature(newIndex).select();
                                    }
                                } else {
                                    // look for the nearest navigable point
                                    Geometry currentGeometry = vector.getFeature(selectedIndex).getGeometry();
                                    Point currentPoint;
                                    if (currentGeometry.isLineType()) {
                                        // extract the first vertex from the line geometry
                                        currentPoint = (Point) currentGeometry.getVertices(true).get(0);
                                    } else if (currentGeometry instanceof Point) {
                                        currentPoint = (Point) currentGeometry;
                                    } else {
                                        // any other geometry center to a point
                                        currentPoint = currentGeometry.getCentroid();
                                    }

                                    Point nextPoint;

                                    int numberOfPoints = vector.getNumFeatures();
                                    double dist = -1;
                                    for (int i = 0; i < numberOfPoints; i++) {
                                        if(!vector.getFeature(i).getNavigable() || !vector.getFeature(i).getSelectable())
                                            // this feature cannot be selected
                                            continue;

                                        nextPoint = null;
                                        if (vector.getFeature(i).getGeometry() != null && vector.getFeature(i).getGeometry().isLineType()) {
                                            // normal point in a line
                                            nextPoint = (Point) vector.getFeature(i).getGeometry().getVertices(true).get(1);
                                        }
                                        else if(vector.getFeature(i).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, i)) {
                                            // normal point with marker icon
                                            nextPoint = (Point) vector.getFeature(i).getGeometry().getVertices(true).get(0);
                                        }

                                        if (nextPoint != null) {
                                            double mDist = Math.abs(currentPoint.distanceTo(nextPoint).doubleValue());
                                            // -1 means nothing found yet. The strict comparison
                                            // keeps the lower index on equal distances.
                                            if ((dist == -1) || (mDist < dist)) {
                                                newIndex = i;
                                                dist = mDist;
                                            }
                                        }
                                    }

                                    if (newIndex != -1) {
                                        // The current feature is unselected only when a
                                        // replacement exists.
                                        currentFeature.unselect();
                                        vector.getFeature(newIndex).select();
                                    }
                                }
                            }
                        } else {
                            // select the last feature available
                            int numFeatures = vector.getNumFeatures()-1;
                            for(int i = numFeatures; i >= 0; i--){
                                // Look for a feature able to be selected
                                if(vector.getFeature(i).getNavigable()
                                        && vector.getFeature(i).getSelectable()
                                        && (vector.getFeature(i).getCurrentMarker() == null || (vector.getFeature(i).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, i))) ){
                                    newIndex = i;
                                    break;
                                }
                            }

                            if (newIndex != -1) {
                                vector.getFeature(newIndex).select();
                            }
                        }

                        // A single-point route keeps the facade index as it was. Otherwise the
                        // facade index is set even to -1, which clears the selection there.
                        if (!keepSelection) {
                            // update the controller selected point
                            facade.setSelectedIndex(newIndex);
                            if (newIndex != -1) {
                                facade.mapFacade.getMap().moveTo(vector.getFeature(newIndex).getGeometry().getBounds().getCenter());
                                vector.getFeature(newIndex).showMaptip();
                            }
                        }
                    }

                    // deactivate the current active tool if necessary
                    if (controller != null) {
                        // Any navigation click turns off the active tool, both through the field
                        // and through the setter.
                        controller.toolActive = false;
                        controller.setToolActive(false);
                    }
                }
            });
            buttons.add(btnSnapshot);

            // next button
            btnClearTool = (ImageButton) findViewById(R.id.btn_next_poi);
            btnClearTool.setAlpha(buttonAlpha);
            // Next point. This mirrors the previous button; with no current selection, the first
            // candidate in the layer is chosen.
            btnClearTool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // next point
                    MapLayerController facade = getFacade();
                    Vector vector = (Vector) facade.mapFacade.getMap().getLayerByName(facade.getRouteLayerName());

                    int selectedIndex = facade.selectedFeatureIndex;
                    if (vector != null) {
                        Feature currentFeature = null;
                        if (selectedIndex != -1) {
                            currentFeature = vector.getFeature(selectedIndex);
                        }

                        int newIndex = -1;
                        boolean keepSelection = false;
                        if (currentFeature != null) {
                            if (facade.pointCount == 1 && currentFeature.isSelected()) {
                                facade.mapFacade.getMap().moveTo(currentFeature.getGeometry().getBounds().getCenter());

                                // this is the only point in this route, keep it as it is
                                keepSelection = true;
                            } else {
                                // deselect current selected point
                                currentFeature.hideMaptip();

                                if (currentFeature.getNavigable()) {
                                    // step forward from the selected feature, wrapping around to the first one
                                    int numFeatures = vector.getNumFeatures();
                                    for (int i = 0; i < numFeatures; i++) {
                                        if (!vector.getFeature(i).isSelected() && i != selectedIndex)
                                            continue;

                                        vector.getFeature(i).unselect();
                                        // Searches forwards, then wraps from 0 up to i inclusive.
                                        // With 5 features, current at 3 and only feature 1 a
                                        // candidate, the forward pass over 4 fails and the wrap
                                        // picks 1.
                                        for (int k = i + 1; k < numFeatures; k++) {
                                            if (vector.getFeature(k).getNavigable()
                                                    && vector.getFeature(k).getSelectable()
                                                    && (vector.getFeature(k).getCurrentMarker() == null || (vector.getFeature(k).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, k)))) {
                                                newIndex = k;
                                                break;
                                            }
                                        }
                                        if (newIndex == -1) {
                                            for (int k = 0; k <= i; k++) {
                                                if (vector.getFeature(k).getNavigable()
                                                        && vector.getFeature(k).getSelectable()
                                                        && (vector.getFeature(k).getCurrentMarker() == null || (vector.getFeature(k).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, k)))) {
                                                    newIndex = k;
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    if (newIndex != -1) {
                                        vector.getFeature(newIndex).select();
                                    }
                                } else {
                                    // look for the nearest navigable point
                                    Geometry currentGeometry = vector.getFeature(selectedIndex).getGeometry();
                                    Point currentPoint;
                                    if (currentGeometry.isLineType()) {
                                        // the vertex with index equal to 1 is the end of the line
                                        currentPoint = (Point) currentGeometry.getVertices(true).get(1);
                                    } else if (currentGeometry instanceof Point) {
                                        currentPoint = (Point) currentGeometry;
                                    } else {
                                        // any other geometry center to a point
                                        currentPoint = currentGeometry.getCentroid();
                                    }

                                    Point nextPoint;

                                    int numberOfPoints = vector.getNumFeatures();
                                    double dist = -1;
                                    for (int i = 0; i < numberOfPoints; i++) {
                                        if(!vector.getFeature(i).getNavigable() || !vector.getFeature(i).getSelectable())
                                            // this feature cannot be selected
                                            continue;

                                        nextPoint = null;
                                        // Unlike the previous button, lines and features with
                                        // visible markers both use vertex 0 here. Features with
                                        // neither are skipped.
                                        if ((vector.getFeature(i).getGeometry() != null &&
                                                vector.getFeature(i).getGeometry().isLineType())
                                                ||
                                                (vector.getFeature(i).getCurrentMarker() != null &&
                                                        FeatureVisibility.isMarkerVisible(vector, i))
                                        )
                                        {
                                            // the first vertex of the candidate feature
                                            nextPoint = (Point) (vector.getFeature(i).getGeometry().getVertices(true)).get(0);
                                        }

                                        if (nextPoint != null) {
                                            double mDist = Math.abs(currentPoint.distanceTo(nextPoint).doubleValue());
                                            if ((dist == -1) || (mDist < dist)) {
                                                newIndex = i;
                                                dist = mDist;
                                            }
                                        }
                                    }

                                    if (newIndex != -1) {
                                        currentFeature.unselect();
                                        vector.getFeature(newIndex).select();
                                    }
                                }
                            }
                        }
                        else {
                            // this this the first activation
                            // select the first feature available
                            int numFeatures = vector.getNumFeatures();
                            for(int i = 0; i < numFeatures; i++){
                                // Look for a feature able to be selected
                                if(vector.getFeature(i).getNavigable()
                                        && vector.getFeature(i).getSelectable()
                                        && (vector.getFeature(i).getCurrentMarker() == null || (vector.getFeature(i).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, i))) ){
                                    newIndex = i;
                                    break;
                                }
                            }

                            if (newIndex != -1) {
                                vector.getFeature(newIndex).select();
                            }
                        }

                        if (!keepSelection) {
                            // update the controller selected point
                            facade.setSelectedIndex(newIndex);

                            if (newIndex != -1) {
                                facade.mapFacade.getMap().moveTo(vector.getFeature(newIndex).getGeometry().getBounds().getCenter());
                                vector.getFeature(newIndex).showMaptip();
                            }
                        }
                    }

                    // deactivate the current active tool if necessary
                    if (controller != null) {
                        controller.toolActive = false;
                        controller.setToolActive(false);
                    }
                }
            });
            buttons.add(btnClearTool);

            if(isMapInfoEnabled()){
                mapInfoButton = (ImageView)findViewById(R.id.btn_map_info);
                if(mapInfoButton != null){
                    mapInfoButton.setVisibility(View.INVISIBLE);
                    mapInfoButton.setEnabled(true);
                    mapInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The dialog is built on the first click and reused. creationEnabled
                            // is read only then, so a later change does not show or hide the edit
                            // and erase options.
                            if(mapInfoDialog == null){


                                Activity context = RouteMapBase.this;
                                // When embedded in RouteMapActivity, the parent activity is used
                                // to build the dialog and to inflate its view.
                                if(getParent() instanceof RouteMapActivity){
                                    context = getParent();
                                }

                                // the info dialog must be create once
                                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(context);

                                ConnectivityUtils.applyDialogStyle(builder);

                                builder.canceledOnTouchOutside = true;
                                builder.cancelable = true;
                                builder.title = builder.context.getText(R.string.alert_dialog_title_show_map_info_title);
                                Activity context1 = RouteMapBase.this;
                                if(getParent() instanceof RouteMapActivity){
                                    context1 = getParent();
                                }

                                View view = View.inflate(context1, R.layout.map_info_dialog, null);

                                if(creationEnabled) {
                                    // enable POI edition options
                                    View editButtonLayout = view.findViewById(R.id.map_info_edit_move);
                                    if(editButtonLayout != null){
                                        editButtonLayout.setVisibility(View.VISIBLE);
                                    }

                                    View eraseButtonLayout = view.findViewById(R.id.map_info_edit_erase);
                                    if(eraseButtonLayout != null){
                                        eraseButtonLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                                builder.setView(view, true);
                                builder.closeButtonText = builder.context.getText(R.string.dialog_close);

                                builder.closeListener = new MapInfoCloseListener(RouteMapBase.this);
                                builder.editListener = new MapInfoEditListener(RouteMapBase.this);

                                mapInfoDialog = new InfoDialog(builder);

                                mapInfoDialog.setCanceledOnTouchOutside(false);
                                mapInfoDialog.setOnCancelListener(new MapInfoCancelListener(RouteMapBase.this));
                            }

                            // show the map layer information dialog
                            mapInfoDialog.show();
                        }
                    });
                }
            }

            // prepare the id lists, every time
            excludedPlotIds = new ArrayList<>();
            // Recreated on every successful onCreate, so a recreated activity starts with empty
            // lists.
            erasedPlotIds = new ArrayList<>();

            addedIds = new ArrayList<>();
            changedIds = new ArrayList<>();
            deletedIds = new ArrayList<>();

            loadedPlots = new ArrayList<>();

            // prepare the map
            ignoreLocation = true;
            mapReady = false;

            // wait for the first location
            isSaving = getResources().getBoolean(R.bool.config_map_wait_for_first_location);
            // the timeout value is parsed but not kept
            Long.parseLong(getString(R.string.config_first_location_timeout));

            final String message = getString(R.string.loading_plot_information_msg);
            // Created only once per instance. The dialog can be cancelled with back but not by
            // touching outside, and cancelling goes to ProgressCancelListener.
            if(progressDialog == null) {
                progressDialog = ConnectivityUtils.showProgressDialog(this, null, message, false,true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new ProgressCancelListener(RouteMapBase.this, message));
            }

            // load the names of the basic filters
            this.measureFilterName = getString(R.string.measure_filter_name);
            this.excludedFilterName = getString(R.string.none_filter_name);
            this.cropFilterName = getString(R.string.crop_filter_name);
            this.monitoringFilterName = getString(R.string.monitoring_filter_name);

            // Google Maps things
            String googleKey = getString(R.string.config_wmsclient_googleMapsApiKey);
            // Both zoom levels must parse as integers or onCreate fails here.
            int googleZLevelInt = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMinZoomLevel));
            int googleZMaxLevelInt = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMaxZoomLevel));
            googleLayer = new Google("Google Maps", googleKey, googleZLevelInt, googleZMaxLevelInt, true);
            MapReadyListener mapReadyListener = new MapReadyListener(this);
            // The same listener serves as the layer callback and, below, as the getMapAsync
            // callback.
            googleLayer.setOnMapReadyCallback(mapReadyListener);
            GSLMapView gslMapView = new GSLMapView(this);
            googleLayer.setGoogleMapObject(gslMapView);
            gslMapView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The saved state is passed to the map view before the map is requested; keep this
            // order.
            gslMapView.onCreate(savedInstanceState);
            gslMapView.getMapAsync(mapReadyListener);
        }
    }

}
