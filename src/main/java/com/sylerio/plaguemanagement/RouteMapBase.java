package com.sylerio.plaguemanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.main.base.map.MapEventHandler;
import app.main.core.activity.ExitTask;
import app.map.facade.LocatorController;
import app.map.facade.MapLayerController;
import app.ui.dialog.InfoDialog;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.mobandme.ada.Entity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract public class RouteMapBase extends MapViewer implements
        MapEventHandler.MapEventListener {

    /**
     * Task that registers itself in the map's pending task list while it runs,
     * so that it can be cancelled when the map releases its resources.
     */
    public abstract static class RouteMapTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {

        public WeakReference<RouteMapBase> mapRef;

        @Override
        public void onPreExecute(){
            super.onPreExecute();

            if(mapRef != null){
                // Tasks add themselves here on the UI thread before doInBackground starts, so
                // releaseResources can cancel any task that is still running.
                mapRef.get().pendingTasks.add(this);
            }
        }

        public RouteMapTask(RouteMapBase mapReference){
            // A weak reference keeps a running task from holding the map in memory after the
            // screen is gone.
            this.mapRef = new WeakReference<>(mapReference);
        }

        @Override
        public void onCancelled() {
            // Sends the no-result callback through the same removal path as the result callback.
            this.onCancelled(null);
        }

        @Override
        public void onCancelled(Result result) {
            if(mapRef != null){
                mapRef.get().pendingTasks.remove(this);
            }
        }

        /**
         * Tasks that finish normally leave the pending list here, so the list only holds
         * unfinished tasks.
         */
        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);

            if(mapRef != null){
                mapRef.get().pendingTasks.remove(this);
            }
        }
    }

    /**
     * Read once when the class loads, so the application context must already exist before this
     * class is first used.
     */
    public static final String plotsLayerName = ApplicationBase.getAppContext().getString(R.string.plots_layer_name);
    public static final String enclosuresLayerName = ApplicationBase.getAppContext().getString(R.string.enclosures_layer_name);
    public static final String PLOT_POLYGON_BASE_NAME = ApplicationBase.getAppContext().getString(R.string.constant_wmsclient_polygon_plots_base_name);

    public Route route;
    public Plot plot;

    public List<Plot> plots;
    public InfoDialog firstDialog;
    public InfoDialog secondDialog;

    public List<Layer> layers2 = null;

    public String attributeName;
    public String enabledAttributeName;
    public String historyGeoJsonType;
    public String halfMeasuredGeoJsonType;
    public String enclosureKey;
    public String enabledKey;

    public String measurementCounterAttribute;
    public AlertDialog alertDialog = null;
    public int buttonAlpha = 200;
    public int disabledAlpha = 100;
    public java.util.ArrayList<ImageButton> buttons = new java.util.ArrayList<ImageButton>();
    public ArrayList<View> toolbarViews = new ArrayList<View>();
    public ArrayList<NameValueList> mapButtonProperties = new ArrayList<NameValueList>();
    public View leftToolbar;
    public boolean creationEnabled = false;
    public Boolean lastResult = null;

    public String plotName;
    public boolean filterEnabled = false;
    public String excludedFilterName;
    public HashMap<String, String> categoryByName;
    public String activeFilterName;
    public ArrayList<String> filteredValues;
    public List<String> filterNames;
    public List<String> filterNames2;
    public boolean hasDockView = false;

    public List<Entity> crops = null;
    public int selectedIndex = 0;
    public String cropKey;
    public ImageButton btnFilter;
    public List<String> cropNames;
    public HashMap<String, List<String>> cropVarietiesBySpecies;
    public HashMap<String, Crop> cropsByKey;
    public HashMap<String, List<String>> valuesByFilter;
    public HashMap<String, List<Integer>> indexesByFilter;

    public String cropFilterName;
    public HashMap<Long, Integer> cropMeasurementCounts;
    public String measureFilterName;
    public String monitoringFilterName;

    public List<CustomPolygon> polygonsToClear;

    public int[] dialogTextViewIds;

    public int[] dialogFieldIds;

    public boolean fieldNotificationsChanged = false;
    public boolean customPolygonRendering = false;
    public boolean isSelectionMode = false;
    public boolean isSelectionModeFlag;

    public List<Layer> layers = new ArrayList<Layer>();
    public boolean isReleased = false;
    public boolean isDirty= false;
    public boolean isLocked = false;
    public boolean interactive   = true;
    public boolean hideBaseLayerWhenOffline = false;
    public Boolean locationReceived = null;

    public boolean isEnabled = true;
    public boolean isSaving = false;

    public String scaleFormat;
    public boolean autoZoom = false;
    public Double areaValue;
    public Double googleScale;

    public android.app.Dialog mapInfoDialog;

    public Long routeId;
    public Application application;
    public Long plotId;
    public ProgressDialog progressDialog;
    public boolean ignoreLocation = false;

    public LocatorController controller;
    public List<Plot> loadedPlots = null;
    public List<Long> addedIds = null;
    public List<Long> changedIds = null;
    public List<Long> deletedIds = null;
    public List<Long> erasedPlotIds = null;
    public List<Long> plotIds;
    public List<Long> excludedPlotIds = null;
    public Runnable pendingTask;
    public ArrayList<RouteMapTask> pendingTasks = new ArrayList<>();
    public Handler handler;

    public ImageButton erasePointButton;
    public ImageButton btnMovePoint;
    public ImageButton btnClearTool;
    public ImageButton measureAreaButton;
    public ImageButton measureDistanceButton;
    public View toggleBarButton;
    public ImageButton myLocationButton;
    public ImageButton createPointButton;
    public ImageButton btnSnapshot;
    public ImageView mapInfoButton;
    public ImageView mapStatusIcon;
    public ActionListener featureMoveListener;
    public ActionListener erasePointListener;
    public ActionListener createPointListener;
    public String featureMoveEndEvent;

    public String erasePointEventId;
    public TextView messageView;

    public HashMap<String, Boolean> layerVisibility;

    public MapLayerController.LayerState layerState;
    public MapLayerController.LayerState previousLayerState;

    public boolean mapReady;
    /**
     * Every feature gets the same generic icon, anchored at the top, whatever its name or label
     * setting.
     */
    public MapLayerController.IconFactory styleProvider = new MapLayerController.IconFactory() {

        @Override
        public String getMarkerPosition(String featureName, boolean showLabel) {
            return "TOP";
        }

        @Override
        public int getIconResourceId(String featureName, boolean showLabel) {
            return R.drawable.ic_map_feature_generic;
        }

    };
    public boolean filtered;

    /**
     * Returns true only when the screen's result was set. It returns false when the back press
     * just left the move-point tool.
     */
    public boolean handleBack(boolean callHandler) {
        boolean navigatedBack = false;

        // While a point is being moved, back applies to the tool and the map stays open.
        if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
            switchToolMode(MapLayerController.ToolMode.MOVEPOINT, null);
        } else {
            finishWithResult();

            // With callHandler false, the result is set but the caller has to close the screen
            // itself.
            if (callHandler) {
                if (this.getParent() instanceof RouteMapActivity) {
                    RouteMapActivity parent = (RouteMapActivity) this.getParent();

                    parent.handleExit(new ExitTask(parent));
                } else {
                    finish();
                }
            }

            navigatedBack = true;
        }
        return navigatedBack;
    }

    @Override
    public void releaseResources() {

        // The guard makes a second call skip this cleanup, but super.releaseResources is still
        // called every time.
        if (!this.isReleased) {
            // Remove disposable items
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
            this.isReleased = true;

            if (alertDialog != null)
                alertDialog.cancel();

            // Cancelled tasks remove themselves in onCancelled, which AsyncTask delivers through
            // the main thread rather than inside this loop.
            for(RouteMapTask task : pendingTasks){
                task.cancel(true);
            }

            // Clean controller
            if (controller != null) {
                controller.release();
            }

            if (polygonsToClear != null)
                polygonsToClear.clear();
            polygonsToClear = null;

            // Clean layers
            if (layers != null)
                layers.clear();
            layers = null;

            this.areaValue = null;
            this.googleScale = null;
            this.historyGeoJsonType = null;
            this.halfMeasuredGeoJsonType = null;

            if (this.firstDialog != null && this.firstDialog.isShowing())
                this.firstDialog.dismiss();
            this.firstDialog = null;

            if (this.secondDialog != null && this.secondDialog.isShowing())
                this.secondDialog.dismiss();
            this.secondDialog = null;

            // Unposting before clearing the handler keeps a queued runnable from running on a
            // released map.
            if (this.handler != null && pendingTask != null) {
                this.handler.removeCallbacks(pendingTask);
            }

            pendingTask = null;
            this.handler = null;
        }

        super.releaseResources();
    }

    public void setSelectedRoute(String routeValue, ArrayList<String> routeValues) {
        // Captured before the overwrite so that clearing a filter can still tell that one was
        // active and restore the layer styles.
        boolean is_filter = this.activeFilterName != null;
        this.activeFilterName = routeValue;
        this.filteredValues = routeValues;
        // A visible filter button means an earlier filter is applied, so its styling is reset
        // before the new one.
        if(this.btnFilter != null && this.btnFilter.getVisibility() == View.VISIBLE){
            resetFeatureFilters();
        }
        boolean routeSelected = false;
        // A null name or the excluded name counts as no filter, so those features are not
        // restyled.
        if (this.activeFilterName != null && !this.activeFilterName.equals(excludedFilterName)) {
            // An empty or null value list still restyles features but leaves the filter button
            // hidden.
            routeSelected = this.filteredValues != null && !this.filteredValues.isEmpty();
            String newStyle = getString(R.string.constant_wmsclient_geoJSONStringSelectable);

            Vector routeLayer = (Vector) layer.getMap().getLayerByName(getFacade().getRouteLayerName());
            if (routeLayer != null) {

                // The count is read once. Features are then reached by index from 0 to count minus
                // 1.
                int featureCount = routeLayer.getNumFeatures();
                for (int i = 0; i < featureCount; i++) {
                    // One failing feature is logged and skipped so the rest of the layer still
                    // gets filtered.
                    try {

                        Feature routeFeature = routeLayer.getFeature(i);
                        String featureName = getFeatureDisplayValue(routeFeature, activeFilterName);
                        // Features with no value for the active filter keep their current style.
                        if(featureName != null){
                            applyFilter(routeFeature, featureName, newStyle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The layer is redrawn once, after every feature has been updated.
                getFacade().refreshRouteLayer(styleProvider, true);
            }
        }
        else if (is_filter){
            // The previous filter is being cleared, so the layer is redrawn without restyling any
            // features.
            Vector routeLayer = (Vector) layer.getMap().getLayerByName(getFacade().getRouteLayerName());
            if (routeLayer != null) {
                getFacade().refreshRouteLayer(styleProvider, true);
            }
        }

        if (btnFilter != null) {
            // The button is shown only when a filter other than the excluded one has at least one
            // value.
            btnFilter.setVisibility(routeSelected ? View.VISIBLE : View.GONE);
        }
    }
}
