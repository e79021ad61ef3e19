/*
 * Base Android map activity that shows a stored route, a single plot or a list of plots, and lets
 * the user step through points, filter, measure, and create, move or erase points. onCreate checks
 * the intent extras, wires the previous, next and info buttons, and creates the Google map view.
 * setupMapView registers the feature styles, the tool buttons and the map event listeners.
 * LoadRouteTask then reads the entities, crops and filter lists from the local database and starts
 * LoadMapTask, which builds the route layer features and fits the view. Tool changes run through
 * switchToolMode, showFeatureActionDialog, handlePointAction and onToolModeChanged, while previous
 * and next stay dimmed. Edits and measure results collect in the id lists that finishWithResult
 * turns into a result code, and running tasks sit in pendingTasks so releaseResources can cancel
 * them.
 */
package com.sylerio.plaguemanagement;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.base.res.util.FeatureVisibility;
import app.core.common.LayerCheckedListener;
import app.core.common.LayerNameClickListener;
import app.core.map.FilterClickListener;
import app.core.map.FilterRemoveClickListener;
import app.core.map.PlotLoadedRunnable;
import app.core.map.PlotsLoadedRunnable;
import app.core.map.RouteLoadedRunnable;
import app.core.plague.MapInfoCancelListener;
import app.core.plague.MapInfoCloseListener;
import app.core.plague.MapInfoEditListener;
import app.core.plague.ProgressCancelListener;
import app.core.ui.events.MapEventHandler;
import app.main.core.activity.ExitTask;
import app.map.ResourceUtils;
import app.map.core.CancelLocationRequestListener;
import app.map.core.DialogUtils;
import app.map.core.MapEventsActionListener;
import app.map.core.RequestLocationClickListener;
import app.map.core.RouteStyleProvider;
import app.map.core.Styleables;
import app.map.core.facade.ButtonLayoutHelper;
import app.map.core.facade.ExtentChangedListener;
import app.map.core.facade.MapViewPositionListener;
import app.map.facade.LocatorController;
import app.map.facade.MapLayerController;
import app.map.facade.MapLayerController.BaseLayerType;
import app.map.facade.MapLayerController.IconFactory;
import app.map.facade.MapLayerController.ToolMode;
import app.map.facade.MapReadyListener;
import app.map.locator.DialogCancelListener;
import app.map.locator.DialogClickListener;
import app.ui.dialog.InfoDialog;

import common.app.utils.ConnectivityUtils;
import common.core.base.LocationListener;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.format.CustomGeoJSON;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.CustomVector;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Vector;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Delete;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;
import com.mobandme.ada.q.Update;

import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base map screen that shows either a route, a single plot or a list of plots. LoadMapTask fills the
 * map from whichever of those fields is set.
 */
abstract public class RouteMapBase extends MapViewer implements
        MapEventHandler.MapEventListener {

    /**
     * Task that registers itself in the map's pending task list while it runs,
     * so that it can be cancelled when the map releases its resources.
	 * Holds the viewer through a WeakReference so a running task does not keep it alive.
	 */
    public abstract static class RouteMapTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {

        /**
         * Weak, so a task still running after the screen closes does not keep the activity alive.
         * The base callbacks check both the reference and its referent, and skip the pendingTasks
         * bookkeeping once the viewer is gone.
         */
        public WeakReference<RouteMapBase> mapRef;

        @Override
        public void onPreExecute(){
            // AsyncTask runs this on the UI thread before doInBackground, so the task is already
            // in pendingTasks, and cancellable by releaseResources, before any background work
            // starts.
            super.onPreExecute();
            RouteMapBase map;
            if(mapRef != null){
                map = mapRef.get();
                if (map != null) {
                    map.pendingTasks.add(this);
                }
            }
        }

        /**
         * Subclass constructors pass the viewer here. A null viewer gives a reference whose get()
         * returns null, so the base callbacks then do nothing.
         */
        public RouteMapTask(RouteMapBase mapReference){
            this.mapRef = new WeakReference<>(mapReference);
        }

        @Override
        public void onCancelled() {
            // Forwards to the result-taking variant so both cancellation callbacks share one
            // removal path.
            this.onCancelled(null);
        }

        @Override
        public void onCancelled(Result result) {
            // Called on the UI thread after cancel, for example from releaseResources. Removing
            // the entry keeps pendingTasks limited to tasks still running.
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
            // Subclasses call super first, so the task has left pendingTasks before their own
            // result handling touches the viewer.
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


    /**
     * Ordinals double as activity request codes. openMeasure starts the measure selector with
     * MEASURE.ordinal(), and onActivityResult turns the request code back into a constant with
     * MapTool.values(), so reordering the constants changes the codes.
     */
    public enum MapTool {
        LOCATOR,
        MEASURE,
        MAP_FILTER
    }


    /**
     * Seven constants, as many as the numbered plot polygon styles _0 to _6 that setupMapView
     * registers from PLOT_POLYGON_BASE_NAME.
     */
    public enum PlotPolygonStyle {
        PLOT_POLYGON_0,
        PLOT_POLYGON_1,
        PLOT_POLYGON_2,
        PLOT_POLYGON_3,
        PLOT_POLYGON_4,
        PLOT_POLYGON_5,
        PLOT_POLYGON_6
    }

    
    
    /**
     * Result of LoadMapTask: the extent to show, or null, and an optional message that closes
     * the screen.
     */
    public static class ExtentInfo {
    	/**
    	 * Null when no position could be derived, and LoadMapTask.onPostExecute then leaves the
    	 * view as it is. An extent whose minimum equals its maximum on both axes is taken as a
    	 * single point, and the map is moved there instead of fitted to it.
    	 */
    	public Extent extent;
    	/**
    	 * LoadMapTask.doInBackground always sets this to null. When non-null, onPostExecute shows
    	 * it as a toast, sets the result and finishes the activity instead of moving the map.
    	 */
    	public String label;
    }


    /** Extension del mapa con un nombre asociado */
    public static class ExtentEntry {
        public Extent extent;
        public String name;
    }


    public static class NamedExtent {
        public Extent extent;
        public String name;
    }

    /**
     * Resolved once, when the class is initialised, through the application context, so a context
     * must be ready before this class is first used. setupMapView compares custom layer keys with
     * it case-insensitively to find the plots layer, and createMaptip uses it to pick the copyable
     * plot maptip.
     */
    public static final String plotsLayerName = ApplicationBase.getAppContext().getString(R.string.plots_layer_name);
    /** Nombre de la capa de los recintos */
    public static final String enclosuresLayerName = ApplicationBase.getAppContext().getString(R.string.enclosures_layer_name);
    /** Nombre base de poligonos de parcela */
    public static final String PLOT_POLYGON_BASE_NAME = ApplicationBase.getAppContext().getString(R.string.constant_wmsclient_polygon_plots_base_name);

    /**
     * Route to display
     */
    public Route route;
    /**
     * Selected plot to show
     */
    public Plot plot;

    /**
     * List of the plots in the route
     */
    public List<Plot> plots;
    /**
     * releaseResources dismisses this dialog and secondDialog when they are showing, then drops
     * both references.
     */
    public InfoDialog firstDialog;
    public InfoDialog secondDialog;

    /** Capas auxiliares de la aplicacion */
    public List<Layer> customLayers = null;

    /**
     * Attribute holding the id used to look up the expected number of measurements
     */
    public String attributeName;
    /**
     * Attributes marking a plot as completely or partially measured
     */
    public String enabledAttributeName;
    public String historyGeoJsonType;
    /**
     * Attribute key under which a feature stores a Boolean meaning partly measured.
     * setPlotSelected writes it together with enabledAttributeName, so that when this class sets
     * them, at most one of the two is true. onActivityResult clears both when a measure is
     * removed.
     */
    public String halfMeasuredGeoJsonType;
    /** Evento de movimiento de un elemento */
    public String featureMovedEvent;
    public String enabledKey;

    // rendering with GSL_MAP
    /**
     * Field name use to save the number of measures performed
     */
    public String measurementCounterAttribute;
    /**
     * The base map dialog built by showMapLayerDialog. Any previous one is cancelled before a new
     * one is built, and the cancel handlers set this back to null.
     */
    public AlertDialog alertDialog = null;
    /**
     * Alpha of the enabled buttons
     */
    public int buttonAlpha = 200;
    /**
     * Alpha level for disabled buttons
     */
    public int disabledAlpha = 100;
    /**
     * Holds the previous and next buttons once onCreate has found them.
     */
    public java.util.ArrayList<ImageButton> buttons = new java.util.ArrayList<ImageButton>();
    /** Vistas de la barra de herramientas */
    public ArrayList<View> toolbarViews = new ArrayList<View>();
    public ArrayList<NameValueList> mapButtonProperties = new ArrayList<NameValueList>();
    /** Barra de herramientas izquierda */
    public View leftToolbar;
    /**
     * Read from the creation_enabled extra inside LoadRouteTask, and only after a route or plot
     * has loaded. It decides whether all crops are loaded, whether LoadMapTask shows the create,
     * move and erase buttons, and whether the map info dialog shows its edit rows when first
     * built.
     */
    public boolean creationEnabled = false;
    /**
     * Null until isMeasurementToolsEnabled reads the config flag once and caches it here.
     */
    public Boolean measurementToolsEnabled = null;

    public String plotName;
	// Si se activa o no el filtro de la capa de parcelas
    public boolean filterEnabled = false;
    /**
     * Name of the excluded filter
     */
    public String excludedFilterName;
    /**
     * Crop names by crop id
     */
    public HashMap<String, String> categoryByName;
    /**
     * Name of the active filter
     */
    public String activeFilterName;
    /**
     * Ids of the features that pass the active filter
     */
    public ArrayList<String> filteredValues;
	// Lista de los nombres de todos los filtros disponibles para el usuario
    public List<String> filterNames;
	// Lista de los nombres de todos los filtros disponibles para el usuario que usan multi-estilo
    public List<String> multiStyleFilterNames;
    // tool dock
    public boolean hasDockView = false;

    /**
     * Every Crop row, loaded by LoadRouteTask only when creation is enabled. It is null when that
     * query fails.
     */
    public List<Entity> crops = null;
    public int selectedIndex = 0;
    /** Evento de inicio de movimiento de un elemento */
    public String featureMoveStartEvent;
    /** Boton de filtro */
    public ImageButton btnFilter;
	// Lista de los nombres de los filtros de selección de opción fija
    public List<String> cropNames;
    /**
     * Keys have the form "species-speciesId". Each value lists the "variety-varietyId" keys of
     * that species without repeats. The key "-" stands for a crop with no variety and is always
     * placed first.
     */
    public HashMap<String, List<String>> cropVarietiesBySpecies;
    /**
     * Crop per key "speciesKey-varietyKey". Species Olive with id 4 and variety Arbequina with id
     * 9 gives "Olive-4-Arbequina-9", and the same species without a variety gives "Olive-4--". The
     * create dialog sorts these keys to build its species spinner.
     */
    public HashMap<String, Crop> cropsByKey;
    public HashMap<String, List<String>> valuesByFilter;
    public HashMap<String, List<Integer>> indexesByFilter;

    /**
     * Name of the crop filter
     */
    public String cropFilterName;
    /**
     * Expected number of measurements by id
     */
    public HashMap<Long, Integer> cropMeasurementCounts = new HashMap<Long, Integer>();
    /**
     * Name of the measurement filter
     */
    public String measureFilterName;
    /**
     * Name of the monitoring filter
     */
    public String monitoringFilterName;

    /**
     * releaseResources empties this list and drops it.
     */
    public List<CustomPolygon> polygonsToClear;

    /**
     * Filled in onCreate in the order name, area, species. The create dialog reads the species
     * spinner id from index 2 of this array.
     */
    public int[] dialogTextViewIds;

    /**
     * Same order as dialogTextViewIds. The create dialog reads its name and area fields from
     * indexes 0 and 1.
     */
    public int[] dialogFieldIds;

    /**
     * Becomes true when any measure result carries field_notifications_status_changed, and is
     * never set back. finishWithResult then reports the change whatever the result code.
     */
    public boolean fieldNotificationsChanged = false;
    /**
     * Config flag read in onCreate. When true, setupMapView, onMapViewResized and
     * onConfigurationChanged pass the map size to every CustomVector through updateBitmapLayers.
     */
    public boolean customPolygonRendering = false;
    /**
     * onCreate sets this to true, and only the user_location_enabled_map_param extra can change
     * it. While it is true, setupMapView hides the my-location button after wiring it.
     */
    public boolean isSelectionMode = false;

    /**
     * Custom layers, the visible ones first
     */
    // Layers whose bitmap references follow the map view size
    public List<Layer> layers = new ArrayList<Layer>();
    // When set, the layer bitmaps are no longer updated
    public boolean isReleased = false;
    public boolean isDirty= false;
    public boolean isLocked = false;
    /**
     * Connectivity seen at the previous onResume. Starting at true means the first resume while
     * online does not try to show layers that were never hidden.
     */
    public boolean wasConnected   = true;
    /**
     * Config flag read in setupMapView. When true, onResume hides the base layer and the Google
     * view while there is no network.
     */
    public boolean hideBaseLayerWhenOffline = false;
    /**
     * Null until isMapInfoEnabled caches the config flag.
     */
    public Boolean mapInfoEnabled = null;

    /**
     * False in filtered points mode. showMapLayerDialog then offers only the Google and hybrid
     * maps, whatever the connectivity.
     */
    public boolean isEnabled = true;
    public boolean waitForFirstLocation = false;

    /**
     * Format string that updateScaleText fills with the map scale as a double. It is read from
     * resources only when the dock view is enabled.
     */
    public String scaleFormat;
    public boolean autoZoom = false;
    /**
     * Both scales are parsed from config strings in onCreate, where a non-numeric value throws.
     * getCurrentScale picks one by base layer type. showMapLayerDialog shows it in the layer list
     * title and disables the layer rows unless the map scale is below it.
     */
    public Double normalMaxPlotsScale;
    public Double googleMaxPlotsScale;

    /**
     * Built on the first tap of the map info button, then reused for every later tap.
     */
    public InfoDialog mapInfoDialog;

	// Se carga la ruta indicada; si no hay ruta, la parcela indicada o,
	// con plotId igual a -1, el listado de parcelas indicado.
    public Long routeId;
    /**
     * The application object, cast in onCreate to this app's Application type.
     */
    public Application application;
    /**
     * A value of -1, together with plotIds, selects list mode in LoadRouteTask. onCreate sets -1
     * whenever route_id is present, but a plot_id extra read afterwards replaces it.
     */
    public Long plotId;
    /**
     * Created once in onCreate and reused by showProgress and hideProgress. releaseResources
     * dismisses and nulls it, after which both methods do nothing.
     */
    public ProgressDialog progressDialog;
    /**
     * Skips centering the map on the next location fix
     */
    public boolean ignoreLocation = false;

    /**
     * Locator that owns the location dialogs
     */
    public LocatorController controller;
    public List<Plot> loadedPlots = null;
    /**
     * Ids of fully measured plots and of points created on the device. finishWithResult reports
     * them as measured, followed by changedIds.
     */
    public List<Long> addedIds = null;
    /**
     * Ids of partly measured plots. onActivityResult keeps each id in at most one of addedIds,
     * changedIds and deletedIds.
     */
    public List<Long> changedIds = null;
    /**
     * Ids whose measure was removed on the measure screen. A non-empty list makes finishWithResult
     * return code 4.
     */
    public List<Long> deletedIds = null;
    /**
     * Ids erased with the erase tool. A non-empty list makes finishWithResult return code 3 and
     * skip every measured list.
     */
    public List<Long> erasedPlotIds = null;
    /**
     * Ids from the plot_id_list extra. They are required in filtered points mode and are loaded as
     * a plot list when plotId is -1.
     */
    public List<Long> plotIds;
    /**
     * A non-empty list gives result code 2 unless plots were also erased. The erase path removes
     * an erased id from this list.
     */
    public List<Long> excludedPlotIds = null;
    /**
     * A callback that releaseResources removes from handler before dropping both references.
     */
    public Runnable pendingTask;
	// Lista de todas las tareas ejecutándose
    public ArrayList<RouteMapTask> pendingTasks = new ArrayList<>();
    public Handler handler;

    /** Boton para borrar puntos de la ruta */
    public ImageButton erasePointButton;
    /** Boton para mover puntos de la ruta */
    public ImageButton btnMovePoint;
    /**
     * Next point button
     */
    public ImageButton nextPointButton;
    /** Boton de la herramienta para medir areas */
    public ImageButton measureAreaButton;
    /** Boton de la herramienta para medir distancias */
    public ImageButton measureDistanceButton;
    public View toggleBarButton;
    /** Boton de mi ubicacion */
    public ImageView myLocationButton;
    /** Boton para crear un punto en la posicion actual */
    public ImageButton createPointButton;
    /**
     * Previous point button. Must be assigned before any tool button is clicked, because every tool
     * activation disables it.
     */
    public ImageButton prevPointButton;
    /**
     * Kept invisible from onCreate until LoadMapTask finishes without an error.
     */
    public ImageView mapInfoButton;
    public ImageView mapStatusIcon;
    /** Listener de acciones a capturar al usar la herramienta de mover puntos en el mapa */
    public ActionListener featureMoveListener;
    /** Listener de acciones a capturar al usar la herramienta de borrar puntos en el mapa */
    public ActionListener erasePointListener;
    /** Listener del evento de creacion de un elemento */
    public ActionListener createPointListener;
    /** Evento de fin de movimiento de un elemento */
    public String featureMoveEndEvent;

    /** Evento a esperar para detectar seleccion de un punto */
    public String erasePointEventId;
    /**
     * Only looked up when the dock view is enabled. While it is null, updateScaleText does
     * nothing.
     */
    public TextView messageView;

    /**
     * Visibility of the custom layers by name
     */
    public HashMap<String, Boolean> layerVisibility;

    public MapLayerController.LayerState layerState;
    public MapLayerController.LayerState previousLayerState;

    /**
     * Whether location fixes center the map
     */
    public boolean mapReady;
    /**
     * Every feature gets the same generic icon, anchored at the top, whatever its type or selection
     * state.
     */
    public MapLayerController.IconFactory styleProvider = new MapLayerController.IconFactory() {

        // setupMapView replaces this anonymous factory with a RouteStyleProvider, so it only
        // answers calls made before that point.
        @Override
        public String getMarkerPosition(String featureType, boolean selected) {
            return "TOP";
        }

        @Override
        public int getIconResourceId(String featureType, boolean selected) {
            return R.drawable.ic_map_feature_generic;
        }

    };
    public boolean filtered;

    /**
     * When the move tool is active, back only leaves that tool, which may open the save dialog,
     * and returns false. Otherwise the result is set first. If callHandler is true, the parent
     * RouteMapActivity runs its exit task or this activity finishes itself. The method returns
     * true even when callHandler is false.
     */
    public boolean handleBack(boolean callHandler) {
        boolean navigatedBack = false;

        if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
            switchToolMode(MapLayerController.ToolMode.MOVEPOINT, null);
        } else {
            // The result has to be set before the activity or its parent finishes, or the caller
            // would not receive the collected ids.
            finishWithResult();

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

        // Guarded by isReleased, so a second call only runs the superclass cleanup.
        if (!this.isReleased) {
            // Remove disposable items
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
            // Set before the layers are cleared, so updateBitmapLayers, which checks this flag,
            // stops touching them.
            this.isReleased = true;

            if (alertDialog != null)
                alertDialog.cancel();

            for(RouteMapTask task : pendingTasks){
                // cancel(true) may interrupt the background thread. Each task's onCancelled later
                // removes it from pendingTasks on the UI thread, after this loop has finished.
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

            // The scales and attribute keys are dropped, so getCurrentScale returns null from here
            // on.
            this.normalMaxPlotsScale = null;
            this.googleMaxPlotsScale = null;
            this.historyGeoJsonType = null;
            this.halfMeasuredGeoJsonType = null;

            if (this.firstDialog != null && this.firstDialog.isShowing())
                this.firstDialog.dismiss();
            this.firstDialog = null;

            if (this.secondDialog != null && this.secondDialog.isShowing())
                this.secondDialog.dismiss();
            this.secondDialog = null;

            // Only a callback stored as pendingTask is removed. The handler reference is then
            // dropped as well.
            if (this.handler != null && pendingTask != null) {
                this.handler.removeCallbacks(pendingTask);
            }

            pendingTask = null;
            this.handler = null;
        }

        super.releaseResources();
    }

    /**
     * Records the filter and undoes the marks of any earlier filter. For a real filter it then
     * computes each route layer feature's display value, marks the feature as passing or not
     * through applyFilter, and refreshes the layer once. The remove button appears only for a real
     * filter with at least one selected value.
     */
    public void setActiveFilter(String filterName, ArrayList<String> values) {
        boolean wasFiltered = this.activeFilterName != null;
        this.activeFilterName = filterName;
        this.filteredValues = values;
        // An earlier filter may have restyled features even with an empty value list, so its
        // styling is reset before the new one.
        if(wasFiltered){
            resetFeatureFilters();
        }
        boolean showRemoveButton = false;
        // excludedFilterName stands for no filter, so it is handled like a null name and only
        // clears the earlier filter.
        if (this.activeFilterName != null && !this.activeFilterName.equals(excludedFilterName)) {
            showRemoveButton = this.filteredValues != null && !this.filteredValues.isEmpty();
            String selectableAttribute = getString(R.string.constant_wmsclient_geoJSONStringSelectable);

            Vector routeLayer = (Vector) layer.getMap().getLayerByName(getFacade().getRouteLayerName());
            if (routeLayer != null) {

                // Features are reached by index. A failure on one feature is logged and the loop
                // moves on to the next.
                int featureCount = routeLayer.getNumFeatures();
                for (int i = 0; i < featureCount; i++) {
                    try {

                        Feature routeFeature = routeLayer.getFeature(i);
                        String featureName = getFeatureDisplayValue(routeFeature, activeFilterName);
                        // A null display value, such as a crop id not yet in categoryByName,
                        // leaves the feature as resetFeatureFilters left it.
                        if(featureName != null){
                            applyFilter(routeFeature, featureName, selectableAttribute);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The layer is refreshed once after all features are marked, rather than once per
                // feature.
                getFacade().refreshRouteLayer(styleProvider, true);
            }
        }
        else if (wasFiltered){
            // Nothing is marked on this path. The refresh only redraws the styles that
            // resetFeatureFilters restored.
            Vector routeLayer = (Vector) layer.getMap().getLayerByName(getFacade().getRouteLayerName());
            if (routeLayer != null) {
                getFacade().refreshRouteLayer(styleProvider, true);
            }
        }

        if (btnFilterRemove != null) {
            // The remove button is hidden whenever the filter is cleared or has no values.
            btnFilterRemove.setVisibility(showRemoveButton ? View.VISIBLE : View.GONE);
        }
    }
    public String lastPlotName;
    /** Boton para quitar el filtro */
    public ImageButton btnFilterRemove;
    /** Evento a esperar para detectar creacion de un punto */
    public String featureCreatedEvent;
    /**
     * Scale tool view, found in onCreate only when the dock view is enabled.
     * updateBottomBarMargins shifts it according to the base layer type.
     */
    public View contentView;
    /**
     * setupMapView always sets this to NORMAL.
     *
     * Active map type
     */
    public MapLayerController.BaseLayerType mapType;

    /**
     * <p>Metodo para configurar la vista de mapa que comparten todos los mapas visualizadores que cargan campos</p>
     */
    @Override
    public void setupMapView() {
        // Adds the scale tool view found in onCreate to the docked views.
        if (hasDockView) {
            dockViews.add(contentView);
        }

        // Barra de herramientas izquierda
        leftToolbar = findViewById(R.id.left_toolbar);

        // si estan habilitadas las medidas de distancias/areas
        if (isMeasurementToolsEnabled()) {
            // The left toolbar appears as soon as measuring is enabled. LoadMapTask and
            // LoadRouteTask show it again for editing and filters.
            setOverlayVisible(true);
            // Obtener Botones imagen de regla y sus eventos
            measureDistanceButton = (ImageButton) findViewById(R.id.btn_measure_distance);
            if (measureDistanceButton != null) {
                measureDistanceButton.setVisibility(View.VISIBLE);
                measureDistanceButton.setAlpha(buttonAlpha);
                measureDistanceButton.setClickable(true);
                // Three cases. Tapping while distance measuring turns it off. Tapping while moving
                // leaves the move tool with distance measuring queued, so dragged points can be
                // saved first. Otherwise any erase, create or area tool is turned off, previous
                // and next are dimmed, and distance measuring starts.
                measureDistanceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.MOVEPOINT, MapLayerController.ToolMode.MEASURE_DISTANCE);
                        } else {
                            // Desactivar la herramienta activa
                            if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                                dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                            }
                            // Deshabilitar el boton de punto anterior
                            prevPointButton.setEnabled(false);
                            prevPointButton.setAlpha(disabledAlpha);
                            // Deshabilitar el boton de punto siguiente
                            nextPointButton.setEnabled(false);
                            nextPointButton.setAlpha(disabledAlpha);
                            // Activar la herramienta
                            getFacade().activateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, measureDistanceButton, styleProvider);
                        }
                    }
                });
            }
            measureAreaButton = (ImageButton) findViewById(R.id.btn_measure_area);
            if (measureAreaButton != null) {
                measureAreaButton.setVisibility(View.VISIBLE);
                measureAreaButton.setAlpha(buttonAlpha);
                measureAreaButton.setClickable(true);
                // Same three-way handling as the distance button, with the two measuring tools
                // swapped.
                measureAreaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.MOVEPOINT, MapLayerController.ToolMode.MEASURE_AREA);
                        } else {
                            // Desactivar la herramienta activa
                            if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                                dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                            }
                            // Deshabilitar el boton de punto anterior
                            prevPointButton.setEnabled(false);
                            prevPointButton.setAlpha(disabledAlpha);
                            // Deshabilitar el boton de punto siguiente
                            nextPointButton.setEnabled(false);
                            nextPointButton.setAlpha(disabledAlpha);
                            // Activar la herramienta
                            getFacade().activateTool(MapLayerController.ToolMode.MEASURE_AREA, measureAreaButton, styleProvider);
                        }
                    }
                });
            }

            // Se añade la barra izquierda a las vistas de herramientas
            if (!toolbarViews.contains(leftToolbar)) {
                // The contains check matters because the same toolbar is offered to toolbarViews
                // again further down.
                toolbarViews.add(leftToolbar);
            }
        }
        // createPointEventId mirrors featureCreatedEvent. The tool switching methods register and
        // unregister createPointListener under it.
        featureCreatedEvent = getString(R.string.constant_wmsclient_eventAfterFeatureCreated);
        createPointEventId = featureCreatedEvent;
        createPointListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                // Only creation events with a non-null object open the create dialog, through
                // startCreatePoint.
                if (event.getObject() != null) {
                    if (event.getType().compareTo(featureCreatedEvent) == 0) {
                        startCreatePoint();
                    }
                }
                return false;
            }
        };
        // definir listener para borrar puntos
        erasePointEventId = getString(R.string.constant_wmsclient_eventFeatureTouched);
        // Reacts to a touched feature while the erase tool has this listener registered. Features
        // with an id of zero or above are ignored.
        erasePointListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getObject() != null) {
                    if (event.getType().compareTo(erasePointEventId) == 0) {
                        Feature feature = (Feature) event.getObject();
                        // Solo se pueden borrar los puntos creados en el dispositivo (id negativo)
                        if (Long.parseLong(feature.getId()) < 0L) {
                            // Selection is turned off while the confirm dialog is open.
                            // handlePointAction and the dialog's cancel handlers turn it back on.
                            feature.getLayer().enableFeatureSelection(false);
                            // With a route loaded, at least one point must stay, so the erase is
                            // refused when one feature is left. Without a route, even the last
                            // feature can be erased.
                            int minFeatures = route != null ? 1 : 0;
                            if (feature.getLayer().getNumFeatures() > minFeatures) {
                                showFeatureActionDialog(MapLayerController.ToolMode.ERASEPOINT, feature, null);
                            } else {
                                DialogUtils.showAlert(getParent() instanceof RouteMapActivity ? getParent() : RouteMapBase.this,
                                        getString(R.string.alert_dialog_title_erase_feature),
                                        getString(R.string.alert_dialog_erase_feature_error_min_limit));
                                // On refusal the touched feature is also unselected and the layer
                                // redrawn, so nothing stays highlighted.
                                feature.unselect();
                                feature.getLayer().enableFeatureSelection(false);
                                feature.getLayer().refresh();
                            }
                        }
                    }
                }
                return false;
            }
        };
        // definir listener para mover puntos
        featureMoveStartEvent = getString(R.string.constant_wmsclient_eventFeatureMoveStart);
        featureMovedEvent = getString(R.string.constant_wmsclient_eventFeatureMoved);
        featureMoveEndEvent = getString(R.string.constant_wmsclient_eventFeatureMoveEnd);
        featureMoveListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getObject() != null) {
                    // Only the move-start and move-end ids are handled. The featureMovedEvent event
                    // is also registered for this listener, but it passes through without effect.
                    if (event.getType().compareTo(featureMoveStartEvent) == 0 || event.getType().compareTo(featureMoveEndEvent) == 0) {
                        Feature feature = (Feature) event.getObject();
                        MapLayerController facade = getFacade();
                        // Guardar las coordenadas originales del punto la primera vez que se mueve
                        if (feature != null) {
                            String id = feature.getId();
                            Point geometry = (Point) feature.getGeometry();
                            Coordinates coordinates = new Coordinates(geometry.getX(), geometry.getY(), geometry.getProjection());
                            // Only the first position per feature id is kept, so after several
                            // drags it still holds the original spot. switchToolMode checks this
                            // map for pending moves, and onToolModeChanged puts features back from
                            // it when the move is discarded.
                            if (!facade.movedCoordinates.containsKey(id)) {
                                facade.movedCoordinates.put(id, coordinates);
                            }
                        }
                    }
                }
                return false;
            }
        };

        // Obtener Botón imagen de creación de punto y sus eventos
        createPointButton = (ImageButton) findViewById(R.id.btn_create_point);
        // Without the measuring buttons, the create button's left margin is set to 0 and its other
        // margins are kept.
        if(!isMeasurementToolsEnabled()){
            if (createPointButton != null) {

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) createPointButton.getLayoutParams();
                params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
                createPointButton.setLayoutParams(params);
            }
        }
        btnMovePoint = (ImageButton) findViewById(R.id.btn_move_point);
        erasePointButton = (ImageButton) findViewById(R.id.btn_erase_point);
        if (createPointButton != null) {
            createPointButton.setAlpha(buttonAlpha);
            createPointButton.setClickable(true);
            createPointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in order: permission, then the location service, then a fix. A
                    // missing permission triggers a request, disabled location shows the GPS
                    // dialog, no fix yet requests updates, and a fix draws a point and opens the
                    // create dialog. With a null controller nothing happens once the permission is
                    // granted.
                    boolean noError = true;

                    Context context = getParent() instanceof RouteMapActivity ? getParent() : RouteMapBase.this;
                    Activity parentActivity = getParent();

                    if (DialogUtils.hasPermissions(parentActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                        // se comprueban posibles servicios de localizacion deshabilitados
                        if (controller != null && !controller.isLocationDisabled()) {
                            Location location = controller.getLocation();

                            // se comprueban posibles errores de conexion con el servicio de localizacion
                            if (location != null) {
                                if (getFacade() != null) {
                                    DrawFeatures draw = getFacade().drawControl;
                                    if (draw != null) {
                                        try {
                                            // Coordinates take longitude first and latitude
                                            // second, in the EPSG:4326 degrees that Location
                                            // provides.
                                            draw.drawFeature(new Coordinates(location.getLongitude(), location.getLatitude(), "EPSG:4326"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            noError = false;
                                        }
                                    } else {
                                        noError = false;
                                    }
                                    if (noError) {
                                        // The return skips the alert below. That alert is reached
                                        // only when the facade is null, or the draw control is
                                        // missing or throws.
                                        startCreatePoint();
                                        return;
                                    }
                                }
                                // mostrar dialogo de error en la herramienta de creacion de puntos
                                DialogUtils.showAlertById(context, getErrorCreatingPointTitle(), getErrorCreatingPointMessage());
                            } else {
                                // Solicitar actualizacion del servicio de localizacion
                                controller.requestUpdates(true);
                            }
                        } else if (controller != null) {
                            // showDialog passes this ordinal to onCreateDialog, which builds the
                            // GPS-disabled dialog in createLocationDialog.
                            showDialog(LocationListener.LocationError.GPS_DISABLED.ordinal());
                        }
                    } else {
                        // Se pide el permiso de localizacion
                        showLocationPermissionDialog(context);
                    }
                }
            });
        }

        if (btnMovePoint != null) {
            btnMovePoint.setAlpha(buttonAlpha);
            btnMovePoint.setClickable(true);
            btnMovePoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping while moving ends the move through dispatchAction, which asks to
                    // save when points were dragged. Otherwise the active tool is turned off,
                    // previous and next are dimmed, the move tool starts, and featureMoveListener
                    // is registered for the start, moved and end events.
                    if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                        dispatchAction(MapLayerController.ToolMode.MOVEPOINT, null);
                    } else {
                        // Desactivar la herramienta activa
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                        }

                        // Deshabilitar el boton de punto anterior
                        prevPointButton.setEnabled(false);
                        prevPointButton.setAlpha(disabledAlpha);
                        // Deshabilitar el boton de punto siguiente
                        nextPointButton.setEnabled(false);
                        nextPointButton.setAlpha(disabledAlpha);
                        // Activar la herramienta
                        getFacade().activateTool(MapLayerController.ToolMode.MOVEPOINT, btnMovePoint, styleProvider);

                        // Registrar el listener de movimiento de elementos
                        getFacade().getMapFacade().getMap().getEvents().register(featureMoveListener, featureMoveStartEvent);
                        // These three registrations are undone when the move ends, in
                        // switchToolMode, handlePointAction or onToolModeChanged.
                        getFacade().getMapFacade().getMap().getEvents().register(featureMoveListener, featureMovedEvent);
                        getFacade().getMapFacade().getMap().getEvents().register(featureMoveListener, featureMoveEndEvent);
                    }
                }
            });
        }
        if (erasePointButton != null) {
            erasePointButton.setAlpha(buttonAlpha);
            erasePointButton.setClickable(true);
            erasePointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping while moving leaves the move tool with erasing queued, so the erase
                    // tool starts once the moves are saved or discarded.
                    if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                        dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                    } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                        dispatchAction(MapLayerController.ToolMode.MOVEPOINT, MapLayerController.ToolMode.ERASEPOINT);
                    } else {
                        // Desactivar la herramienta activa
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                        }

                        // Deshabilitar el boton de punto anterior
                        prevPointButton.setEnabled(false);
                        prevPointButton.setAlpha(disabledAlpha);
                        // Deshabilitar el boton de punto siguiente
                        nextPointButton.setEnabled(false);
                        nextPointButton.setAlpha(disabledAlpha);
                        // Activar la herramienta
                        getFacade().activateTool(MapLayerController.ToolMode.ERASEPOINT, erasePointButton, styleProvider);
                        // erasePointListener only reacts while registered. switchToolMode
                        // unregisters it when the tool is turned off.
                        getFacade().getMapFacade().getMap().getEvents().register(erasePointListener, erasePointEventId);
                    }
                }
            });
        }

        // button filter
        btnFilter = (ImageButton) findViewById(R.id.btn_filter);

        // button filter remove
        btnFilterRemove = (ImageButton) findViewById(R.id.btn_filter_remove);

        // Se añade la barra izquierda a las vistas de herramientas
        if (!toolbarViews.contains(leftToolbar)) {
            toolbarViews.add(leftToolbar);
        }

        // Cargar las capas auxiliares de la aplicacion
        String localAppLayerKeys[] = getResources().getStringArray(R.array.custom_layer_names);
        // Each name in custom_layer_names gets a hidden CustomVector, and names matching the plots
        // or enclosures layer are also kept on the controller. When the array is empty,
        // customLayers stays null and showMapLayerDialog shows no layer list.
        ArrayList<Layer> layersLocal = null;
        if (localAppLayerKeys.length > 0) {
            MapLayerController layerController = getFacade();
            layersLocal = new ArrayList<>();
            for (String layerKey : localAppLayerKeys) {
                CustomVector vector = (CustomVector) layerController.getOrCreateLayer(layerKey, null, false, false, true, null);
                // A null result skips the key, so customLayers only holds layers that exist.
                if (vector != null) {
                    if (layerKey.equalsIgnoreCase(plotsLayerName)) {
                        layerController.plotsLayer = vector;
                    } else if (layerKey.equalsIgnoreCase(enclosuresLayerName)) {
                        layerController.enclosuresLayer = vector;
                    }
                    vector.setVisibility(false);
                    layersLocal.add(vector);
                }
            }
            // Escuchar los cambios de extension y zoom si hay capa de parcelas o de recintos
            if ((layerController.plotsLayer != null || layerController.enclosuresLayer != null) && layerController.extentListener == null) {
                String extentChanged = getString(R.string.constant_wmsclient_event_extent_changed);
                String zoomOut = getString(R.string.constant_wmsclient_eventZoomChangedOut);
                String zoomIn = getString(R.string.constant_wmsclient_eventZoomChangedIn);
                // Created once per controller. The null check stops repeated setup from
                // registering the listener again.
                layerController.extentListener = new ExtentChangedListener(layerController, extentChanged, zoomIn, zoomOut);
                layerController.getMapFacade().getMap().getEvents().register(layerController.extentListener, extentChanged);
                layerController.getMapFacade().getMap().getEvents().register(layerController.extentListener, zoomIn);
                layerController.getMapFacade().getMap().getEvents().register(layerController.extentListener, zoomOut);
            }
            // Mover la capa superpuesta a la ultima posicion
            if (layerController.overlayLayer != null) {
                // getNumLayers() - 1 is the last position, after the custom layers just added.
                layerController.mapFacade.getMap().changeLayerPosition(layerController.overlayLayer,
                        layerController.mapFacade.getMap().getNumLayers() - 1);
            }
        }
        customLayers = layersLocal;
        // Set right after customLayers is assigned.
        layersInitialized = true;

        // Leer los parametros del mapa y procesarlos
        TypedArray a = obtainStyledAttributes(Styleables.Map);
        // Calcular la tolerancia de toque en pixeles
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        float radiusSnappingEdges = a.getInteger(2, 0);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusSnappingEdges, dm);
        // Index 1 of Styleables.Map is read as an integer in dp and converted to pixels for the
        // route touch tolerance. A missing attribute reads as 0.
        float radiusTouchScreen = a.getInteger(1, 0);
        // For dp, applyDimension multiplies by the display density, so 10 dp at density 2.0 gives
        // 20 px. The int cast truncates any fraction.
        int touchingTolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusTouchScreen, dm);
        // The TypedArray is recycled here, so it must not be read after this line.
        a.recycle();
        // Base paint that every style copies with new Paint(paint), so changes made to a copy
        // never reach it.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(8);

        Paint paintPolylineLine = new Paint(paint);
        paintPolylineLine.setColor(getResources().getColor(R.color.line_route));

        Paint paintPolylineAlternativeRoute = new Paint(paintPolylineLine);
        // The selected route line differs only by a full alpha of 255.
        paintPolylineAlternativeRoute.setAlpha(255);

        // Se añade el tipo de feature para las rutas
        FeatureTypeGraphicConf routeNewConfig = new FeatureTypeGraphicConf(getString(R.string.constant_wmsclient_geoJSONStringTypeRoute));
        routeNewConfig.setStyle(paintPolylineLine);
        routeNewConfig.setSelectedStyle(paintPolylineAlternativeRoute);
        routeNewConfig.setDrawGeometrySegments(true);
        routeNewConfig.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
        // The route line uses the touch tolerance computed above, while every polygon style below
        // uses 0.
        routeNewConfig.setTouchingTolerance(touchingTolerance);
        getFacade().getMapFacade().addFeatureType(routeNewConfig);

        // Se establece el styleProvider que obtiene el recurso de la chincheta
        styleProvider = new RouteStyleProvider(this);

        // Se buscan los nombres de los tipos de punto genericos antiguos y nuevo
        String oldGenericType = getString(R.string.constant_wmsclient_geoJSONStringTypeGeneric);
        // From this point styleProvider is a RouteStyleProvider, which every later refresh and
        // tool call receives.
        String newGenericType = getString(R.string.constant_wmsclient_geoJSONStringTypeGenericNew);
        String secondaryPointType = getString(R.string.constant_secondary_point_feature_type);
        // One maptip view is shared by both generic point types and by every polygon style that
        // does not name the plots or enclosures layer.
        ViewGroup genericPointTipConfig = createMaptip(oldGenericType);

        // Se añaden los dos tipos de chincheta genericas con el mismo maptip
        FeatureTypeGraphicConf oldGenericConfig = new FeatureTypeGraphicConf(oldGenericType, R.drawable.ic_map_feature_generic, R.drawable.ic_map_feature_generic_sel, "TOP", "TOP");
        // The old and new generic type names get identical configurations, so features of either
        // type look and behave alike.
        oldGenericConfig.setMapTipContent(genericPointTipConfig, true, false, true, true, true);
        getFacade().getMapFacade().addFeatureType(oldGenericConfig);
        FeatureTypeGraphicConf newGenericConfig = new FeatureTypeGraphicConf(newGenericType, R.drawable.ic_map_feature_generic, R.drawable.ic_map_feature_generic_sel, "TOP", "TOP");
        newGenericConfig.setMapTipContent(genericPointTipConfig, true, false, true, true, true);
        getFacade().getMapFacade().addFeatureType(newGenericConfig);

        // Se añade el tipo de chincheta para puntos secundarios
        ViewGroup secondaryPointTipConfig = createMaptip(secondaryPointType);
        FeatureTypeGraphicConf secondPointConfig = new FeatureTypeGraphicConf(secondaryPointType, R.drawable.ic_map_feature_secondary, R.drawable.ic_map_feature_secondary_selected, "TOP", "TOP");
        secondPointConfig.setMapTipContent(secondaryPointTipConfig, true, false, true, true, true);
        getFacade().getMapFacade().addFeatureType(secondPointConfig);

        // se crea el maptip que usaran los poligonos de las capas de parcelas y recintos
        ViewGroup polygonMaptipConfig = createMaptip(plotsLayerName);

        // Nombre base de los poligonos de filtro
        lastPlotName = getString(R.string.constant_wmsclient_polygon_filter_base_name);

        // Cargar los nombres de los tipos de poligono de parcela
        String styles[] = {
            PLOT_POLYGON_BASE_NAME + "_0",
            PLOT_POLYGON_BASE_NAME + "_1",
            PLOT_POLYGON_BASE_NAME + "_2",
            PLOT_POLYGON_BASE_NAME + "_3",
            PLOT_POLYGON_BASE_NAME + "_4",
            PLOT_POLYGON_BASE_NAME + "_5",
            PLOT_POLYGON_BASE_NAME + "_6",
            PLOT_POLYGON_BASE_NAME + "_" + plotsLayerName,
            PLOT_POLYGON_BASE_NAME + "_" + enclosuresLayerName,
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonGeneric),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonMeasured),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonHalfMeasured),
            "filter_disabled",
            lastPlotName + "_0",
            lastPlotName + "_1",
            lastPlotName + "_2",
            lastPlotName + "_3",
            lastPlotName + "_4",
            lastPlotName + "_5",
            lastPlotName + "_6",
            lastPlotName + "_7",
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonInspected),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonAnnulled),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonUpcomingReview)
        };

        // Cargar los colores de borde
        int fillColors[] = {
                R.color.plot_polygon_0,
                R.color.plot_polygon_1,
                R.color.plot_polygon_2,
                R.color.plot_polygon_3,
                R.color.plot_polygon_4,
                R.color.plot_polygon_5,
                R.color.plot_polygon_6,
                R.color.plot_polygon_plot,
                R.color.plot_polygon_enclosure,
                R.color.plot_polygon_generic,
                R.color.plot_polygon_measured,
                R.color.plot_polygon_half_measured,
                R.color.plot_polygon_disabled,
                R.color.filter_polygon_0,
                R.color.filter_polygon_1,
                R.color.filter_polygon_2,
                R.color.filter_polygon_3,
                R.color.filter_polygon_4,
                R.color.filter_polygon_5,
                R.color.filter_polygon_6,
                R.color.filter_polygon_7,
                R.color.plot_inspected,
                R.color.plot_annulled,
                R.color.plot_upcoming_review
        };
        // Selected outline colors. Like every array here, this one runs parallel to styles with 24
        // entries, so a new style needs an entry at the same index in all nine arrays. Only the
        // plots and enclosures entries differ from fillColors.
        int borderColors[] = {
                R.color.plot_polygon_0,
                R.color.plot_polygon_1,
                R.color.plot_polygon_2,
                R.color.plot_polygon_3,
                R.color.plot_polygon_4,
                R.color.plot_polygon_5,
                R.color.plot_polygon_6,
                R.color.plot_polygon_plot_selected,
                R.color.plot_polygon_enclosure_selected,
                R.color.plot_polygon_generic,
                R.color.plot_polygon_measured,
                R.color.plot_polygon_half_measured,
                R.color.plot_polygon_disabled,
                R.color.filter_polygon_0,
                R.color.filter_polygon_1,
                R.color.filter_polygon_2,
                R.color.filter_polygon_3,
                R.color.filter_polygon_4,
                R.color.filter_polygon_5,
                R.color.filter_polygon_6,
                R.color.filter_polygon_7,
                R.color.plot_inspected,
                R.color.plot_annulled,
                R.color.plot_upcoming_review
        };

        // Styles are stored as Paint.Style ordinals and turned back into styles with
        // Paint.Style.values(). Every entry is FILL_AND_STROKE.
        int fillStyle[] = {
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal()
        };
        // Unselected fill alpha out of 255. A value of 0 hides the fill of the plots and
        // enclosures styles so only their outline shows, and 128 fills the rest at about half
        // opacity.
        int fillAlpha[] = {
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                0,
                0,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128
        };
        // Style of the selected fill, also stored as ordinals.
        int borderStyle[] = {
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal()
        };
        // Selected fill alpha: 128 for the seven numbered styles, 50 for plots and enclosures, and
        // 182 for the remaining fifteen.
        int borderAlpha[] = {
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                50,
                50,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182
        };
        // Touch tolerance per polygon style. Every entry is 0.
        int touchTolerance[] = {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        };
        // Every entry is false, so every polygon style gets LOW touch priority below.
        boolean highTouchPriority[] = {
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        };

        // Recorrer estilos
        for (int i = 0; i < styles.length; i++) {
            // Crear el estilo para el borde
            Paint borderPaint = new Paint(paint);
            // Unselected outline: an opaque stroke 6 px wide in the fill color.
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(6);
            borderPaint.setColor(getResources().getColor(fillColors[i]));
            borderPaint.setAlpha(255);

            // Crear el estilo de relleno
            Paint styleFillPaint = new Paint(borderPaint);
            // The stored ordinal is turned back into a Paint.Style. Since every entry is
            // FILL_AND_STROKE, the STROKE checks below always pass.
            styleFillPaint.setStyle(Paint.Style.values()[fillStyle[i]]);
            if (fillStyle[i] != Paint.Style.STROKE.ordinal()) {
                // fillAlpha replaces the opaque alpha copied from borderPaint. A value of 128
                // gives about half opacity, and 0 leaves only the outline.
                styleFillPaint.setAlpha(fillAlpha[i]);
            }

            // Crear el estilo seleccionado del borde
            Paint borderPaintSelected = new Paint(paint);
            borderPaintSelected.setStyle(Paint.Style.STROKE);
            borderPaintSelected.setAlpha(255);
            borderPaintSelected.setStrokeWidth(6);
            // setColor comes after setAlpha(255) here, so the selected outline keeps the alpha of
            // the color resource itself.
            borderPaintSelected.setColor(getResources().getColor(borderColors[i]));

            // Crear el estilo seleccionado del relleno
            Paint stylefillPaintSelected = new Paint(borderPaintSelected);
            stylefillPaintSelected.setStyle(Paint.Style.values()[borderStyle[i]]);
            if (borderStyle[i] != Paint.Style.STROKE.ordinal()) {
                stylefillPaintSelected.setAlpha(borderAlpha[i]);
            }

            // Crear el tipo de geometria para el estilo
            FeatureTypeGraphicConf genericPolygonConf = new FeatureTypeGraphicConf(styles[i]);
            // Polygon maptips appear where the polygon is touched.
            genericPolygonConf.setMaptipPositioningMode(Feature.MaptipPositioning.ONTOUCH);
            genericPolygonConf.setStyle(styleFillPaint);
            genericPolygonConf.setSelectedStyle(stylefillPaintSelected);

            // Si el estilo no es solo de borde, se establecen tambien los estilos de borde
            if (fillStyle[i] != Paint.Style.STROKE.ordinal()) {
                // Outlines are drawn with the fill for every style whose fill is not stroke only.
                genericPolygonConf.setBorderStyle(borderPaint);
                genericPolygonConf.setSelectedBorderStyle(borderPaintSelected);
            }

            genericPolygonConf.setDrawGeometrySegments(false);
            genericPolygonConf.setTouchingTolerance(touchTolerance[i]);

            // Establecer el maptip segun el nombre del estilo
            ViewGroup tip = (styles[i].contains(enclosuresLayerName) || styles[i].contains(plotsLayerName)) ? polygonMaptipConfig : genericPointTipConfig;
            genericPolygonConf.setMapTipContent(tip, true, false, true, true, true);

            // Establecer la prioridad del tipo de poligono
            if (!highTouchPriority[i]) {
                genericPolygonConf.setTouchPriority(Feature.TouchPriority.LOW);
            }

            // Se añade el tipo de estilo
            getFacade().getMapFacade().addFeatureType(genericPolygonConf);
        }

        String eventMapTipIsGonnaShow = getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
        String eventZoomOut = getString(R.string.constant_wmsclient_eventZoomChangedOut);
        String eventZoomIn = getString(R.string.constant_wmsclient_eventZoomChangedIn);
        String eventResize = getString(R.string.constant_wmsclient_eventMapResize);
        String eventResizeContainer = getString(R.string.constant_wmsclient_eventMapContainerResize);
        String eventStartZooming = getString(R.string.constant_wmsclient_eventMapStartZooming);
        String extentChangedEvent = getString(R.string.constant_wmsclient_event_extent_changed);

        // One listener receives seven map events and is given the same event ids in its
        // constructor.
        MapEventsActionListener handlerEvents = new MapEventsActionListener(this, eventMapTipIsGonnaShow, extentChangedEvent, eventZoomOut, eventZoomIn, eventResize, eventResizeContainer, eventStartZooming);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventMapTipIsGonnaShow);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventZoomOut);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventZoomIn);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventResize);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventResizeContainer);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventStartZooming);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, extentChangedEvent);

        hideBaseLayerWhenOffline = getResources().getBoolean(R.bool.config_hide_base_layer_if_offline);
        if (customPolygonRendering) {
            // Passes the current map size once at setup, height first. Later sizes arrive through
            // onMapViewResized and onConfigurationChanged.
            updateBitmapLayers(getFacade().getMapFacade().getMap().getHeight(), getFacade().getMapFacade().getMap().getWidth());
        }

        // APP MODE
        mapType = MapLayerController.BaseLayerType.NORMAL;

        MapLayerController facade = getFacade();
        // Traer al frente las vistas que quiera añadir el desarrollador
        ArrayList<View> appMapViews = facade.appInterface.getAppMapViews();
        // Views supplied through the facade's app interface are raised above the map one by one. A
        // failure on one is logged and the rest are still raised.
        int size = appMapViews.size();
        for (int i = 0; i < size; i++) {
            try {
                View v = appMapViews.get(i);
                v.bringToFront();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Reposicionando los botones de la APP
        ArrayList<ImageButton> newMapButtons = facade.appInterface.getAppMapButtons();
        ArrayList<NameValueList> newMapButtonsProperties = facade.appInterface.getAppMapButtonsProperties();
        if (newMapButtons != null) {
            boolean newButtons = false;
            // Positions are applied only when there is one properties entry per button. Otherwise
            // each button is just raised with its current layout.
            if (newMapButtonsProperties != null && newMapButtonsProperties.size() == newMapButtons.size()) {
                newButtons = true;
            }
            int buttonsLen = newMapButtons.size();
            for (int i = 0; i < buttonsLen; i++) {
                ImageButton img = newMapButtons.get(i);
                if (newButtons) {
                    NameValueList properties = newMapButtonsProperties.get(i);
                    int x = 0;
                    // offsetx and offsety default to 0 and must be Integer values, since they are
                    // cast directly.
                    if (properties.getValue("offsetx") != null) {
                        x = (Integer) properties.getValue("offsetx");
                    }
                    int y = 0;
                    if (properties.getValue("offsety") != null) {
                        y = (Integer) properties.getValue("offsety");
                    }
                    if (properties.getValue("align") != null) {
                        // align takes priority over the alignXto keys. right and bottom add the
                        // map width or height to the offsets, so bottomright with offsets (-80,
                        // -60) on a 1080 by 1920 map gives (1000, 1860). An unrecognised value
                        // leaves the offsets as they are.
                        String align = (String) properties.getValue("align");
                        if (align.compareTo("top") == 0 || align.compareTo("topleft") == 0 || align.compareTo("left") == 0) {
                            // Sin desplazamiento
                            y += 0;
                        } else if (align.compareTo("bottom") == 0 || align.compareTo("bottomleft") == 0) {
                            y += facade.mapFacade.getMap().getHeight();
                        } else if (align.compareTo("right") == 0 || align.compareTo("topright") == 0) {
                            x += facade.mapFacade.getMap().getWidth();
                        } else if (align.compareTo("bottomright") == 0) {
                            x += facade.mapFacade.getMap().getWidth();
                            y += facade.mapFacade.getMap().getHeight();
                        }
                    } else {
                        try {
                            // Relative alignment adds another view's RelativeLayout margins.
                            // alignrightto a view 96 px wide at left margin 20 and top margin 30
                            // adds 116 to x and 30 to y. A failed cast or missing view is only
                            // logged, and the offsets added so far are kept.
                            ImageView alignimg;
                            if (properties.getValue("alignleftto") != null) {
                                alignimg = (ImageView) properties.getValue("alignleftto");
                                x += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).leftMargin;
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).topMargin;
                            } else if (properties.getValue("alignrightto") != null) {
                                alignimg = (ImageView) properties.getValue("alignrightto");
                                x += alignimg.getWidth();
                                x += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).leftMargin;
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).topMargin;
                            } else if (properties.getValue("aligntopto") != null) {
                                alignimg = (ImageView) properties.getValue("aligntopto");
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).topMargin;
                            } else if (properties.getValue("alignbottomto") != null) {
                                alignimg = (ImageView) properties.getValue("alignbottomto");
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).topMargin
                                        + alignimg.getHeight();
                            }
                        } catch (Exception ex) {
                            Log.e(ButtonLayoutHelper.class.getSimpleName(), "CalculatePosition: Error al leer el objeto de alineacion del boton");
                        }
                    }

                    // The position becomes the top and left margins of new wrap-content
                    // RelativeLayout params.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = y;
                    params.leftMargin = x;
                    img.setLayoutParams(params);
                }
                img.bringToFront();
            }
        }
        // Si tiene acceso al control del mapa, añadir controlador de posicion del objeto mapview
        if (facade.mapFacade.getMap() != null) {
            // Registered only when the facade already has a map, for the resize, added overlay and
            // view change events.
            MapViewPositionListener fv = new MapViewPositionListener(facade);
            facade.mapFacade.getMap().getEvents().register(fv, "mapviewresized");
            facade.mapFacade.getMap().getEvents().register(fv, "addoverlayedelement");
            facade.mapFacade.getMap().getEvents().register(fv, "viewchanged");
        }

        // The my-location button turns the locator tool on, after the permission and GPS checks of
        // the create-point button, so that the map follows the user's fixes.
        myLocationButton = (ImageView)findViewById(R.id.btn_mylocation);
        if (myLocationButton != null) {
            myLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getParent() instanceof RouteMapActivity ? getParent() : RouteMapBase.this;
                    // Same order of checks as the create button: permission first, then disabled
                    // location. With a null controller nothing happens.
                    if (!DialogUtils.hasPermissions(getParent(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                        showLocationPermissionDialog(context);
                    } else if (controller != null && controller.isLocationDisabled()) {
                        showDialog(LocationListener.LocationError.GPS_DISABLED.ordinal());
                    } else if (controller != null) {
                        // Turns the locator tool on and asks for location updates.
                        controller.setToolActive(true);
                        controller.requestUpdates(true);
                    }
                }
            });
        }

        // Se comprueba si esta en modo seleccion
        if (isSelectionMode) {
            // Se oculta el boton de mi ubicacion
            myLocationButton = (ImageView)findViewById(R.id.btn_mylocation);
            // In selection mode the button is hidden, after its listener was attached above.
            myLocationButton.setVisibility(View.GONE);
        }

        // Tells the hosting RouteMapActivity, if there is one, that map setup is complete.
        if (getParent() instanceof RouteMapActivity) {
            ((RouteMapActivity) getParent()).onMapInitialized();
        }
    }
    /**
     * Holds the choice made in the base map dialog until OK is pressed. It is reset to null each
     * time the dialog opens, so OK without a tap passes null and setMapType keeps the current
     * type.
     */
    public BaseLayerType pendingMapType;

    public String routeAttributeName;


    /**
     * Undoes applyFilter on every route layer feature. It clears filter_name and filtered, makes
     * the feature touchable again, restores the selectable flag saved under the selectable
     * attribute, and restyles it. The saved value is left in place, so a later applyFilter does
     * not overwrite it.
     */
    public void resetFeatureFilters() {
        final String selectableAttribute = getString(R.string.constant_wmsclient_geoJSONStringSelectable);

        Vector routeLayer = (Vector) layer.getMap().getLayerByName(getFacade().getRouteLayerName());

        // Without a route layer there is nothing to reset.
        if (routeLayer == null) return;

        int featureCount = routeLayer.getNumFeatures();

        for (int i = 0; i < featureCount; i++) {
            Feature feature;
            try {
                feature = routeLayer.getFeature(i);

                if (feature == null) continue;

                feature.setAttribute("filter_name", null);
                feature.setAttribute("filtered", null);
                feature.setTouchable(true);
                Boolean selectable = (Boolean) feature.getAttributeValue(selectableAttribute);

                // Features that never failed a filter have no saved value and keep their current
                // flag.
                if (selectable != null) {
                    feature.setSelectable(selectable);
                }

                // Restyling after filtered is cleared drops the filter_disabled style.
                applyFeatureStyle(feature);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels any previous dialog, so only one base map dialog exists at a time.
     */
    public void showMapLayerDialog() {
        if (null != alertDialog) {
            alertDialog.cancel();
            alertDialog = null;
        }

        final String offlineMapString = getString(R.string.alert_dialog_offline_layer_menu_option_text);
        final String googleMapString = getString(R.string.alert_dialog_google_layer_menu_option_text);
        final String googleHybridMapString = getString(R.string.alert_dialog_google_hybrid_layer_menu_option_text);

        // Three option lists: all three maps, only the offline map, or only the two Google maps.
        // isEnabled and connectivity decide below which one is shown.
        final CharSequence[] items = {offlineMapString, googleMapString, googleHybridMapString};
        final CharSequence[] offlineItem = {offlineMapString};
        final CharSequence[] googleItems = {googleMapString, googleHybridMapString};

        final Activity ctx = getParent() instanceof RouteMapActivity
                ? getParent() : this;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                ctx, ConnectivityUtils.getAlertDialogThemeResource());

        // Connectivity is sampled once here. The item handler uses this captured value even if the
        // network changes while the dialog is open.
        final boolean offline = !ConnectivityUtils.isNetworkAvailable(getApplicationContext());

        String mDialogTitle;
        if (!offline || !isEnabled) {
            mDialogTitle = getString(R.string.alert_dialog_title_select_map);
        } else {
            mDialogTitle = getString(R.string.alert_dialog_title_select_map_offline);
        }

        builder.setTitle(mDialogTitle);

        int checkedItem = 0;

        // checkedItem indexes the shown list. In filtered mode that list is Google then hybrid, so
        // every type except GOOGLE, NORMAL included, checks index 1. Otherwise NORMAL is 0, GOOGLE
        // is 1 and any other type is 2.
        if (!isEnabled) {
            checkedItem = !mapType.equals(BaseLayerType.GOOGLE) ? 1 : 0;
        } else {
            if (!mapType.equals(BaseLayerType.NORMAL)) {
                if (mapType.equals(BaseLayerType.GOOGLE)) {
                    checkedItem = 1;
                } else {
                    checkedItem = 2;
                }
            }
        }

        final CharSequence[] shownItems;

        if (!isEnabled) {
            shownItems = googleItems;
        } else {
            if (offline) {
                shownItems = offlineItem;
            } else {
                shownItems = items;
            }
        }

        pendingMapType = null;

        builder.setSingleChoiceItems(shownItems, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their label text, so the three option strings must differ
                // from each other.
                if (!isEnabled) {
                    if (shownItems[item].equals(googleHybridMapString)) {
                        pendingMapType = BaseLayerType.GOOGLE_HYBRID;
                    } else {
                        pendingMapType = BaseLayerType.GOOGLE;
                    }
                } else {
                    // Offline, any tap keeps the single offline item checked, chooses NORMAL and
                    // shows a toast saying the Google layers are unavailable.
                    if (offline) {
                        ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                        pendingMapType = BaseLayerType.NORMAL;

                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.alert_dialog_google_layer_disabled_msg),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (shownItems[item].equals(googleMapString)) {
                            pendingMapType = BaseLayerType.GOOGLE;
                        } else if (shownItems[item].equals(googleHybridMapString)) {
                            pendingMapType = BaseLayerType.GOOGLE_HYBRID;
                        } else {
                            pendingMapType = BaseLayerType.NORMAL;
                        }
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK applies the choice. setMapType ignores a null pendingMapType but still
                // reapplies layer visibility.
                setMapType(pendingMapType);
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel also clears the field, so the next call does not cancel a dismissed
                // dialog.
                dialog.cancel();
                alertDialog = null;
            }
        });
        alertDialog = builder.create();

        // Offline, or with no custom layers, the dialog shows only the base maps and the method
        // ends here.
        if (offline || null == customLayers) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    ConnectivityUtils.isNetworkAvailable(getApplicationContext());
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or an outside cancel clears the field as well.
                    alertDialog = null;
                }
            });

            alertDialog.show();
            return;
        }

        // The layer list title shows the scale threshold of the current base map type.
        Double mMinScaleVisible = getCurrentScale();

        View view = View.inflate(ctx, R.layout.selection_list_item, null);
        TextView routeName = (TextView) view.findViewById(R.id.view_title);

        if (null != routeName) {
            routeName.setText(String.format(getString(R.string.layer_list_title), mMinScaleVisible));
        }

        ViewGroup linearLayout = (ViewGroup) view.findViewById(R.id.item_list);

        if (null != linearLayout) {
            // layerVisibility is rebuilt each time from the layers' current visibility, so it
            // starts out matching the map.
            if (null == this.layerVisibility) {
                this.layerVisibility = new HashMap<>();
            } else {
                this.layerVisibility.clear();
            }

            // Compute dialog layer info
            Double minScale = getCurrentScale();
            // Rows are disabled unless the map scale is below the threshold. With a threshold of
            // 50000, a scale of 80000 disables them and 20000 enables them. A null threshold never
            // disables them.
            boolean disabled = minScale != null && !(this.getFacade().getMapFacade().getMap().getMapScale() < minScale);

            for (Layer layer : this.customLayers) {
                View checkItemView = View.inflate(ctx, R.layout.checkbox_item, null);
                TextView name = (TextView) checkItemView.findViewById(R.id.item_name);
                CheckBox checkBox = (CheckBox) checkItemView.findViewById(R.id.item_cb);

                if (null != name) {
                    // The plots and enclosures layers show translated titles, and other layers
                    // show their names.
                    name.setText(getLayerTitle(layer.getName()));
                    name.setOnClickListener(new LayerNameClickListener(this));
                    // The name view carries its checkbox as a tag under item_cb, and the checkbox
                    // carries its Layer, so the click and check listeners can reach both.
                    name.setTag(R.id.item_cb, checkBox);
                    name.setEnabled(!disabled);
                }

                if (null != checkBox) {
                    layerVisibility.put(layer.getName(), layer.getVisibility());
                    checkBox.setChecked(layer.getVisibility());
                    checkBox.setOnCheckedChangeListener(new LayerCheckedListener(this, linearLayout));
                    checkBox.setTag(layer);
                    checkBox.setEnabled(!disabled);
                }

                checkItemView.setTag(R.id.item_cb, checkBox);

                linearLayout.addView(checkItemView);
            }
        }

        // The layer list sits as a footer below the base map choices.
        alertDialog.getListView().addFooterView(view);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ConnectivityUtils.isNetworkAvailable(getApplicationContext());
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog = null;
            }
        });

        alertDialog.show();
    }

    /**
     * Asks for the location permission that the create-point and my-location buttons need.
     */
    public void showLocationPermissionDialog(Context context) {
        // Both listeners are created even when context is null; only the dialog is skipped then.
        RequestLocationClickListener acceptAction = new RequestLocationClickListener(RouteMapBase.this, context);
        CancelLocationRequestListener cancelAction = new CancelLocationRequestListener(RouteMapBase.this);
        if (context != null) {
            DialogUtils.showConfirmDialog(context,
                    context.getString(R.string.location_needed_for_tool_title),
                    context.getString(R.string.location_needed_for_tool_message),
                    acceptAction, cancelAction, null,
                    context.getString(R.string.request_location_btn),
                    context.getString(R.string.alert_dialog_button_cancel),
                    null, false, null);
        }
    }

    public void startCreatePoint() {
        MapLayerController facade = getFacade();
        // Restyles the drawn-features layer when the draw control has one, then opens the
        // full-screen create dialog. Both the create button and createPointListener call this.
        MapLayerController.IconFactory mapStyleProvider = styleProvider;

        DrawFeatures drawCtrl = facade.drawControl;
        if (null != drawCtrl) {
            if(null != drawCtrl.getLayer()) {
                String cpLayerName = FeatureVisibility.getLayerName(facade.mapFacade,
                                                                    R.string.constant_wmsclient_drawn_features_layer_name);
                // The drawn-features layer name comes from resources through FeatureVisibility.
                facade.refreshRouteStyles(cpLayerName, false, mapStyleProvider,
                                          false);
            }
        }

        showFeatureActionDialog(MapLayerController.ToolMode.CREATEPOINT, null, null);
    }

    public void finishWithResult() {
        // Result codes, first match wins: 3 when any plot was erased, then 2 when plots were
        // excluded. Otherwise the code is 1 for measured or partly measured ids and 4 for deleted
        // measures, with 4 replacing 1 while both extras stay. The code is 0 when nothing applies.
        int resultCode = 0;
        Intent resultIntent = new Intent();

        if (null != this.erasedPlotIds && !this.erasedPlotIds.isEmpty()) {
            resultCode = 3;
            // Erased ids travel as the list's text form, for example "[-2, -5]".
            resultIntent.putExtra("control_point_erased",
                                  this.erasedPlotIds.toString());
        } else if (null != this.excludedPlotIds
                && !this.excludedPlotIds.isEmpty()) {
            resultCode = 2;
        } else {
            // Fully measured ids come first, then partly measured ones. They are unboxed into a
            // long array for the Intent extra.
            ArrayList<Long> measuredIds = new ArrayList<Long>();

            if (null != this.addedIds && !this.addedIds.isEmpty()) {
                measuredIds.addAll(this.addedIds);
            }

            if (null != this.changedIds && !this.changedIds.isEmpty()) {
                measuredIds.addAll(this.changedIds);
            }

            if (!measuredIds.isEmpty()) {
                int idSize = 0;
                long[] plotIds = new long[measuredIds.size()];

                for (Long plotId : measuredIds) {
                    plotIds[idSize++] = plotId;
                }

                resultCode = 1;
                resultIntent.putExtra("control_point_measured", plotIds);
            }

            if (null != this.deletedIds && !this.deletedIds.isEmpty()) {
                int idSize = 0;
                long[] plotIds = new long[this.deletedIds.size()];

                for (Long plotId : this.deletedIds) {
                    plotIds[idSize++] = plotId;
                }

                resultCode = 4;
                resultIntent.putExtra("control_point_measure_erased", plotIds);
            }
        }

        // Sent whatever the result code, including 0.
        if (fieldNotificationsChanged) {
            resultIntent.putExtra("field_notifications_status_changed", true);
        }

        (getParent() instanceof RouteMapActivity ? getParent() : this).setResult(resultCode, resultIntent);
    }

    /**
     * A MEASURE result carries at most one of three ids, checked in order: fully measured plot,
     * partly measured plot, removed measure. A value of 0 counts as absent. The id lists are
     * updated so each id sits in at most one of addedIds, changedIds and deletedIds, and the
     * plot's feature is restyled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String filterName;
        ArrayList<String> filterValues;
        Long plotId;
        Long documentId;
        Long deletedMeasureId;

        // requestCode is used as an index into MapTool.values(), so it must be the ordinal of a
        // MapTool. Any other value throws ArrayIndexOutOfBoundsException.
        switch (MapTool.values()[requestCode]) {
            case MEASURE:
                plotId = (null != data && data.hasExtra("control_point_measured")) ?
                        data.getLongExtra("control_point_measured", 0) : null;
                documentId =
                        (null != data && data.hasExtra("control_point_half_measured")) ?
                                data.getLongExtra("control_point_half_measured", 0) : null;
                deletedMeasureId = (null != data && data.hasExtra("control_point_measure_removed")) ?
                                        data.getLongExtra("control_point_measure_removed", 0) : null;

                // The notification change flag is taken from any MEASURE result that has data.
                if (null != data) {
                    if (data.getBooleanExtra("field_notifications_status_changed", false)) {
                        fieldNotificationsChanged = true;
                    }
                }

                if (plotId == null || plotId == 0) {
                    if (documentId == null || documentId == 0) {
                        boolean addedMeasured = false;
                        Feature mFeature = null;
                        if (null != deletedMeasureId && deletedMeasureId != 0) {
                            if (changedIds.contains(deletedMeasureId)) {
                                changedIds.remove(deletedMeasureId);
                            } else {
                                addedIds.remove(deletedMeasureId);
                            }

                            if (!deletedIds.contains(deletedMeasureId)) {
                                deletedIds.add(deletedMeasureId);
                            }

                            // Searches every vector layer for the first feature whose id text
                            // equals the removed id.
                            for (Layer l : layer.getMap().getLayers()) {
                                if (l instanceof Vector) {
                                    Vector vector = (Vector) l;
                                    int numFeatures = vector.getNumFeatures();

                                    for (int i = 0; i < numFeatures; i++) {
                                        if (null != vector.getFeature(i) &&
                                            vector.getFeature(i).getId().equals(deletedMeasureId.toString())) {
                                            mFeature = vector.getFeature(i);
                                            break;
                                        }
                                    }
                                }

                                if (null != mFeature) break;
                            }

                            if (null != mFeature) {
                                boolean changedStatus = false;
                                Feature feature = mFeature;
                                Boolean halfMeasured = (Boolean) feature.getAttributeValue(halfMeasuredGeoJsonType);
                                Boolean measured = (Boolean) feature.getAttributeValue(enabledAttributeName);

                                // Both measured flags are cleared unconditionally. The counter
                                // goes down only if one of them was set before.
                                feature.setAttribute(enabledAttributeName, false);
                                feature.setAttribute(halfMeasuredGeoJsonType, false);

                                if ((null != halfMeasured && halfMeasured) || (null != measured && measured)) {
                                    changedStatus = true;
                                }

                                // The feature was measured before its measure was removed
                                if (changedStatus) {
                                    addedMeasured = updateMeasurementCount(deletedMeasureId, mFeature, false);
                                }
                            }
                        }

                        // When the crop maximum did not change, the layer is refreshed only if a
                        // feature was found, and the method returns. A changed maximum also leads
                        // to a refresh.
                        if (!addedMeasured) {
                            if (null != mFeature) {
                                getFacade().refreshRouteLayer(styleProvider, true);
                            }

                            return;
                        }
                        getFacade().refreshRouteLayer(styleProvider, true);
                    } else {
                        // Both branches end the same way: the id ends up in changedIds, leaves
                        // addedIds and deletedIds, and setPlotSelected marks the feature partly
                        // measured.
                        if (changedIds.contains(documentId)) {
                            addedIds.remove(documentId);
                            deletedIds.remove(documentId);
                            setPlotSelected(documentId, true, null);
                        }
                        // Control point partly measured
                        else {
                            changedIds.add(documentId);
                            addedIds.remove(documentId);
                            deletedIds.remove(documentId);
                            setPlotSelected(documentId, true, null);
                        }
                    }
                } else {
                    // Control point fully measured
                    if (!addedIds.contains(plotId)) {
                        // Fully measured: the id is added once, removed from the other two lists,
                        // and the feature is marked complete.
                        addedIds.add(plotId);
                    }

                    changedIds.remove(plotId);
                    deletedIds.remove(plotId);
                    setPlotSelected(plotId, false, null);
                }
                break;
            case LOCATOR:
                // Coming back from the locator screen re-enables the controller's map events,
                // whatever the result code.
                controller.setMapEventsEnabled(true);
                break;
            case MAP_FILTER:
                // The filter is applied only on RESULT_OK. Without data, setActiveFilter receives
                // a null name and null values.
                if (resultCode == RESULT_OK) {
                    filterName = null;
                    filterValues = null;
                    if (null != data) {
                        filterName = data.getStringExtra("filter_selected");
                        filterValues = data.getStringArrayListExtra("filter_selected_values");
                    }
                    // A null name clears any earlier filter in setActiveFilter.
                    setActiveFilter(filterName, filterValues);
                }
                break;
        }
    }
    /**
     * From the view_filtered_points_mode extra. onCreate requires a network and plotIds in this
     * mode, and turns isEnabled off.
     */
    public boolean filteredPointsMode = false;
    public String routeName;
    public Boolean previousResult = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (Application) getApplication();

        // Both lines parse config strings, and a non-numeric value throws NumberFormatException
        // here.
        this.googleMaxPlotsScale = Double.parseDouble(getString(R.string.config_max_plots_scale_google));
        this.normalMaxPlotsScale = Double.parseDouble(getString(R.string.config_max_plots_scale_normal));
        // Index 0 is the name, 1 the area and 2 the species, the same order as dialogFieldIds.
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
        // Extras are read in a fixed order, so plot_id, read after route_id, replaces the -1
        // placeholder when both are present.
        Intent i = getIntent();
        if (i != null) {
            filteredPointsMode = i.getBooleanExtra("view_filtered_points_mode", false);
            if (i.hasExtra("user_location_enabled_map_param")) {
                isSelectionMode = i.getBooleanExtra("user_location_enabled_map_param", isSelectionMode);
            }
            if (i.hasExtra("route_id")) {
                // route_id and plot_id must be stored as Long; any other boxed type fails the
                // cast.
                routeId = (Long)i.getExtras().get("route_id");
                plotId = -1L;
            }
            if (i.hasExtra("plot_id")) {
                plotId = (Long) i.getExtras().get("plot_id");
            }
            if (i.hasExtra("plot_id_list")) {
                // plot_id_list must be a long array. A null array leaves plotIds null.
                long[] plotIdsList = i.getLongArrayExtra("plot_id_list");
                if(plotIdsList != null) {
                    plotIds = new ArrayList<Long>();
                    for (long pId : plotIdsList) {
                        plotIds.add(pId);
                    }
                }
            }
        }

        // Both flags come from config before the parameters are checked.
        filterEnabled = getResources().getBoolean(R.bool.config_filter_enabled);
        hasDockView = getResources().getBoolean(R.bool.config_scale_tool_enabled);

        // do not to start the map activity with erroneous parameters
        if((routeId == null && plotId == null) || (filteredPointsMode && (!ConnectivityUtils.isNetworkAvailable(getApplicationContext()) || plotIds == null))){

            // no route id or request specific error
            // filteredPointsMode is true when the map is opened
            // to show the selected plot's filtered adjacent plots
            // this requires a network connection and a plot id list
            int errorMessageId;

            if(routeId == null && plotId == null){
                errorMessageId = R.string.load_route_plot_error;
            }
            else{
                // Connectivity is checked again here. Offline gives the all-plots message; online
                // means plotIds was missing and gives the filtered-plots message.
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
            // Nothing more of onCreate runs, so this instance has no layout, buttons, map view or
            // progress dialog.
            finish();
        }
        else {

            // Enable or disable the map buttons according to the filtered points mode
            this.isEnabled = !filteredPointsMode;
            // Feature attribute keys and config flags are read before the layout is set.
            this.customPolygonRendering = getResources().getBoolean(R.bool.config_enable_custom_polygon_rendering);
            this.halfMeasuredGeoJsonType = getString(R.string.constant_wmsclient_geoJSONStringTypeHalfMeasured);
            this.enabledAttributeName = getString(R.string.constant_wmsclient_geoJSONStringTypeMeasured);
            this.historyGeoJsonType = getString(R.string.constant_wmsclient_geoJSONStringTypeHistory);
            this.measurementCounterAttribute = getString(R.string.constant_wmsclient_geoJSONStringMeasurementCounter);
            // attributeName and cropFilterName both come from crop_filter_name, so the crop
            // filter's attribute is the same crop id attribute that the counters use.
            this.attributeName = getString(R.string.crop_filter_name);

            // The layout must be set before any findViewById below.
            setContentView(R.layout.route_map);

            // tool dock
            if(hasDockView){
                contentView = findViewById(R.id.scale_tool);
                if(contentView != null) {
                    // The scale tool stays invisible until updateScaleText first writes the scale.
                    contentView.setVisibility(View.INVISIBLE);
                }
                this.scaleFormat = getString(R.string.scale_tool_text_msg);
                messageView = (TextView)findViewById(R.id.scale_tool_text);
            }

            // prepare the toolbar
            buttonAlpha = Integer.valueOf(getString(R.string.config_mapButtons_alpha));

            // previous button
            prevPointButton = (ImageButton) findViewById(R.id.btn_prev_poi);
            // The layout must contain btn_prev_poi, since this button is used without null checks
            // here and in every tool switch.
            prevPointButton.setAlpha(buttonAlpha);
            // Four cases. With nothing selected, the last eligible feature is picked. In a
            // one-point route with its point selected, the map only recenters. A navigable
            // selection steps back through the layer, wrapping to the end. Any other selection
            // jumps to the nearest eligible feature by distance.
            prevPointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // back to previous POI
                    MapLayerController facade = getFacade();
                    Vector vector = (Vector) facade.mapFacade.getMap().getLayerByName(facade.getRouteLayerName());

                    // -1 means nothing is selected.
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
                                    // step back from the selected feature, wrapping around to the last one
                                    int numFeatures = vector.getNumFeatures();
                                    for (int i = 0; i < numFeatures; i++) {
                                        // Finds the first feature that is selected or sits at the
                                        // stored index, unselects it, and searches backward from
                                        // there.
                                        if (!vector.getFeature(i).isSelected() && i != selectedIndex)
                                            continue;

                                        vector.getFeature(i).unselect();
                                        // With features 0 to 4, current 2, and only 0 and 4
                                        // eligible, k = 1 fails and k = 0 wins. Had 0 failed, the
                                        // wrap-around search from 4 down to 2 would pick 4.
                                        for (int k = i - 1; k >= 0; k--) {
                                            // A feature is eligible when it is navigable,
                                            // selectable, and either has no marker or has a
                                            // visible one.
                                            if (vector.getFeature(k).getNavigable()
                                                    && vector.getFeature(k).getSelectable()
                                                    && (vector.getFeature(k).getCurrentMarker() == null || (vector.getFeature(k).getCurrentMarker() != null && FeatureVisibility.isMarkerVisible(vector, k)))) {
                                                newIndex = k;
                                                break;
                                            }
                                        }
                                        if (newIndex == -1) {
                                            // The wrap-around search includes i itself, so a lone
                                            // eligible feature is selected again.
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
                                        // Candidates are measured at a line's second vertex, or at
                                        // the first vertex of a feature with a visible marker. The
                                        // smallest absolute distance wins, and ties keep the
                                        // earlier index.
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
                        } else {
                            // select the last feature available
                            int numFeatures = vector.getNumFeatures()-1;
                            // First activation: the last eligible feature is selected.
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

                        // Unless the selection was kept, the controller index is stored even when
                        // it is -1, which clears the selection when nothing qualified.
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
                        // Navigating turns the locator tool off, through both the field and its
                        // setter.
                        controller.toolActive = false;
                        controller.setToolActive(false);
                    }
                }
            });
            // Collected with the next button into buttons.
            buttons.add(prevPointButton);

            // next button
            nextPointButton = (ImageButton) findViewById(R.id.btn_next_poi);
            nextPointButton.setAlpha(buttonAlpha);
            // Mirror of the previous button: a forward search that wraps to the start, and for
            // other selections a distance search from the current line's end to each candidate's
            // first vertex.
            nextPointButton.setOnClickListener(new View.OnClickListener() {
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
                                        // With features 0 to 4, current 2, and only 0 and 4
                                        // eligible, k = 3 fails and k = 4 wins. Had 4 failed, the
                                        // wrap-around search from 0 up to 2 would pick 0.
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
                                        // Here both lines and visible-marker features contribute
                                        // their first vertex.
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
                            // First activation: the first eligible feature is selected.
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
            buttons.add(nextPointButton);

            if(isMapInfoEnabled()){
                mapInfoButton = (ImageView)findViewById(R.id.btn_map_info);
                if(mapInfoButton != null){
                    // Kept invisible until LoadMapTask finishes loading.
                    mapInfoButton.setVisibility(View.INVISIBLE);
                    mapInfoButton.setEnabled(true);
                    mapInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Built once and reused, so creationEnabled is read only at the first
                            // tap. Later changes neither add nor remove the edit rows.
                            if(mapInfoDialog == null){


                                Activity context = RouteMapBase.this;
                                // When hosted in a RouteMapActivity, the dialog is built on the
                                // parent activity.
                                if(getParent() instanceof RouteMapActivity){
                                    context = getParent();
                                }

                                // the info dialog must be create once
                                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(context);

                                ConnectivityUtils.applyDialogStyle(builder);

                                builder.canceledOnTouchOutside = true;
                                builder.cancelable = true;
                                builder.title = builder.context.getText(R.string.alert_dialog_title_show_map_info_title);
                                View view = View.inflate(context, R.layout.map_info_dialog, null);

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

                                // Close, edit and cancel handling is delegated to listeners that
                                // hold this activity.
                                builder.closeListener = new MapInfoCloseListener(RouteMapBase.this);
                                builder.editListener = new MapInfoEditListener(RouteMapBase.this);

                                mapInfoDialog = new InfoDialog(builder);

                                // After construction the dialog is set not to close on outside
                                // touches.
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
            erasedPlotIds = new ArrayList<>();

            addedIds = new ArrayList<>();
            changedIds = new ArrayList<>();
            deletedIds = new ArrayList<>();

            // Starts empty and, like the id lists, is recreated on every onCreate.
            loadedPlots = new ArrayList<>();

            // prepare the map
            ignoreLocation = true;
            // onLocationUpdate and handleLocationChange ignore fixes until mapReady is true, and
            // then drop the first one, so the map keeps the loaded extent.
            mapReady = false;

            // wait for the first location
            waitForFirstLocation = getResources().getBoolean(R.bool.config_map_wait_for_first_location);
            // the timeout value is parsed but not kept
            Long.parseLong(getString(R.string.config_first_location_timeout));

            final String message = getString(R.string.loading_plot_information_msg);
            // The guard keeps a single progress dialog. It cannot be closed by an outside touch,
            // and its cancel goes to ProgressCancelListener.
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
            // Both zoom limits must parse as ints.
            int googleZLevelInt = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMinZoomLevel));
            int googleZMaxLevelInt = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMaxZoomLevel));
            // The Google layer gets the configured key and zoom range. Its map view receives the
            // saved state in onCreate and then asks for the map asynchronously.
            googleLayer = new Google("Google Maps", googleKey, googleZLevelInt, googleZMaxLevelInt, true);
            MapReadyListener mapReadyListener = new MapReadyListener(this);
            // The same listener serves as the layer's ready callback and receives the map from
            // getMapAsync.
            googleLayer.setOnMapReadyCallback(mapReadyListener);
            GSLMapView gslMapView = new GSLMapView(this);
            googleLayer.setGoogleMapObject(gslMapView);
            gslMapView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            gslMapView.onCreate(savedInstanceState);
            gslMapView.getMapAsync(mapReadyListener);
        }
    }

    /**
     * Create measurement button event id
     */
    public String createPointEventId;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home go to super. Home goes to super only when handleBack left the
        // screen, and returns false when it only ended the move tool.
        int itemId = item.getItemId();
        if (itemId != android.R.id.home || handleBack(true)) {
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onRestart() {
        if (controller != null) {
            // The controller restarts before the superclass does.
            controller.restart();
        }
        super.onRestart();
    }

    @Override
    public void onResume() {

        if (featureSelectionPending) {
            // The flag is cleared even when controller is null, so the resume is not attempted
            // again.
            if (controller != null) {
                controller.resume(false);
            }
        }
        featureSelectionPending = false;

        // Only the offline NORMAL base layer gets onResume, and only once the map is initialized.
        if (initialized && mapType != null && mapType.equals(BaseLayerType.NORMAL) && getMap() != null && getMap().getBaseLayer() != null) {
            getMap().getBaseLayer().onResume();
        }

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection still being set up counts as connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // While offline, the base layer and Google view are hidden. They are shown again only if
        // the previous resume was offline, because wasConnected still holds that earlier state
        // here. The assignment below must stay after this check.
        if (hideBaseLayerWhenOffline) {
            if (!isConnected) {
                getFacade().getMapFacade().getMap().getBaseLayer().setVisibility(false);
                getFacade().getMapFacade().getMap().getGoogleView().setVisibility(View.INVISIBLE);
            }
            else {
                if (!wasConnected) {
                    getFacade().getMapFacade().getMap().getBaseLayer().setVisibility(true);
                    getFacade().getMapFacade().getMap().getGoogleView().setVisibility(View.VISIBLE);
                }
            }
        }

        wasConnected = isConnected;

        super.onResume();
    }

    @Override
    public void onStop() {

        if (controller != null) {
            // The controller stops before the superclass does.
            controller.stop();
        }

        super.onStop();
    }

	/******************************************************************
	 ************* INICIO PROCESOS ASINCRONOS *************************
	 ******************************************************************/
    public int activeEditCount = 0;

    /**
     * Loads plots by id and sets their measurement counters. The ids form an IN clause, so [3, 7]
     * becomes swofi_id IN (3, 7), while a null or empty list gives an empty where and selects
     * every plot. Returns null only when the select itself returns null.
     */
    public List<Plot> loadPlots(List<Long> filterIds) {
        String filter = "";
        if (filterIds != null && !filterIds.isEmpty()) {
            String plotIds = filterIds.toString();
            // Strip the surrounding brackets of the list's text form
            plotIds = plotIds.substring(1, plotIds.length() - 1);
            filter = "swofi_id IN (" + plotIds + ")";
        }

        List<Entity> results = new Select().from(Plot.class).where(filter).execute(ApplicationBase.getDataContext().plotSet);
        ArrayList<Plot> list = null;
        if (results != null) {
            list = new ArrayList<Plot>();
            for (Entity entity : results) {
                list.add((Plot)entity);
            }
        }

        if (list != null && !list.isEmpty()) {
            try {

                StringBuilder sb = new StringBuilder();
                for (Plot p : list) {
                    // Plot ids are joined with commas and no spaces, for example 3,7.
                    if (sb.length() != 0) {
                        sb.append(",");
                    }

                    sb.append(p.getId());
                }

                // Measurements come oldest first, and their counts are applied to all loaded plots
                // at once. A query failure is only logged.
                Select query = new Select().from(Measurement.class).where("swofi_plot_id IN (" + sb.toString() + ")").orderBy("date ASC");
                List<Entity> measurements = query.execute(ApplicationBase.getDataContext().measurementSet);
                updatePlotMeasurementCounts(list, measurements);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public boolean featureSelectionPending = false;

    /**
     * Runs the confirmed action of the erase or move dialog. Erase removes a plot with an id of
     * zero or below, through the facade's route or, in editable mode, from the database. On
     * success the feature leaves the map and the counts and lists are updated, and in every case
     * the erase tool is left. Move saves the dragged positions, leaves the move tool and starts
     * the queued tool, if any.
     */
    public void handlePointAction(final ToolMode currentPointAction, final Feature feature, final ToolMode newPointAction) {

        if (currentPointAction == ToolMode.ERASEPOINT) {

            // Selection was turned off when the erase was proposed, so it is turned back on first.
            feature.getLayer().enableFeatureSelection(true);

            boolean validOperation = true;
            Long plotId = Long.parseLong(feature.getId());

            // The crop id attribute is read before the feature is removed.
            String cropIdStr = (String)feature.getAttributeValue(attributeName);

            MapLayerController facade = getFacade();
            Vector routeLayer = (Vector)facade.mapFacade.getMap().getLayerByName(facade.getRouteLayerName());
            if (routeLayer != null && feature.getLayer() == routeLayer) {
                // If the stored selection is the erased feature, or no feature sits at that index,
                // the selection is cleared.
                if (facade.selectedFeatureIndex > -1) {
                    Feature sf = routeLayer.getFeature(facade.selectedFeatureIndex);
                    if (sf == null || sf.getId().compareTo(feature.getId()) == 0) {
                        facade.setSelectedIndex(-1);
                    }
                }

                String _id = feature.getId();
                // Only ids of zero or below can be erased. With a route held by the facade they are
                // removed from it; without one, the editable branch deletes the plot from the database.
                if (Long.parseLong(_id) <= 0) {
                    if (facade.route != null) {
                        // The route's old values are kept so the catch below can restore them
                        // after a database failure.
                        Date modDate = facade.route.getModDate();
                        Integer modified = facade.route.getModified();
                        String mDeleteIds = facade.route.getPlotsToDelete();


                        List<Plot> mPlotElementList = facade.route.getPlotElementList();
                        List<Plot> plotElementList = new ArrayList<Plot>();
                        Plot plot = null;
                        for (Plot p : mPlotElementList) {
                            // getId() is unboxed against a primitive, so ids are compared by
                            // value.
                            if (p.getId() != Long.parseLong(_id)) {
                                plotElementList.add(p);
                            }
                            else {
                                plot = p;
                            }
                        }

                        String mPlotOrder = facade.route.getPlotOrder();
                        String plotOrder = null;
                        // The order string holds space-separated ids, so "4 -2 9" without -2
                        // becomes "4 9" after the trim below.
                        if (mPlotOrder != null) {
                            plotOrder = "";
                            String[] idList = mPlotOrder.split(" ");
                            for (String id : idList) {
                                if (id.compareTo(_id) != 0) {
                                    plotOrder = plotOrder + id + " ";
                                }
                            }
                        }

                        // An id missing from the route's list changes nothing, and the erase
                        // fails.
                        if (mPlotElementList.size() != plotElementList.size()) {
                            try {
                                facade.route.setPlotElementList(plotElementList);
                                facade.route.setPlotOrder(plotOrder != null ? plotOrder.trim() : null);

                                // A plot assigned to no route (0) is queued in plotsToDelete and
                                // marks the route modified. A plot assigned to a route is deleted
                                // below instead.
                                if (plot != null && plot.getAssignedTo() == 0) {
                                    String deleteIds = mDeleteIds;
                                    if (deleteIds == null)
                                        deleteIds = "";

                                    // Padding both sides with spaces keeps -3 from matching inside
                                    // -31. A list of "-1" with id -3 becomes "-1 -3".
                                    if ((" " + deleteIds + " ").indexOf(" " + _id + " ") == -1) {
                                        deleteIds = deleteIds + (deleteIds.compareTo("") != 0 ? " " : "") + _id;
                                        facade.route.setPlotsToDelete(deleteIds);
                                    }

                                    facade.route.setModified(1);
                                    facade.route.setModificationDate(new Date().getTime());
                                }

                                // Status 2 is set and the route saved, whichever kind of plot was
                                // removed.
                                facade.route.setStatus(2);

                                new Update(Route.class)
                                        .set(facade.route)
                                        .execute(ApplicationBase.getDataContext().routeSet);

                                if (plot != null && plot.getAssignedTo() != 0) {
                                    new Delete()
                                            .from(Plot.class)
                                            .where(plot)
                                            .execute(ApplicationBase.getDataContext().plotSet);

                                    // Rows of the deleted plot are not removed but set to status
                                    // 3: its measurements, their measures and its photos.
                                    List<Entity> measurements = new Select().from(Measurement.class).where("swofi_plot_id = " + _id).execute(ApplicationBase.getDataContext().measurementSet);
                                    if (measurements != null && !measurements.isEmpty()) {
                                        ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;
                                        ObjectSet<Measure> measureSet = ApplicationBase.getDataContext().measureSet;

                                        List<Measurement> toUpdateList = new ArrayList<Measurement>();
                                        List<Measure> toUpdateMeasures = new ArrayList<Measure>();

                                        List<Measure> measures = null;
                                        for (Entity entity : measurements) {
                                            Measurement m = (Measurement)entity;

                                            measures = m.getMeasures();
                                            if (measures != null && !measures.isEmpty()) {
                                                for (Measure measure : measures) {
                                                    measure.setStatus(3);
                                                    toUpdateMeasures.add(measure);
                                                }
                                            }

                                            m.setStatus(3);
                                            toUpdateList.add(m);
                                        }

                                        if (toUpdateMeasures.size() > 0) {
                                            // save() is called on the whole set. The collected
                                            // lists only decide whether to call it.
                                            measureSet.save();
                                        }

                                        if (toUpdateList.size() > 0) {
                                            measurementSet.save();
                                        }
                                    }

                                    List<Entity> measurementPhotos = new Select().from(MeasurementPhoto.class).where("swofi_plot_id = " + _id).execute(ApplicationBase.getDataContext().measurementPhotoSet);
                                    if (measurementPhotos != null && !measurementPhotos.isEmpty()) {
                                        ObjectSet photoSet = ApplicationBase.getDataContext().measurementPhotoSet;

                                        List<MeasurementPhoto> toUpdate = new ArrayList<MeasurementPhoto>();
                                        for (Entity entity : measurementPhotos) {
                                            MeasurementPhoto photo = (MeasurementPhoto)entity;
                                            photo.setStatus(3);
                                            toUpdate.add(photo);
                                        }

                                        if (toUpdate.size() > 0) {
                                            // The photo set is emptied and refilled with the
                                            // marked photos before it is saved.
                                            photoSet.clear();
                                            photoSet.addAll(toUpdate);
                                            photoSet.save();
                                        }
                                    }
                                }
                            } catch (AdaFrameworkException e) {
                                // On a database failure the route's list, order, modified flag,
                                // date and delete list are put back. The date is restored only
                                // when one existed.
                                validOperation = false;
                                e.printStackTrace();
                                facade.route.setPlotElementList(mPlotElementList);
                                facade.route.setPlotOrder(mPlotOrder != null ? mPlotOrder.trim() : null);
                                facade.route.setModified(modified);
                                if (modDate != null) facade.route.setModificationDate(modDate.getTime());
                                facade.route.setPlotsToDelete(mDeleteIds);
                            }
                        }
                        else {
                            validOperation = false;
                        }

                    } else {

                        // Starts as a failure, and only the end of the editable branch sets it to
                        // true, so a non-editable facade or an unknown plot fails.
                        validOperation = false;

                        if (facade.editable) {

                            // First try to find plot in routes (if assigned), remove its reference
                            // Then remove the plot

                            try {
                                ObjectSet plotSet = ApplicationBase.getDataContext().plotSet;
                                ObjectSet routeSet = ApplicationBase.getDataContext().routeSet;

                                List<Entity> plotList = new Select().from(Plot.class).where("swofi_id = " + _id).execute(plotSet);

                                Plot plot = null;

                                if (plotList != null && !plotList.isEmpty()) {
                                    plot = (Plot) plotList.get(0);
                                }

                                if (plot != null) {

                                    Long routeID = plot.getAssignedTo();
                                    // Only a positive assigned route id is looked up.
                                    if (routeID != null && routeID>0) {
                                        // Find assigned route and remove reference to this plot

                                        // Get the assigned route
                                        List<Entity> routeList = new Select().from(Route.class).where("swofi_id = " + routeID).execute(routeSet);
                                        Route route = null;
                                        if (routeList != null && !routeList.isEmpty()) {
                                            route = (Route) routeList.get(0);
                                        }

                                        if (route != null) {
                                            List<Plot> mPlotElementList = route.getPlotElementList();
                                            List<Plot> plotElementList = new ArrayList<Plot>();
                                            for (Plot p : mPlotElementList) {
                                                if (p.getId() != Long.parseLong(_id)) {
                                                    plotElementList.add(p);
                                                }
                                            }

                                            String mPlotOrder = route.getPlotOrder();
                                            String plotOrder = null;
                                            if (mPlotOrder != null) {
                                                plotOrder = "";
                                                String[] idList = mPlotOrder.split(" ");
                                                for (String id : idList) {
                                                    if (id.compareTo(_id) != 0) {
                                                        plotOrder = plotOrder + id + " ";
                                                    }
                                                }
                                            }

                                            // The route is rewritten with status 2 only if the
                                            // plot was in its list.
                                            if (mPlotElementList.size() != plotElementList.size()) {

                                                route.setPlotElementList(plotElementList);

                                                route.setPlotOrder(plotOrder != null ? plotOrder.trim() : null);

                                                if (plot.getAssignedTo() == 0) {
                                                    route.setModified(1);
                                                    route.setModificationDate(new Date().getTime());
                                                }

                                                route.setStatus(2);

                                                // Push back to DB
                                                new Update(Route.class).set(route).execute(routeSet);
                                            }
                                        }
                                    }

                                    // The plot row is deleted whether or not a route referenced
                                    // it.
                                    new Delete()
                                            .from(Plot.class)
                                            .where(plot)
                                            .execute(plotSet);

                                    {
                                        List<Entity> measurements = new Select().from(Measurement.class).where("swofi_plot_id = " + _id).execute(ApplicationBase.getDataContext().measurementSet);
                                        if (measurements != null && !measurements.isEmpty()) {
                                            ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;
                                            ObjectSet<Measure> measureSet = ApplicationBase.getDataContext().measureSet;

                                            List<Measurement> toUpdateList = new ArrayList<Measurement>();
                                            List<Measure> toUpdateMeasures = new ArrayList<Measure>();

                                            List<Measure> measures = null;
                                            for (Entity entity : measurements) {
                                                Measurement m = (Measurement)entity;

                                                measures = m.getMeasures();
                                                if (measures != null && !measures.isEmpty()) {
                                                    for (Measure measure : measures) {
                                                        measure.setStatus(3);
                                                        toUpdateMeasures.add(measure);
                                                    }
                                                }

                                                m.setStatus(3);
                                                toUpdateList.add(m);
                                            }

                                            if (toUpdateMeasures.size() > 0) {
                                                measureSet.save();
                                            }

                                            if (toUpdateList.size() > 0) {
                                                measurementSet.save();
                                            }
                                        }

                                        List<Entity> measurementPhotos = new Select().from(MeasurementPhoto.class).where("swofi_plot_id = " + _id).execute(ApplicationBase.getDataContext().measurementPhotoSet);
                                        if (measurementPhotos != null && !measurementPhotos.isEmpty()) {
                                            ObjectSet photoSet = ApplicationBase.getDataContext().measurementPhotoSet;

                                            List<MeasurementPhoto> toUpdate = new ArrayList<MeasurementPhoto>();
                                            for (Entity entity : measurementPhotos) {
                                                MeasurementPhoto photo = (MeasurementPhoto)entity;
                                                photo.setStatus(3);
                                                toUpdate.add(photo);
                                            }

                                            if (toUpdate.size() > 0) {
                                                photoSet.clear();
                                                photoSet.addAll(toUpdate);
                                                photoSet.save();
                                            }
                                        }
                                    }

                                    validOperation = true;
                                }

                            } catch (AdaFrameworkException e) {
                                validOperation = false;
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    validOperation = false;
                }

                if (validOperation) {
                    // On success the feature is removed, the map redrawn, and every remaining
                    // feature's maptip destroyed.
                    routeLayer.removeFeature(feature);
                    facade.getMapFacade().getMap().refreshMap();

                    int featureCount = routeLayer.getNumFeatures();
                    for (int i = 0; i < featureCount; i++) {
                        Feature f = routeLayer.getFeature(i);
                        f.destroyMapTip();
                    }
                }
                else {
                    // Any failure reports a database error using the map's context.
                    String title = facade.mapFacade.getMap().getContext().
                            getString(R.string.alert_dialog_title_erase_feature);
                    String msg = facade.mapFacade.getMap().getContext().
                            getString(R.string.alert_dialog_update_database_error);
                    ConnectivityUtils.showMessageDialog(facade.mapFacade.getMap().getContext(), title, msg);
                }

            }
            else {
                validOperation = false;
            }

            if (validOperation) {
                // Indexes are renumbered and the point count lowered only after a successful
                // erase.
                facade.reindexFeatures();
                facade.pointCount -= 1;
            }

            if (validOperation) {
                // When the count of device-created points reaches 0, the move and erase buttons
                // are hidden. createPlot and LoadRouteTask raise that count.
                if (activeEditCount > 0) {
                    activeEditCount--;
                    if (activeEditCount == 0) {
                        btnMovePoint.setVisibility(View.GONE);
                        erasePointButton.setVisibility(View.GONE);
                    }
                }

                // remove with a Long argument removes by value, not by index.
                if (excludedPlotIds.contains(plotId)) {
                    excludedPlotIds.remove(plotId);

                    Plot plot = null;
                    for (Plot p : loadedPlots) {
                        if (p.getId().longValue() == plotId.longValue()) {
                            plot = p;
                            break;
                        }
                    }

                    if (plot != null) {
                        loadedPlots.remove(plot);
                    }
                }

                // Any erased id makes finishWithResult return code 3.
                erasedPlotIds.add(plotId);

                Integer originalCount = null;
                if (cropIdStr != null && !cropIdStr.isEmpty()) {
                    originalCount = cropMeasurementCounts.get(Long.parseLong(cropIdStr));
                }

                // plot here is the field holding the single plot shown, not the local of the route
                // branch. Crop maxima are then raised from it or from every plot in plots, and
                // from loadedPlots. setCropMeasurementCount never lowers them.
                if (plot != null) {
                    setCropMeasurementCount(plot.cropId, plot.measurementCounter);
                }
                else {
                    if (plots != null) {
                        for (Plot p : plots) {
                            setCropMeasurementCount(p.cropId, p.measurementCounter);
                        }
                    }
                }

                if (loadedPlots != null) {
                    for (Plot p : loadedPlots) {
                        setCropMeasurementCount(p.cropId, p.measurementCounter);
                    }
                }

                if (originalCount != null) {
                    Integer dbCount = cropMeasurementCounts.get(Long.parseLong(cropIdStr));

                    if (dbCount != null) {
                        if (originalCount.intValue() != dbCount.intValue()) {
                            if (dbCount > originalCount) {
                            }
                        }
                    }
                }
            }

            // The erase tool is left whether or not the erase worked.
            switchToolMode(ToolMode.ERASEPOINT, null);
        }

        else if (currentPointAction == ToolMode.MOVEPOINT) {
            // Dragged positions are saved before the tool is deactivated.
            getFacade().saveMovedFeatures();
            // The style provider is passed only when no tool follows.
            getFacade().deactivateTool(ToolMode.MOVEPOINT, btnMovePoint, newPointAction == null ? styleProvider : null);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveStartEvent);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMovedEvent);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveEndEvent);

            if (newPointAction != null) {

                // Previous and next stay disabled while another tool is active. ImageButton alpha
                // ranges from 0 to 255, so 100 dims and 200 is the normal look.
                prevPointButton.setEnabled(false);
                prevPointButton.setAlpha(disabledAlpha);

                nextPointButton.setEnabled(false);
                nextPointButton.setAlpha(disabledAlpha);

                // The queued tool starts at once. For erase and create, its event listener is
                // registered too.
                if (newPointAction == ToolMode.ERASEPOINT) {
                    getFacade().activateTool(ToolMode.ERASEPOINT, erasePointButton, styleProvider);
                    getFacade().getMapFacade().getMap().getEvents().register(erasePointListener, erasePointEventId);
                }
                else if (newPointAction == ToolMode.CREATEPOINT) {
                    getFacade().activateTool(ToolMode.CREATEPOINT, createPointButton, styleProvider);
                    getFacade().getMapFacade().getMap().getEvents().register(createPointListener, createPointEventId);
                }
                else if (newPointAction == ToolMode.MEASURE_DISTANCE) {
                    getFacade().activateTool(ToolMode.MEASURE_DISTANCE, measureDistanceButton, styleProvider);
                }
                else if (newPointAction == ToolMode.MEASURE_AREA) {
                    getFacade().activateTool(ToolMode.MEASURE_AREA, measureAreaButton, styleProvider);
                }
            }
            else {
                prevPointButton.setEnabled(true);
                prevPointButton.setAlpha(buttonAlpha);

                nextPointButton.setEnabled(true);
                nextPointButton.setAlpha(buttonAlpha);
            }
        }
    }

	// El mapa de todos los nombres de filtros con su listado de valores
    public HashMap<String, List<String>> filterValues;

    /**
     * Handles the cancel button of the tool dialogs. A cancelled create clears the drawn point,
     * and a cancelled erase turns selection back on and unselects route features. A cancelled move
     * puts every dragged feature back at its first recorded position before leaving the tool.
     */
    public void onToolModeChanged(MapLayerController.ToolMode currentToolMode,
                                     Feature feature, MapLayerController.ToolMode activeOperationType) {
        if (currentToolMode == MapLayerController.ToolMode.CREATEPOINT) {
            getFacade().clearDrawnFeatures();
        } else if (currentToolMode == MapLayerController.ToolMode.ERASEPOINT) {
            // feature must be non-null in the erase case.
            Layer vector = feature.getLayer();
            vector.enableFeatureSelection(true);
            getFacade().unselectRouteFeatures();
        } else if (currentToolMode == MapLayerController.ToolMode.MOVEPOINT) {
            final MapLayerController facade = getFacade();
            Layer toolObject = facade.mapFacade.getMap().getLayerByName(facade
                    .getRouteLayerName());
            if (toolObject != null) {
                Vector vector = (Vector) toolObject;
                for (int i=0; i<vector.getNumFeatures(); i++) {
                    Feature f = vector.getFeature(i);
                    // Only features dragged during this move are restored.
                    if (facade.movedCoordinates.containsKey(f.getId())) {
                        Coordinates coord = facade.movedCoordinates.get(f.getId());
                        Point point = new Point(coord);
                        
                        // The stored coordinates are reprojected when their projection differs
                        // from the map's.
                        if (point.getProjection().compareTo(facade.getMapFacade().getMap().getProjection()) != 0) {
                            point.changeProjection(facade.getMapFacade().getMap().getProjection());
                        }
                        
                        f.setGeometry(point);
                        // The maptip follows the restored coordinates.
                        f.setMaptipCoordinates(coord, true);
                    }
                }
                facade.getMapFacade().getMap().refreshMap();
            }
            // Once this map is cleared, switchToolMode no longer sees pending moves.
            facade.movedCoordinates.clear();
            getFacade().deactivateTool(MapLayerController.ToolMode.MOVEPOINT, btnMovePoint, activeOperationType == null ? styleProvider : null);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveStartEvent);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMovedEvent);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveEndEvent);
            // Another operation is pending. Previous and next stay disabled while that tool takes
            // over.
            if (activeOperationType != null) {
                prevPointButton.setEnabled(false);
                prevPointButton.setAlpha(disabledAlpha);
                nextPointButton.setEnabled(false);
                nextPointButton.setAlpha(disabledAlpha);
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
                prevPointButton.setEnabled(true);
                prevPointButton.setAlpha(buttonAlpha);
                nextPointButton.setEnabled(true);
                nextPointButton.setAlpha(buttonAlpha);
            }
        }
    }

    /**
     * Changes the base layer and reorders the custom layers by visibility
     * @param mapType New map type
     */
    public void setMapType(MapLayerController.BaseLayerType mapType) {
        // A null or unchanged type skips the base layer change but not the reordering below.
        if (mapType != null && !this.mapType.equals(mapType)) {
            MapLayerController.BaseLayerType oldMapType = this.mapType;
            this.mapType = mapType;
            // The nearest zoom rule is set before the base layer changes.
            getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.LESS_DIFFERENCE);
            getFacade().changeMapBaseLayer(this.mapType);
            getFacade().refreshRouteStyles(getFacade().getRouteLayerName(), false, styleProvider, false);
            // The old type lets updateBottomBarMargins undo the margins it added for that type.
            updateBottomBarMargins(oldMapType);
        }

        // This runs on every call, even when the map type is null or unchanged, so it also
        // reapplies layerVisibility. Visible layers move to the front in customLayers order and
        // hidden ones go to the end. For example, customLayers [A, B, C] with only B hidden gives
        // [A, C, B].
        // Each layer is removed before it is re-added, so none appears twice, and a layer not yet
        // in the list gets added.
        int i=0;
        // Visible custom layers go first, hidden ones last
        for (Layer layer : customLayers) {
            Boolean enabled = false;

            // A layer missing from layerVisibility counts as hidden.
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

            // Each layer's visibility is applied through the facade in the same pass.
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
            // Only the first fix after mapReady is dropped. onCreate sets ignoreLocation, and
            // handleLocationChange clears it in the same way.
            if (ignoreLocation) {
                ignoreLocation = false;
            } else {
                // Location provides degrees, hence EPSG:4326.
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
        // The fix is tested against the map's maximum extent, not the visible one.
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
            // id must be a valid LocationError ordinal, or values()[id] throws. Only NONE gets no
            // dialog here.
            int ordinal = LocationListener.LocationError.values()[id].ordinal();
            // Only the three locating errors get an InfoDialog, with yes and no buttons wired to
            // the controller.
            if (ordinal == LocationListener.LocationError.UNABLE_LOCATE.ordinal()
                    || ordinal == LocationListener.LocationError.UNABLE_LOCATE_NOCONNECTION.ordinal()
                    || ordinal == LocationListener.LocationError.GPS_DISABLED.ordinal()) {
                int title = R.string.alert_dialog_title_unable_locate;
                // GPS_DISABLED gets the GPS title and message. UNABLE_LOCATE_NOCONNECTION keeps
                // the unable-to-locate title with the no-connection message.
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
        // Other ids, or a null controller, fall back to the superclass dialog.
        return (dialog == null) ? super.onCreateDialog(id) : dialog;
    }

    /**
     * Resizes the map now if it is loaded, else keeps the size for later.
     */
    public void resizeMap(int width, int height) {
        // Runs under mapLock, like the layout callback in onConfigurationChanged, so the loaded
        // check and its branch run together.
        synchronized (mapLock) {
            if (mapLoaded) {
                mapView.getMap().resize(width, height);
                // The runnable takes height before width.
                runOnUiThread(new MapResizeRunnable(this, height, width));
            } else {
                // Before the map is loaded, the size is stored for later.
                applyMapSize(width, height);
            }
        }
    }

    /**
     * Leaves the current tool. If activeOperationType is non-null, that tool is activated next and
     * previous and next stay disabled. Measuring tools register no map events, so only create,
     * erase and move unregister listeners.
     */
    public final void switchToolMode(MapLayerController.ToolMode currentToolMode, MapLayerController.ToolMode activeOperationType) {
        // Measuring tools register no listener, so leaving them only re-enables navigation and
        // deactivates the tool.
        if (currentToolMode == MapLayerController.ToolMode.MEASURE_DISTANCE) {
            prevPointButton.setEnabled(true);
            prevPointButton.setAlpha(buttonAlpha);
            nextPointButton.setEnabled(true);
            nextPointButton.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, measureDistanceButton, styleProvider);
        } else if (currentToolMode == MapLayerController.ToolMode.MEASURE_AREA) {
            prevPointButton.setEnabled(true);
            prevPointButton.setAlpha(buttonAlpha);
            nextPointButton.setEnabled(true);
            nextPointButton.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.MEASURE_AREA, measureAreaButton, styleProvider);
        }
        if (currentToolMode == MapLayerController.ToolMode.CREATEPOINT) {
                prevPointButton.setEnabled(true);
                prevPointButton.setAlpha(buttonAlpha);
                nextPointButton.setEnabled(true);
                nextPointButton.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.CREATEPOINT, createPointButton, styleProvider);
            getFacade().getMapFacade().getMap().getEvents().unregister(createPointListener, createPointEventId);
        } else if (currentToolMode == MapLayerController.ToolMode.ERASEPOINT) {
                prevPointButton.setEnabled(true);
                prevPointButton.setAlpha(buttonAlpha);
                nextPointButton.setEnabled(true);
                nextPointButton.setAlpha(buttonAlpha);
            getFacade().deactivateTool(MapLayerController.ToolMode.ERASEPOINT, erasePointButton, styleProvider);
            getFacade().getMapFacade().getMap().getEvents().unregister(erasePointListener, erasePointEventId);

        } else if (currentToolMode == MapLayerController.ToolMode.MOVEPOINT) {
            // With dragged points pending, the save dialog takes over and carries the queued tool.
            // Its OK and cancel paths finish the switch.
            Boolean movedCoordinates = getFacade().movedCoordinates.size() > 0;
            if (movedCoordinates) {
                showFeatureActionDialog(MapLayerController.ToolMode.MOVEPOINT, null, activeOperationType);
                return;
            }

            // Without pending moves the tool ends here, with the style provider passed.
            getFacade().deactivateTool(MapLayerController.ToolMode.MOVEPOINT, btnMovePoint, styleProvider);

            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveStartEvent);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMovedEvent);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveEndEvent);
            if (activeOperationType != null) {
                prevPointButton.setEnabled(false);
                prevPointButton.setAlpha(disabledAlpha);
                nextPointButton.setEnabled(false);
                nextPointButton.setAlpha(disabledAlpha);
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
                prevPointButton.setEnabled(true);
                prevPointButton.setAlpha(buttonAlpha);
                nextPointButton.setEnabled(true);
                nextPointButton.setAlpha(buttonAlpha);
            }
        }
    }


    /**
     * Applies (if possible) the active filter to the given feature
     */
    public void applyFilter(Feature feature, String value, String selectableAttribute) {
        // Marks one feature for the active filter. It passes when its display value is in
        // filteredValues, by exact string match. Passing features stay touchable. Failing ones
        // become untouchable and unselectable, lose any selection, and keep their earlier
        // selectable flag for resetFeatureFilters.
        if(activeFilterName != null && filterValues != null) {

            feature.setAttribute("filter_name", activeFilterName);

            boolean passesFilter = filteredValues.contains(value);
            feature.setAttribute("filtered", passesFilter);
            feature.setTouchable(passesFilter);

            if(!passesFilter) {
                // The original selectable state is stored under selectableAttribute only once.
                // Later passes on a filtered-out feature would otherwise overwrite it with false.
                if (feature.getAttributeValue(selectableAttribute) == null) {
                    feature.setAttribute(selectableAttribute,
                            feature.getSelectable());
                }
                feature.setSelectable(false);
                if(feature.isSelected()) {
                    feature.unselect();
                }
            }

            // Restyling gives failing features the filter_disabled style.
            applyFeatureStyle(feature);
        }
    }

    /**
     * The value a feature is matched on. The crop filter maps the crop id to its name, and the
     * measure filter gives incomplete, complete or no measures, with partly measured taking
     * precedence. The monitoring filter gives measured when the counter is positive and equals its
     * crop's maximum. Any other filter reads the attribute named like the filter.
     */
    public String getFeatureDisplayValue(Feature feature, String filterName) {

        if(filterName.equals(cropFilterName)) {
            String id = (String) feature.getAttributeValue(filterName);
            // A crop id not yet in categoryByName gives null, which setActiveFilter skips.
            return id == null ? id : categoryByName.get(id);
        } else if(filterName.equals(measureFilterName)) {
            Boolean halfMeasured = (Boolean) feature.getAttributeValue(halfMeasuredGeoJsonType);
            Boolean enabled = (Boolean) feature.getAttributeValue(enabledAttributeName);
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
                // A counter of 3 with a crop maximum of 3 is measured. A counter of 2 with maximum
                // 3, or 0 with maximum 0, is pending.
                Long id =  Long.parseLong(plotId);
                totalMeasurementsAtThisPlot =  cropMeasurementCounts.get(id);
            }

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
        List<String> values = null;
        if(filter.equals(measureFilterName)) {
            values = Arrays.asList(getResources().getStringArray(R.array.measure_filter_values));
        } else if(filter.equals(monitoringFilterName)) {
            values = Arrays.asList(getResources().getStringArray(R.array.monitoring_filter_values));
        } else if(filter.equals(excludedFilterName)) {
            // No values for this filter
        } else if(filter.equals(cropFilterName)) {
            List<Plot> plotElements = null;
            // Plots come from the plot list first, then the route, then the single plot.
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
                    if(key != null && !cropKeys.contains(key)) {
                        cropKeys.add(key);
                    }
                }

                if(!cropKeys.isEmpty()) {
                    // formatIdList builds the id list for the IN clause from the keys' text form.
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
                                // Side effect: maps each crop id, as text, to its name in
                                // categoryByName, which getFeatureDisplayValue needs.
                                // LoadRouteTask calls this for every filter name.
                                categoryByName.put("" + crop.getId(), name);
                            }

                            values = cropNames;
                        }
                    } catch (AdaFrameworkException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Null for the excluded filter, for names matching none of the four, and for a crop filter
        // that finds no crops or fails.
        return values;
    }

    public void hideLayerOutOfScale(Layer layer) {

        if (layerVisibility != null) {
            // The stored visibility is updated too, so the layer dialog shows the layer unchecked.
            layerVisibility.put(layer.getName(), false);
        }
        getFacade().setLayerVisible(layer, false);

        String text = getString(R.string.hide_custom_layer_out_of_scale_range);
        text = String.format(text, getLayerTitle(layer.getName()));

        // The null is cast to Integer to pick the overload that takes one.
        ConnectivityUtils.showMessageDialog((Context) this, text, (Integer) null);
    }

    /**
     * Finds the first vector feature with this id and marks it partly measured when selected is
     * true, or fully measured when false. It then lets style act on the feature, and adds a
     * measurement only if the feature was neither before. The layer is refreshed exactly when the
     * feature was found.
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
                    // Here plot is a Feature, shadowing the Plot field.
                    if (f != null && f.getId().equals(plotId.toString())) {
                        plot = f;
                        break;
                    }
                }
            }
            // Checked after each layer, so the search stops at the first layer that holds the id.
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
                // Going from nothing to partly measured adds one measurement. Going from partly to
                // fully measured adds none, so a plot counts once per visit.
                if (   (halfMeasured == null || !halfMeasured)
                        && (enabled==null || !enabled)) {
                    refresh = updateMeasurementCount(plotId, plot, true);
                }

                break;
            }
        }
        if (!refresh) {
            if (plot != null) {
                getFacade().refreshRouteLayer(styleProvider,true);
            }
        } else {
            getFacade().refreshRouteLayer(styleProvider,true);
        }
    }

	/*
	 * DIALOGS
	 */
    public android.app.Dialog customDialog;
    public String routeTitle;
    public boolean pendingUpdate = false;

    /**
     * Only the first row is used. Any other entity type, an empty list or null gives null.
     */
    public Long resolvePlagueId(List<Entity> plagues) {
        if (plagues != null && !plagues.isEmpty()) {
            if (plagues.get(0) instanceof CropPlague) {
                return ((CropPlague)plagues.get(0)).getPlague().id;
            }
        }
        return null;
    }

    /**
     * Erase and move get a confirm AlertDialog whose OK runs handlePointAction. Create gets a
     * full-screen form for name, area and crop, whose OK calls createPlot. backButtonListener
     * restores tool state when either dialog is cancelled.
     */
    public void showFeatureActionDialog(final ToolMode mode, final Feature feature, final ToolMode pendingToolMode) {

        int buttonOk = R.string.alert_dialog_button_ok;
        int buttonCancel = R.string.alert_dialog_button_cancel;
        if (mode == ToolMode.CREATEPOINT) {
            buttonOk = R.string.alert_dialog_button_createFeature_ok;
            buttonCancel = R.string.alert_dialog_button_createFeature_cancel;
        }
        else if (mode == ToolMode.ERASEPOINT) {
            buttonOk = R.string.alert_dialog_button_eraseFeature_ok;
            buttonCancel = R.string.alert_dialog_button_eraseFeature_cancel;
        }
        else if (mode == ToolMode.MOVEPOINT) {
            buttonOk = R.string.alert_dialog_button_moveFeature_ok;
            buttonCancel = R.string.alert_dialog_button_moveFeature_cancel;
        }

        Integer titleId = null;

        if (mode == ToolMode.ERASEPOINT) {
            titleId = R.string.alert_dialog_title_erase_feature;
        }
        else if (mode == ToolMode.CREATEPOINT) {
            titleId = R.string.alert_dialog_title_create_feature;
        }
        else if (mode == ToolMode.MOVEPOINT) {
            titleId = R.string.alert_dialog_title_move_feature;
        }

        // Restores the tool state when the dialog is cancelled
        DialogInterface.OnCancelListener backButtonListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // A cancelled create clears the drawn point, and a cancelled erase turns selection
                // back on.
                if (mode == ToolMode.CREATEPOINT) {
                    getFacade().clearDrawnFeatures();
                }
                else if (mode == ToolMode.ERASEPOINT) {
                    feature.getLayer().enableFeatureSelection(true);
                    getFacade().unselectRouteFeatures();
                }
                customDialog = null;
            }
        };

        if (mode != ToolMode.CREATEPOINT) {
            Activity parent = null;
            if (getParent() instanceof RouteMapActivity) {
                parent = getParent();
            }
            if (parent == null) {
                parent = this;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(parent, ConnectivityUtils.getAlertDialogThemeResource());

            // Here we define an event listener to response when Ok button is pressed
            builder.setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int id) {
                    handlePointAction(mode, feature, pendingToolMode);

                }
            });

            // We add a new button
            builder.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // The negative button runs onToolModeChanged and then cancel(), so
                    // backButtonListener runs after it.
                    onToolModeChanged(mode, feature, pendingToolMode);
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            if (mode == ToolMode.ERASEPOINT || mode == ToolMode.MOVEPOINT) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View msgView = inflater.inflate(R.layout.tool_text_dialog, null);
                TextView title = (TextView) msgView.findViewById(R.id.tool_dialog_content_title);
                if (title != null && titleId != null) {
                    title.setText(titleId);
                    title.setVisibility(View.VISIBLE);
                }
                else {
                    // Without the title view in the layout, the window title is used instead.
                    dialog.setTitle(titleId);
                }

                TextView textView = (TextView) msgView.findViewById(R.id.tool_dialog_content);
                if (textView != null) {
                    if (mode == ToolMode.ERASEPOINT) {
                        textView.setText(R.string.alert_dialog_erase_feature_content);
                    }
                    else if (mode == ToolMode.MOVEPOINT) {
                        textView.setText(R.string.alert_dialog_move_feature_content);
                    }

                    textView.setTextColor(getResources().getColor(R.color.input_text_custom_dialog_color));
                }
                dialog.setView(msgView);
            }

            dialog.setOnCancelListener(backButtonListener);
            dialog.show();
        }
        else { // Here we create the full-screen dialog for CREATE POINT
            // The create form is a plain Dialog, sized to the display below, and resized with the
            // map by onMapViewResized and onConfigurationChanged.
            customDialog = new android.app.Dialog(RouteMapBase.this, R.style.DialogTheme);

            WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            if (window != null) {
                // Define the size of the window for the dialog.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Display display = window.getDefaultDisplay();
                android.graphics.Point size = new android.graphics.Point();

                int screen_height = 0;
                int screen_width = 0;
                display.getSize(size);
                screen_width = size.x;
                screen_height = size.y;

                // Set the dialog height to full screen.
                lp.height = screen_height;
                // Set the width to full screen.
                lp.width  = screen_width;
                customDialog.getWindow().setAttributes(lp);
            }

            customDialog.setCanceledOnTouchOutside(false);

            // Injects the content of the pop-up window
            LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View msgView = li.inflate(R.layout.tool_custom_dialog, null);
            TextView title = (TextView) msgView.findViewById(R.id.tool_dialog_content_title);
            if (title != null) {
                title.setText(titleId);
            }
            // The species spinner offers every crop as "species variety", keyed as in cropsByKey.
            final List<String> cropKeys = new ArrayList<String>();
            List<String> cropLabels = new ArrayList<String>();
            if (cropsByKey != null) {
                cropKeys.addAll(cropsByKey.keySet());
                // Keys are sorted so spinner position i maps back to cropKeys[i]. "Olive-4--"
                // sorts before "Olive-4-Arbequina-9", giving the labels Olive and then Olive
                // Arbequina.
                Collections.sort(cropKeys);
                for (String key : cropKeys) {
                    Crop crop = cropsByKey.get(key);
                    cropLabels.add(crop.getSpecies() + (crop.getVariety() != null ? " " + crop.getVariety() : ""));
                }
            }
            final EditText nameField = (EditText) msgView.findViewById(dialogFieldIds[0]);
            final EditText areaField = (EditText) msgView.findViewById(dialogFieldIds[1]);
            // The spinner id comes from dialogTextViewIds, while the name and area fields come
            // from dialogFieldIds.
            final Spinner speciesSpinner = (Spinner) msgView.findViewById(dialogTextViewIds[2]);
            speciesSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, cropLabels));

            Button okButton = (Button) msgView.findViewById(R.id.tool_custom_dialog_ok);
            okButton.setText(buttonOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameField.getText().toString().trim();
                    // An empty name shows a field error and keeps the dialog open.
                    if (name.isEmpty()) {
                        nameField.setError(getString(R.string.route_map_point_name_required));
                        return;
                    }
                    // With no crops, the plot is created without one.
                    Crop crop = cropKeys.isEmpty() ? null : cropsByKey.get(cropKeys.get(speciesSpinner.getSelectedItemPosition()));
                    // The area text is passed on and stored as the plot description.
                    createPlot(name, areaField.getText().toString().trim(), crop);
                    customDialog.dismiss();
                    customDialog = null;
                }
            });
            Button cancelButton = (Button) msgView.findViewById(R.id.tool_custom_dialog_cancel);
            cancelButton.setText(buttonCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.cancel();
                }
            });
            customDialog.setContentView(msgView);
            customDialog.setOnCancelListener(backButtonListener);
            customDialog.show();
        }
    }

    /**
     * Stores the point drawn with the create tool as a new plot with the next local (negative) id,
     * adds it to the route being shown and to the map, and counts it as added.
     */
    public void createPlot(String name, String area, Crop crop) {
        MapLayerController facade = getFacade();
        Vector drawnLayer = facade.drawControl.getLayer();
        // Takes the last drawn feature, which the create button or the draw tool has just added.
        Feature drawn = drawnLayer.getFeature(drawnLayer.getNumFeatures() - 1);
        Point drawnPoint = (Point) drawn.getGeometry();
        Coordinates position = new Coordinates(drawnPoint.getX(), drawnPoint.getY(), drawnPoint.getProjection());
        // The point is stored in degrees.
        position.changeProjection("EPSG:4326");

        Long id = ApplicationBase.getDataContext().getSequenceId();
        // The data context sequence hands out the id and is then lowered by one. A sequence at -3
        // gives this plot -3 and leaves -4 for the next one.
        ApplicationBase.getDataContext().setSequenceId(id - 1);

        Plot newPlot = new Plot();
        newPlot.setId(id);
        newPlot.setName(name);
        newPlot.setDescription(area);
        if (crop != null) {
            newPlot.setCropId(crop.getId());
        }
        com.sylerio.plaguemanagement.model.Point location = new com.sylerio.plaguemanagement.model.Point();
        location.setType("Point");
        location.setCoordinates(new double[]{position.getX(), position.getY()});
        newPlot.setLocation(location);
        newPlot.setModified(1);
        newPlot.setEditable(true);
        // The plot is assigned to the shown route, if there is one.
        if (route != null) newPlot.setAssignedTo(route.getId());
        new Insert().into(Plot.class).values(newPlot).execute(ApplicationBase.getDataContext().plotSet);

        if (route != null) {
            List<Plot> elements = new ArrayList<Plot>(route.getPlotElementList() != null ? route.getPlotElementList() : new ArrayList<Plot>());
            elements.add(newPlot);
            route.setPlotElementList(elements);
            String order = route.getPlotOrder();
            // The id is appended to the order, so "4 9" becomes "4 9 -3" and an empty order
            // becomes "-3".
            route.setPlotOrder(order == null || order.isEmpty() ? "" + id : order + " " + id);
            route.setModified(1);
            route.setModificationDate(new Date().getTime());
            route.setStatus(2);
            // Modified, date and status 2 are set, as in the erase path, before the route is
            // saved.
            new Update(Route.class).set(route).execute(ApplicationBase.getDataContext().routeSet);
        } else if (plots != null) {
            // Without a route, the new plot joins the plot list if there is one.
            plots.add(newPlot);
        }

        // The plot counts as measured in the result and raises the device-created point count.
        addedIds.add(id);
        activeEditCount++;

        facade.clearDrawnFeatures();
        Vector routeLayer = (Vector) facade.mapFacade.getMap().getLayerByName(facade.getRouteLayerName());
        try {
            // A failure to build the feature is only logged, and the plot row stays saved.
            Feature plotFeature = facade.createPlotFeature(new CustomGeoJSON(), newPlot, null);
            if (routeLayer != null && plotFeature != null) {
                routeLayer.addFeature(plotFeature);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Leaves the create tool and shows the move and erase buttons, since a device-created
        // point now exists.
        switchToolMode(ToolMode.CREATEPOINT, null);
        if (btnMovePoint != null) btnMovePoint.setVisibility(View.VISIBLE);
        if (erasePointButton != null) erasePointButton.setVisibility(View.VISIBLE);
        facade.refreshRouteLayer(styleProvider, true);
    }

    /**
     * Styles a non-point feature. It takes the facade's filter style for the feature's display
     * value, but only for multi-style filters other than measure and monitoring. It uses
     * filter_disabled instead when the feature failed the active filter. The style is applied only
     * if it is registered among the map's feature types.
     */
    public void applyFeatureStyle(final Feature feature) {

    	if (feature != null && !(feature.getGeometry() instanceof Point)) {

            String featureFilterName = (String) feature.getAttributeValue("filter_name");
            Boolean isEnabled = (Boolean) feature.getAttributeValue(enabledAttributeName);

            String filterValue = null;
            // A display value is only taken for filters other than measure and monitoring, and
            // only for features whose filter is one of multiStyleFilterNames.
            if (activeFilterName != null) {
                if (!activeFilterName.equals(measureFilterName) && !activeFilterName.equals(monitoringFilterName)
                    && multiStyleFilterNames != null && multiStyleFilterNames.contains(featureFilterName)) {
                    filterValue = getFeatureDisplayValue(feature, activeFilterName);
                }
                if (activeFilterName.equals(monitoringFilterName)) {
                    Integer value = (Integer) feature.getAttributeValue(measurementCounterAttribute);
                    Integer maxCount = null;
                    String cropString = (String) feature.getAttributeValue(attributeName);
                    if (cropString != null) {
                        Long cropId = Long.parseLong(cropString);
                        maxCount = cropMeasurementCounts.get(cropId);
                    }
                    if (value == null || maxCount == null || maxCount <= 0) {
                        // Do nothing
                    } else if (value.intValue() == maxCount.intValue() && maxCount > 0) {
                        isEnabled = false;
                    } else {
                        isEnabled = true;
                    }
                }
            }

            String styleName = getFacade().getFilterStyleName(filterValue);

            // features excluded by the active filter get the disabled style
            if (featureFilterName != null) {
                Boolean filtered = (Boolean)feature.getAttributeValue("filtered");
                if (filtered != null && !filtered) {
                    styleName = "filter_disabled";
                }
            }

            if (styleName != null) {
                // Unknown or empty style names leave the feature's current style.
                if (!styleName.isEmpty() && !mapFacade._featureTypeList.isEmpty()
                        && mapFacade._featureTypeNameList.indexOf(styleName) > -1) {
                    Vector layer = feature.getLayer();
                    if (layer != null) {
                        // The type attribute is set before setFeatureStyle reads it.
                        feature.setAttribute(mapFacade._FeatureTypePropertyName, styleName);
                        layer.setFeatureStyle(feature, mapFacade._FeatureTypePropertyName, mapFacade._featureTypeList,
                                mapFacade._featureTypeNameList);
                    }
                }
            }
    	}

    }

    /**
     * Increments or decrements the measurement counter of the plot with the given id
     * and reports whether the highest counter of its crop changed.
     */
    public boolean updateMeasurementCount(Long plotId, Feature feature, boolean increment) {
        // A null id changes nothing and reports no change.
        if (plotId == null) {
            return false;
        }
        // With a single plot shown, that plot is used without checking the id. Otherwise the plot
        // is searched for in plots, then in loadedPlots.
        Plot target = plot;
        Integer counter = null;
        if (target == null && plots != null) {
            for (Plot candidate : plots) {
                if (candidate.getId().longValue() == plotId.longValue()) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target == null && loadedPlots != null && !loadedPlots.isEmpty()) {
            for (Plot candidate : loadedPlots) {
                if (candidate.getId().longValue() == plotId.longValue()) {
                    target = candidate;
                    break;
                }
            }
        }
        boolean maxChanged = true;
        if (target != null) {
            Integer previousMax = cropMeasurementCounts.get(target.cropId);
            if (increment) {
                // A counter of 2 becomes 3. With a crop maximum of 2, the maximum rises to 3 and a
                // change is reported.
                counter = ++target.measurementCounter;
                setCropMeasurementCount(target.cropId, counter.intValue());
            } else {
                // Decrementing recomputes the maximum: the single plot's counter, else the highest
                // counter among plots of that crop, else 0.
                counter = --target.measurementCounter;
                Long cropId = target.cropId;
                int maxCount;
                if (cropMeasurementCounts == null) {
                    cropMeasurementCounts = new HashMap<Long,Integer>();
                    maxCount = 0;
                } else if (plot != null) {
                    maxCount = plot.measurementCounter;
                } else {
                    maxCount = 0;
                    if (plots != null) {
                        // the highest counter among the plots of the same crop
                        for (Plot candidate : plots) {
                            if (candidate.getCropId().longValue() == cropId.longValue()
                                    && candidate.measurementCounter > maxCount) {
                                maxCount = candidate.measurementCounter;
                            }
                        }
                    }
                }
                cropMeasurementCounts.put(cropId, maxCount);
            }
            Integer newMax = cropMeasurementCounts.get(target.cropId);
            // Unchanged means both null or both equal, so 3 and 3 gives false while null and 2
            // gives true.
            if ((previousMax != null || newMax == null)
                    && (newMax == null || previousMax.intValue() == newMax.intValue())) {
                maxChanged = false;
            }
        } else {
            maxChanged = false;
        }
        if (counter == null) {
            // With no plot found, the feature gets 0.
            counter = 0;
        }
        if (feature != null) {
            feature.setAttribute(measurementCounterAttribute, counter);
        }
        return maxChanged;
    }

    public static Boolean getMapReadyFlag(final RouteMapBase instance) {
        return instance.mapReadyFlag;
    }

    public static void dispatchAction(final RouteMapBase instance, final ToolMode toolMode, final ToolMode actionId) {
    	instance.switchToolMode(toolMode, actionId);
    }

    public void dispatchAction(final ToolMode toolMode, final ToolMode actionId) {
    	switchToolMode(toolMode, actionId);
    }

    public static ViewGroup getContainerView(final RouteMapBase instance) {
        return instance.containerView;
    }

    /**
     * Counts saved measurements (positive id) whose plague equals the crop's plague id, plus one
     * if any unsaved measurement exists. Three saved measurements, two of them with the crop's
     * plague, plus one unsaved measurement give 3.
     */
    public int countPlagueMeasurements(final Plot plot, List<Entity> measurements) {
        ArrayList<Long> crops = new ArrayList<Long>(); // plague data is associated with crop

        boolean isUnsaved = false;

        if (plot.cropId != null) {
            crops.add(plot.cropId);
        }

        List<Object> plagues = null;

        Long plagueId = null;

        for (Entity entity : measurements) {
            Measurement measurement = (Measurement) entity;
            long id = measurement.getId();
            if (id > 0) {
                if (plagues == null ) plagues = new ArrayList<Object>();
                plagues.add(measurement.getPlague()); 
            } else if (!isUnsaved) {
                isUnsaved = true;
            }
        }

        if (!crops.isEmpty()) {
            // Only the plot's own crop is in the list, so at most one plague id is resolved.
            for (Long cropId : crops) {
                try {
                    List<Entity> cropPlagues = new Select().from(CropPlague.class)
                            .where("crop_id = " + cropId)
                            .execute(ApplicationBase.getDataContext().cropPlagueSet);
                    if (cropPlagues != null) {
                        plagueId = resolvePlagueId(cropPlagues);
                    }
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
            }
        }

        int plcnt = 0; // number of measurements for a given plague/plot/crop
        if (plagues != null) {
            plcnt = Collections.frequency(plagues, plagueId);
        }

        return (isUnsaved) ? plcnt+1 : plcnt;
    }

    /**
     * get(0) throws IndexOutOfBoundsException when no plot has the id, and LoadRouteTask catches
     * it.
     */
    public Plot loadPlotById(long swofi_id) {
        Plot plot = (Plot) new Select().from(Plot.class)
                .where("swofi_id = " + swofi_id)
                .execute(ApplicationBase.getDataContext().plotSet).get(0);

        refreshPlotMeasurements(plot);
        return plot;
    }

    public Plot refreshPlotMeasurements(Plot plot) {
        if (plot != null) {
            try {
                List<Entity> measurements = new Select().from(Measurement.class).where("swofi_plot_id=" + plot.getId())
                        .execute(ApplicationBase.getDataContext().measurementSet);
                int cnt = countPlagueMeasurements(plot, measurements);

                // Any count, including the extra one for unsaved measurements, counts as history.
                plot.hasMeasurementHistory = cnt != 0;
                plot.measurementCounter = cnt;
            } catch (AdaFrameworkException e) {
                // On a query failure both values are reset, and setCropMeasurementCount with 0
                // then changes nothing.
                plot.hasMeasurementHistory = false;
                plot.measurementCounter = 0;
                e.printStackTrace();
            }
            setCropMeasurementCount(plot.cropId, plot.measurementCounter);
        }
        return plot;
    }

    @Override
    public void showUserLocation(final Location location, final boolean linkIcons) {
        int resourceId;
        // The normal icon when linkIcons is true, and the stale icon otherwise.
        if (linkIcons) {resourceId = R.drawable.ic_user_normal; } else {resourceId = R.drawable.ic_user_stale;};

        facade.showUserLocation(this, location, resourceId, true);
    }

    /**
     * Saves the greatest monitoring counter for a given crop
     */
    public void setCropMeasurementCount(Long cropId, int measurementCounter) {
        //gather the highest plot max count
        Integer maxPlagueCount;
        // Only raises the stored value: a stored 2 with counter 3 becomes 3, and with counter 1 it
        // stays 2.
        if (cropMeasurementCounts == null ) {
            cropMeasurementCounts = new HashMap<Long,Integer>();
            maxPlagueCount = 0;
        } else {
            maxPlagueCount = cropMeasurementCounts.get(cropId);
            if (maxPlagueCount == null) maxPlagueCount = 0;
        }
        if (measurementCounter > maxPlagueCount) {
            cropMeasurementCounts.put(cropId, measurementCounter);
        }
    }

    /**
     * Updates the measurement counters of all the given plots
     */
    public void updatePlotMeasurementCounts(List<Plot> plots, List<Entity> measurements) {
        // Groups each measurement's plague by plot, keeping saved (positive id) and unsaved
        // measurements apart. It resolves one plague id per crop seen on the measurements. Each
        // plot's counter is then its number of saved measurements with that plague, plus one if it
        // has any unsaved measurement.
        HashMap<Long, List<Object>> cropPlagueMeasurements = new HashMap<Long, List<Object>>();
        HashMap<Long, List<Object>> cropPlagueMeasurementsUnsaved = new HashMap<Long, List<Object>>();

        ArrayList<Long> crops = new ArrayList<Long>(); // plague data is associated with crop

        for (Entity entity : measurements) {
            Measurement measurement = (Measurement) entity;
            Long plotId = measurement.getPlot();

            Long cropId = measurement.crop;

            if (cropId != null) { // New measurements has crop info on it
                if (!crops.contains(cropId)) {
                    crops.add(measurement.crop);
                }
            }

            List<Object> plagues;
            long id = measurement.getId();
            if (id > 0) {
                plagues = cropPlagueMeasurements.get(plotId);
                if (plagues == null) {
                    plagues = new ArrayList<Object>();
                    cropPlagueMeasurements.put(plotId, plagues);
                }
            } else {
                plagues = cropPlagueMeasurementsUnsaved.get(plotId);
                if (plagues == null) {
                    plagues = new ArrayList<Object>();
                    cropPlagueMeasurementsUnsaved.put(plotId, plagues);
                }
            }
            plagues.add(measurement.getPlague());
        }

        HashMap<Long, Long> cropPlagueIds = new HashMap<Long, Long>();

        if (!crops.isEmpty()) {
            for (Long cropId : crops) {
                try {
                    List<Entity> cropPlagues = new Select().from(CropPlague.class)
                            .where("crop_id = " + cropId)
                            .execute(ApplicationBase.getDataContext().cropPlagueSet);
                    if (cropPlagues != null) {
                        cropPlagueIds.put(cropId, resolvePlagueId(cropPlagues));
                    }
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
            }
        }

        for (final Plot plot : plots) {
            List<Object> plagues;
            Integer cnt = 0; // number of measurements for a given plague/plot/crop
            plagues = cropPlagueMeasurements.get(plot.getId());
            if (plagues != null) {
                // The plague id is looked up by the plot's crop in the map built from the
                // measurements' crops.
                cnt = Collections.frequency(plagues, cropPlagueIds.get(plot.cropId));
            }

            plagues = cropPlagueMeasurementsUnsaved.get(plot.getId());
            // Any number of unsaved measurements adds only one.
            if (plagues != null) cnt+=1;
            plot.hasMeasurementHistory = cnt != 0;
            plot.measurementCounter = cnt;
            setCropMeasurementCount(plot.cropId, cnt);
        }
    }

    @Override
    public void onFeatureSelectionChanged(final boolean status) {
    }

    @Override
    public boolean isFacadeReady() {
        // Delegates to the facade's own ready check.
        return facade.isReady();
    }

    /**
     * The plots and enclosures layer names become translated titles. Other names, and null, pass
     * through unchanged.
     */
    public String getLayerTitle(String layerName) {
        if (layerName != null) {
            int resId = 0;
            if (layerName.equals(RouteMapBase.enclosuresLayerName)) {
                resId = R.string.enclosures_layer_title;
            } else if (layerName.equals(RouteMapBase.plotsLayerName)) {
                resId = R.string.plots_layer_title;
            } else {
                return layerName;
            }

            layerName = getString(resId);
        }

        return layerName;
    }

    @Override
    public void handleLocationChange(final Location location) {
        // Same rule as onLocationUpdate: the first fix after mapReady only clears ignoreLocation.
        if (mapReady && !ignoreLocation) {
            getFacade().moveMapToLocation(location);
        }
        else if (mapReady) {
            ignoreLocation = false;
        }
    }
	
	public String mapName;
    
    /**
     * Sets the previous and next bottom margins for the current base type. With a scale tool, it
     * also shifts the tool and the scale and logo params by the difference between the normal and
     * Google margins. The argument is the previous type: a type of the other kind has its offset
     * undone first, and null means no offset was applied yet. With margins of 16 and 48 px, going
     * from NORMAL to GOOGLE adds 32 px to the scale tool's bottom margin.
     */
    public void updateBottomBarMargins(MapLayerController.BaseLayerType mapType){
    	if(this.mapType == MapLayerController.BaseLayerType.NORMAL){
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) prevPointButton.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);
    		prevPointButton.setLayoutParams(params);
    		
    		params = (RelativeLayout.LayoutParams) nextPointButton.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);
    		nextPointButton.setLayoutParams(params);
    		
    		if(contentView != null){
    			int scaleToolNormalMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_normal_margin_bottom);
    			int scaleToolGoogleMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_google_margin_bottom);
    			
    			// Leaving a Google type removes its offset from the scale and logo params.
    			if(mapType != null && mapType != MapLayerController.BaseLayerType.NORMAL){
    				scaleParams.bottomMargin -= scaleToolGoogleMarginBottomPx;
    				logoParams.bottomMargin -= scaleToolGoogleMarginBottomPx;
    			}
    			
    			// A null previous type adds only the normal offset.
    			if(mapType == null || mapType != MapLayerController.BaseLayerType.NORMAL){
	    			params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
	    			if(mapType != null) params.bottomMargin -= scaleToolGoogleMarginBottomPx;
	    			params.bottomMargin += scaleToolNormalMarginBottomPx;
	    			contentView.setLayoutParams(params);
	    			
	    			scaleParams.bottomMargin += scaleToolNormalMarginBottomPx;
	    			logoParams.bottomMargin += scaleToolNormalMarginBottomPx;
    			}
    			
    		}
    		
    	}
    	else{
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) prevPointButton.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);
    		prevPointButton.setLayoutParams(params);
    		
    		params = (RelativeLayout.LayoutParams) nextPointButton.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);
    		nextPointButton.setLayoutParams(params);
    		
    		if(contentView != null){
    			int scaleToolNormalMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_normal_margin_bottom);
    			int scaleToolGoogleMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_google_margin_bottom);
    			
    			// Leaving NORMAL removes its offset first.
    			if(mapType != null && mapType == MapLayerController.BaseLayerType.NORMAL){
    				scaleParams.bottomMargin -= scaleToolNormalMarginBottomPx;
    				logoParams.bottomMargin -= scaleToolNormalMarginBottomPx;
    			}
    			if(mapType == null || mapType == MapLayerController.BaseLayerType.NORMAL){
	    			scaleParams.bottomMargin += scaleToolGoogleMarginBottomPx;
	    			logoParams.bottomMargin += scaleToolGoogleMarginBottomPx;
	    			
	    			params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
	    			if(mapType != null) params.bottomMargin -= scaleToolNormalMarginBottomPx;
	    			params.bottomMargin += scaleToolGoogleMarginBottomPx;
	    			contentView.setLayoutParams(params);
    			}
    		}
    	}
    }
    
    /**
     * Three maptip layouts: one for the secondary point type, a copyable one for the plots and
     * enclosures layers, and a default one whose button opens the measure selector. Each button
     * reads the tapped view's tag when clicked, so the tag must be set by then.
     */
    public ViewGroup createMaptip(String featureTypeName){
    	ViewGroup maptipView = null;
    	
    	if(featureTypeName.equalsIgnoreCase(getString(R.string.constant_secondary_point_feature_type))){

    		maptipView = (ViewGroup) View.inflate(this, R.layout.maptip_secondary, null);
    	}
    	else if(featureTypeName.equalsIgnoreCase(plotsLayerName) || featureTypeName.equalsIgnoreCase(enclosuresLayerName)){
    		maptipView = (ViewGroup) View.inflate(this, R.layout.maptip_pac, null);
    		
    		View view = maptipView.findViewById(R.id.copy_btn);
    		view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Copy the tag text to the clipboard
					Activity activity = RouteMapBase.this;
					// The tag text is copied with an empty clip label.
					String text = v.getTag().toString();
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					if(clipboard != null){
						clipboard.setPrimaryClip(ClipData.newPlainText("", text));
						ConnectivityUtils.showMessage(activity, R.string.copied_to_clipboard_success);
					}
				}
			});
    	}
    	else {
    		maptipView = (ViewGroup) View.inflate(this, R.layout.maptip, null);
    		
    		View view = maptipView.findViewById(R.id.maptip_button);
    		view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					// The tag holds the plot id passed to openMeasure.
					openMeasure(tag.toString());
				}
			});
    	}
    	
		return maptipView;
    }
    
    /**
     * Passes the new size to the bitmap layers and resizes an open create dialog to the map height
     * plus the action bar, with its title bar as tall as the action bar. NORMAL maps are then
     * recentered on their own center.
     */
    public void onMapViewResized(int width, int height){
    	View container = mapView;
    	if(container == null){
    		// Nothing is done before the map view exists.
    		return;
    	}
    	
    	if(customPolygonRendering){
    		updateBitmapLayers(height, width);
    	}
    	
    	if(getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT){
    		if(customDialog != null && customDialog.isShowing()){
    			// Get the app bar height to calculate the title bar height
    			int actionBarHeight = 0;
    			
    			// The parent is cast without a check, so this path needs a RouteMapActivity
    			// parent.
    			ActionBar actionBar = ((RouteMapActivity)getParent()).getActivityActionBar();
    			if(actionBar != null){
    				actionBarHeight = actionBar.getHeight();
    			}
    			
    			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    			// A map 1600 px tall with a 112 px action bar gives a 1712 px dialog.
    			layoutParams.height = container.getHeight() + actionBarHeight;
    			layoutParams.width = container.getWidth();
    			
    			if(customDialog.getWindow() != null){
    				customDialog.getWindow().setAttributes(layoutParams);
    				
    				// Match the dialog title height to the app bar height
    				LinearLayout toolbar = (LinearLayout) customDialog.getWindow().findViewById(R.id.tool_custom_dialog_title);
    				if(toolbar != null){
    					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
    					params.height = actionBarHeight;
    					toolbar.setLayoutParams(params);
    				}
    			}
    		}
    	}
    	
    	if(mapType == MapLayerController.BaseLayerType.NORMAL){
    		// Only the NORMAL base layer is moved back to its own center after a resize.
    		getMap().moveTo(getMap().getCenter());
    	}
    }
    
    /**
     * A null message keeps the previous text. The dialog is shown only if it is hidden, and
     * nothing happens after release.
     */
    public void showProgress(String message){
    	if(progressDialog != null){
    		if(message != null){
    			progressDialog.setMessage(message);
    		}
    		if(!progressDialog.isShowing()){
    			progressDialog.show();
    		}
    	}
    }
	
	/**
	 * Returns a copy of filterNames, or null when there are none. LoadMapTask passes it to
	 * createPlotFeature.
	 */
	public List<String> getPlotIds(){
		List<String> plotIds = null;
		if(filterNames != null && !filterNames.isEmpty()){
			plotIds = new ArrayList<String>(filterNames);
		}
		return plotIds;
	}
	
	/**
	 * Opens the measure selector for the plot with the specified id
	 */
	public void openMeasure(String plotID){
		Intent intent = new Intent();
		Activity activity = this;
		// When hosted, the selector is started from the parent, so the result comes back through
		// it. The request code is MEASURE.ordinal(), which onActivityResult maps back.
		if(getParent() instanceof RouteMapActivity){
			activity = getParent();
		}
		
		intent.setClass(activity, MeasureSelector.class);
		intent.putExtra("plotID", plotID);

		activity.startActivityForResult(intent, MapTool.MEASURE.ordinal());
	}

	public void setOverlayVisible(boolean visible){
		// Null before setupMapView finds the toolbar.
		if (leftToolbar != null)
		{
			leftToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The value depends on the base layer type: normalMaxPlotsScale for NORMAL,
	 * googleMaxPlotsScale otherwise.
	 * Either may be null.
	 */
	public Double getCurrentScale(){
		// Used both as the value in the layer list title and as the threshold that disables layer
		// rows.
		if (mapType == MapLayerController.BaseLayerType.NORMAL)
		{
			return normalMaxPlotsScale;
		}
		else
		{
			return googleMaxPlotsScale;
		}
	}
	
	/**
	 * These four getters are public and overridable, so a subclass can change the point creation
	 * and load error texts.
	 */
	public int getErrorCreatingPointMessage(){
		return R.string.error_creating_new_poi_msg;
	}
	
	public int getErrorCreatingPointTitle(){
		return R.string.error_creating_new_poi_title;
	}
	
	public int getLoadAllPlotsErrorResource(){
		return R.string.load_all_plots_offline_error;
	}
	
	public int getLoadFilteredPlotsErrorResource(){
		return R.string.load_filtered_plots_offline_error;
	}
	
	@Override
	public MapEventHandler getLocatorMap(){
		// This map hands out no locator map.
		return null;
	}
    
    public void updateScaleText(){
    	if(messageView != null){
        	// The scale tool becomes visible on its first update.
        	if(hasDockView && contentView != null && contentView.getVisibility() != View.VISIBLE){
        		contentView.setVisibility(View.VISIBLE);
        	}
        	
    		double value = getMap().getMapScale();
    		// scaleFormat receives the map scale as a double.
    		messageView.setText(String.format(scaleFormat, value));
    	}
    }

	
	public boolean getIgnoreLocation(){
		return ignoreLocation;
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to the parent activity, so this activity must run inside one.
		getParent().onBackPressed();
	}
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Waits for the next layout, then under mapLock resizes the bitmap layers and an open
		// create dialog as onMapViewResized does. It removes itself, so it runs once per
		// configuration change.
		super.onConfigurationChanged(newConfig);
		
		final View container = mapView;
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

					synchronized(mapLock){
						if(customPolygonRendering){
							updateBitmapLayers(container.getHeight(), container.getWidth());
						}
						
						layoutReady.booleanValue();
						
						if (getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT && customDialog != null && customDialog.isShowing()){
							// Get the app bar height to calculate the title bar height
		            		int actionBarHeight = 0;
		            		
		            		ActionBar actionBar = ((RouteMapActivity)getParent()).getActivityActionBar();
		            		if(actionBar != null){
		            			actionBarHeight = actionBar.getHeight();
		            		}
		            		
		            		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		            		layoutParams.height = container.getHeight() + actionBarHeight;
		            		layoutParams.width = container.getWidth();
		            		
			            	customDialog.getWindow().setAttributes(layoutParams);
			            	
			            	// Match the dialog title height to the app bar height
			            	LinearLayout toolbar = (LinearLayout) customDialog.getWindow().findViewById(R.id.tool_custom_dialog_title);
			            	if(toolbar != null){
			            		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
			            		params.height = actionBarHeight;
			            		toolbar.setLayoutParams(params);
			            	}
		            	}
						
						// The listener removal method was renamed in API 16, so older devices use
						// the old name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			            } else {
			            	container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			            }	
					
				}
			}
		});

	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

    
    public void hideProgress(){
    	// Does nothing when the dialog is gone or already hidden.
    	if(progressDialog != null && progressDialog.isShowing()){
    		progressDialog.dismiss();
    	}
    }
    
    
    @Override
	public Dialog onCreateDialog(int id) {
        // Every dialog id goes through createLocationDialog.
        return createLocationDialog(id);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// A single always-shown menu item opens the base map dialog.
    	MenuItem layersItem = menu.add(R.string.alert_dialog_title_select_map);
    	layersItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	layersItem.setIcon(R.drawable.btn_layer);
    	layersItem.setTitle(R.string.act_title_layers);
    	layersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Errors while building the dialog are swallowed, and the tap still counts as
				// handled.
				try {
					showMapLayerDialog();
				} catch (Exception e) {
					// Ignored
				}
				return true;
			}
		});
    	return true;
    }
	
	/**
	 * The config flag is read once and cached in measurementToolsEnabled.
	 */
	public boolean isMeasurementToolsEnabled() {
		if(measurementToolsEnabled == null){
			measurementToolsEnabled =  getResources().getBoolean(R.bool.config_measurement_tools_enabled);
		}
		return measurementToolsEnabled;
	}
	
	/**
	 * The config flag is read once and cached in mapInfoEnabled.
	 */
	public boolean isMapInfoEnabled() {
		if(mapInfoEnabled == null){
			mapInfoEnabled =  getResources().getBoolean(R.bool.config_show_map_info);
		}
		return mapInfoEnabled;
	}
	
	public void updateBitmapLayers(int height, int width){
		// Nothing is updated after release, for a zero dimension, or when layers is null. Only
		// CustomVector layers get the size, height first.
		if(isReleased == true){
			return;
		}
		
		if(width != 0 && height != 0){
			// Update Layers
			if(layers != null)
				for(Layer layer : layers){
					if(layer instanceof CustomVector){
						((CustomVector)layer).updateBitmapReference(height, width);
					}
				}
		}
	}
    public String titleText;

    /**
     * Second loading stage. In the background it builds route layer features from the route, plot
     * or plot list that LoadRouteTask set, and computes an extent. Afterwards it shows the edit
     * buttons, falls back to NORMAL when offline, fits the view and reapplies the filter.
     */
    public static class LoadMapTask extends RouteMapTask<Void, Void, ExtentInfo> {

        public LoadMapTask(RouteMapBase self) {
            super(self);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            RouteMapBase self = mapRef.get();
            // Reuses the progress dialog from onCreate with a loading message.
            self.showProgress(self.getString(R.string.loading_map_data));
        }

        @Override
        public ExtentInfo doInBackground(Void... params) {
            RouteMapBase selfRef = mapRef.get();
            if (selfRef == null) return null;
            MapLayerController mapController;
            Extent routeExtent = null;
            // The branches follow LoadRouteTask, which sets only one of route, plot and plots.
            if (selfRef.route != null) {
                mapController = selfRef.getFacade();
                Route route = selfRef.route;
                List<String> plotIdsToLoad = selfRef.getPlotIds();
                String labelAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_json_title_attribute_name);
                String descriptionAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_json_description_attribute_name);
                String selectableAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_wmsclient_geoJSONStringSelectable);
                String navigableAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_wmsclient_geoJSONStringNavigable);
                String typeAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_wmsclient_geoJSONStringType);
                // The controller keeps the route, which handlePointAction later edits.
                mapController.route = route;
                final String WM_ProjSRC = "EPSG:4326";
                GeoJSON format = new CustomGeoJSON();
                ArrayList<Feature> routeFeatures = new ArrayList<>();
                ArrayList<Feature> overlayFeatures = new ArrayList<>();
                try {
                    String routeGeom = route.getDbGeometry();
                    // A blank geometry adds no route line, but the plots are still loaded.
                    if (routeGeom != null && !"".equals(routeGeom.trim())) {
                        JSONObject jRoute = new JSONObject(route.getDbGeometry());
                        // optJSONArray gives null when the coordinates member is missing, so no
                        // route feature is added but the plots are still loaded.
                        JSONArray coord = jRoute.optJSONArray(mapController.mapFacade.getMap().getContext().getString(R.string.constant_json_coordinates_name));
                        if (coord != null && coord.length() > 0) {
                            Geometry r = format.parseGeometry(jRoute, WM_ProjSRC);
                            NameValueList propertiesR = new NameValueList();
                            // The route line is neither selectable nor navigable, so previous and
                            // next skip it. Its id is "0".
                            propertiesR.addValue(selectableAttrName, false);
                            propertiesR.addValue(navigableAttrName, false);
                            propertiesR.addValue(typeAttrName, mapController.getStyleTypeFor(mapController.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringTypeRoute)));
                            propertiesR.addValue(labelAttrName, route.getName());
                            propertiesR.addValue(descriptionAttrName, route.getDescription());
                            Feature f = new Feature("0", r, propertiesR);
                            f.setTouchable(true);
                            routeFeatures.add(f);
                        }
                    }
                    List<Plot> routeProgressive = route.getPlotElementList();
                    try {
                        if (route.getPlotOrder() != null) {
                            String[] plotOrder = route.getPlotOrder().split(" ");
                            int nItems = plotOrder.length;
                            int nPlots = routeProgressive.size();
                            if (nItems == nPlots) {
                                List<Plot> org = new ArrayList<>();
                                for (int i = 0; i < nItems; i++) {
                                    // Reordering only happens when the order string has as many
                                    // space-separated ids as the route has plots. An id with no
                                    // matching plot, or a repeated one, would leave a plot out, so
                                    // the original order is kept then. For example, "12 7 3" over
                                    // plots {3, 7, 12} gives 12, 7, 3. A non-numeric token throws,
                                    // and the catch below keeps the original order.
                                    final long key = Long.valueOf(plotOrder[i]);
                                    for (Plot p : routeProgressive) {
                                        if (p.getId().longValue() == key) {
                                            org.add(p);
                                            break;
                                        }
                                    }
                                }
                                if (org.containsAll(routeProgressive)) routeProgressive = org;
                            }
                        }
                    } catch (Exception ignore) {}
                    // progIdx counts only plots that have a geometry, giving each plot's polygons
                    // their own index.
                    int progIdx = 0;
                    for (Plot plot : routeProgressive) {
                        // The list entry only supplies the id. The plot drawn is the controller's
                        // instance for that id, with its measurement counters.
                        plot = selfRef.refreshPlotMeasurements(mapController.getPlotById(plot.getId()));
                        Feature plotFeature = mapController.createPlotFeature(format, plot, plotIdsToLoad);
                        // Plot features go to the overlay list and are added after the polygons.
                        if (plotFeature != null) {
                            overlayFeatures.add(plotFeature);
                        }

                        String plotPoisStr = plot.getPois();
                        if (plotPoisStr != null && !plotPoisStr.isEmpty()) {
                            mapController.addFeaturesFromJson(overlayFeatures, plotPoisStr, plot.getId(), format);
                        }

                        String plotGeomStr = plot.getGeometry();
                        if (plotGeomStr != null && !plotGeomStr.isEmpty()) {
                            mapController.addPlotPolygonsFromJson(routeFeatures, plotGeomStr, plot, format, progIdx, mapController.getRouteLayerName(), false);
                            progIdx = progIdx + 1;
                        }
                    }
                }
                catch (Exception e) {
                    // A failure stops the remaining plots but keeps the features built so far.
                    Log.e(RouteMapBase.class.getName(), e.getMessage(), e);
                }
                // Polygons and the route line come first, with plot and point features after them.
                routeFeatures.addAll(overlayFeatures);
                mapController.loadRouteFeatures(mapController.getRouteLayerName(), routeFeatures);
                // The four bounding box values go to the Extent constructor in array order, tagged
                // EPSG:900913.
                double[] boundingBox = route.getBoundingBox();
                // The map extent is cloned so reprojecting it to EPSG:4326 for buildOfflineResolutions
                // leaves the map's own extent untouched.
                Extent toProjectedExtent = mapController.mapFacade.getMap().getExtent().clone();
                if (toProjectedExtent.getProjection() != null && toProjectedExtent.getProjection().compareTo(WM_ProjSRC) != 0) {
                    toProjectedExtent.changeProjection(WM_ProjSRC);
                }
                // Offline resolutions are built from the current extent in degrees and the current
                // zoom.
                mapController.buildOfflineResolutions(toProjectedExtent, mapController.mapFacade.getMap().getZoomLvl());
                routeExtent = null;
                if (boundingBox != null) {
                    routeExtent = new Extent(boundingBox[0], boundingBox[1], boundingBox[2], boundingBox[3], "EPSG:900913");
                }
            }
            else if (selfRef.plot != null) {
                mapController = selfRef.getFacade();
                Plot plot = selfRef.plot;
                // editable lets handlePointAction delete a plot from the database when no route is
                // shown.
                mapController.editable = true;
                final String WM_ProjSRC = "EPSG:4326";
                GeoJSON format = new CustomGeoJSON();
                ArrayList<Feature> routeFeatures = new ArrayList<>();
                ArrayList<Feature> overlayFeatures = new ArrayList<>();
                Feature feature = null;
                Coordinates plotCenter = null;
                try {
                    feature = mapController.createPlotFeature(format, plot, null);
                    if (feature != null) {
                        overlayFeatures.add(feature);
                    }
                    String plotPoisStr = plot.getPois();
                    if (plotPoisStr != null && !plotPoisStr.isEmpty()) {
                        mapController.addFeaturesFromJson(overlayFeatures, plotPoisStr, plot.getId(), format);
                    }
                    String plotGeomStr = plot.getGeometry();
                    if (plotGeomStr != null && !plotGeomStr.isEmpty()) {
                        String routeLayerName = mapController.getRouteLayerName();
                        mapController.addPlotPolygonsFromJson(routeFeatures, plotGeomStr, plot, format, 0, routeLayerName, false);
                    }
                }
                catch (Exception e) {
                    Log.e(RouteMapBase.class.getName(), e.getMessage(), e);
                }
                routeFeatures.addAll(overlayFeatures);
                mapController.loadRouteFeatures(mapController.getRouteLayerName(), routeFeatures);
                // The extent center comes from the feature's bounds, or else from its geometry's
                // bounds.
                if (feature != null) {
                    Extent featureExtent = null;
                    if (feature.getBounds() != null) {
                        featureExtent = feature.getBounds();
                        plotCenter = featureExtent.getCenter();
                    }
                    else if (feature.getGeometry() != null && feature.getGeometry().getBounds() != null) {
                        featureExtent = feature.getGeometry().getBounds();
                        plotCenter = featureExtent.getCenter();
                    }
                }
                // Falls back to the plot's stored location, in degrees.
                if (plotCenter == null) {
                    if (plot != null && plot.getLocation() != null) {
                        plotCenter = new Coordinates(plot.getLocation().x, plot.getLocation().y, WM_ProjSRC);
                    }
                }

                Extent plotExtent = null;
                if (plotCenter != null) {
                    // A zero-size extent, which onPostExecute treats as a point to move to.
                    plotExtent = new Extent(plotCenter.getX(), plotCenter.getY(), plotCenter.getX(), plotCenter.getY(), plotCenter.getProjection());
                }
                else if (plot.getMapImage() != null) {
                    // Without any center, the map image's bounding box is used, in EPSG:900913.
                    double[] bb = plot.getMapImage().getBoundingGeometry().getBoundingBox();
                    plotExtent = new Extent(bb[0], bb[1], bb[2], bb[3], "EPSG:900913");
                }

                Extent toProjectedExtent = mapController.mapFacade.getMap().getExtent().clone();
                if (toProjectedExtent.getProjection() != null && toProjectedExtent.getProjection().compareTo(WM_ProjSRC) != 0) {
                    toProjectedExtent.changeProjection(WM_ProjSRC);
                }
                mapController.buildOfflineResolutions(toProjectedExtent, mapController.mapFacade.getMap().getZoomLvl());
                routeExtent = plotExtent;
            }
            else if (selfRef.plots != null) {
                mapController = selfRef.getFacade();
                List<Plot> plots = selfRef.plots;
                List<String> plotIdsToLoad = selfRef.getPlotIds();
                mapController.editable = true;
                final String WM_ProjSRC = "EPSG:4326";
                GeoJSON format = new CustomGeoJSON();
                ArrayList<Feature> routeFeatures = new ArrayList<>();
                ArrayList<Feature> overlayFeatures = new ArrayList<>();
                Extent finalExtent = null;
                int progIdx = 0;
                for (Plot plot : plots) {
                    try {
                        Feature feature = mapController.createPlotFeature(format, plot, plotIdsToLoad);
                        if (feature != null) {
                            overlayFeatures.add(feature);
                        }

                        String plotPoisStr = plot.getPois();
                        if (plotPoisStr != null && !plotPoisStr.isEmpty()) {
                            mapController.addFeaturesFromJson(overlayFeatures, plotPoisStr, plot.getId(), format);
                        }

                        String plotGeomStr = plot.getGeometry();
                        if (plotGeomStr != null && !plotGeomStr.isEmpty()) {
                            // The index advances even when loading this plot's geometry fails
                            int plotIdx = progIdx;
                            progIdx = progIdx + 1;
                            mapController.addPlotPolygonsFromJson(routeFeatures, plotGeomStr, plot, format, plotIdx, mapController.getRouteLayerName(), true);
                        }

                        // Extents are merged with a union. Plots without an extent fall back to
                        // their map image box.
                        Extent featureExtent = mapController.getFeatureExtent(feature, plot);
                        if (featureExtent != null) {
                            if (finalExtent != null) {
                                finalExtent = ResourceUtils.unionExtent(finalExtent, featureExtent);
                            }
                            else {
                                finalExtent = featureExtent;
                            }
                        }
                        else {
                            if (plot.getMapImage() != null) {
                                double[] bb = plot.getMapImage().getBoundingGeometry().getBoundingBox();
                                if (finalExtent != null) {
                                    finalExtent = ResourceUtils.unionExtent(finalExtent, new Extent(bb[0], bb[1], bb[2], bb[3], "EPSG:900913"));
                                } else {
                                    finalExtent = new Extent(bb[0], bb[1], bb[2], bb[3], "EPSG:900913");
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        // A failing plot is skipped and the others still load.
                        Log.e(RouteMapBase.class.getName(), e.getMessage(), e);
                    }
                }
                routeFeatures.addAll(overlayFeatures);
                mapController.loadRouteFeatures(mapController.getRouteLayerName(), routeFeatures);
                Extent toProjectedExtent = mapController.mapFacade.getMap().getExtent().clone();
                if (toProjectedExtent.getProjection() != null && toProjectedExtent.getProjection().compareTo(WM_ProjSRC) != 0) {
                    toProjectedExtent.changeProjection(WM_ProjSRC);
                }
                mapController.buildOfflineResolutions(toProjectedExtent, mapController.mapFacade.getMap().getZoomLvl());
                routeExtent = finalExtent;
            }
            ExtentInfo rv = new ExtentInfo();
            rv.extent = routeExtent;
            // The label is always null here, so onPostExecute never finishes the activity on this
            // path.
            rv.label = null;
            return rv;
        }

        @Override
        public void onPostExecute(ExtentInfo info) {
            super.onPostExecute(info);
            RouteMapBase self = mapRef.get();
            if (self == null) return;
            self.hideProgress();
            // A label means a load error: a toast is shown, the result is set and the activity
            // finishes.
            if (info != null && info.label != null) {
                Toast.makeText(self.getApplicationContext(), info.label, Toast.LENGTH_LONG).show();
                self.finishWithResult();
                self.finish();
            }
            else {
                // Move and erase only show when device-created points exist.
                if (self.creationEnabled) {
                    self.setOverlayVisible(true);
                    if (self.createPointButton != null) {
                        self.createPointButton.setVisibility(View.VISIBLE);
                    }
                    if (self.btnMovePoint != null) {
                        self.btnMovePoint.setVisibility((self.activeEditCount > 0) ? View.VISIBLE : View.GONE);
                    }
                    if (self.erasePointButton != null) {
                        self.erasePointButton.setVisibility((self.activeEditCount > 0) ? View.VISIBLE : View.GONE);
                    }
                }
                if (self.mapInfoButton != null) {
                    self.mapInfoButton.setVisibility(View.VISIBLE);
                }
                // Offline, the NORMAL base layer is forced before the map is positioned.
                if (!ConnectivityUtils.isNetworkAvailable(self)) {
                    self.setMapType(MapLayerController.BaseLayerType.NORMAL);
                }
                if (info != null && info.extent != null) {
                    // A zero-size extent is a point, and the map moves there with a zoom argument
                    // of -1.
                    if (info.extent.getMinX() == info.extent.getMaxX() && info.extent.getMinY() == info.extent.getMaxY()) {
                        self.getFacade().moveMapTo(info.extent.getMinX(), info.extent.getMinY(), info.extent.getProjection(), -1);
                    } else {
                        MapLayerController mapController = self.getFacade();
                        boolean isGoogleBaseLayer = mapController.getMapFacade().getMap().getBaseLayer() instanceof Google;
                        Extent extent = info.extent.clone();
                        // An extent without a projection is taken as EPSG:4326 and reprojected to
                        // the map's projection.
                        String extentProjection = extent.getProjection() == null ? "EPSG:4326" : extent.getProjection();
                        String mapProjection = mapController.getMapFacade().getMap().getProjection();
                        if (!mapProjection.equals(extentProjection)) {
                            extent.changeProjection(mapProjection);
                        }
                        if (!isGoogleBaseLayer) {
                            double[] centerArray = extent.getCenterArray();
                            // Starts at the zoom the map suggests for the extent and zooms out one
                            // level at a time until the view at that resolution contains the whole
                            // extent, stopping at level 0. A suggestion of 15 for an extent that
                            // fits only at 13 ends at 13.
                            int zoomForExtent = mapController.getMapFacade().getMap().getZoomForExtent(extent);
                            double[] viewBounds = mapController.getMapFacade().getMap().calculateBoundsArray(centerArray[0], centerArray[1],
                                    ((Double) mapController.getMapFacade().getMap().getResolutions().get(zoomForExtent)).doubleValue(),
                                    mapController.getMapFacade().getMap().getHeight(), mapController.getMapFacade().getMap().getWidth());
                            // Zoom out until the whole extent fits in the view
                            while (zoomForExtent > 0 && !Extent.contains(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3], mapProjection,
                                    extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY(), mapProjection)) {
                                zoomForExtent--;
                                viewBounds = mapController.getMapFacade().getMap().calculateBoundsArray(centerArray[0], centerArray[1],
                                        ((Double) mapController.getMapFacade().getMap().getResolutions().get(zoomForExtent)).doubleValue(),
                                        mapController.getMapFacade().getMap().getHeight(), mapController.getMapFacade().getMap().getWidth());
                            }
                            mapController.getMapFacade().getMap().moveTo(centerArray[0], centerArray[1], zoomForExtent);
                        } else {
                            double[] centerArray = extent.getCenterArray();
                            // LatLng takes degrees, so the bounds are read from an EPSG:4326 copy.
                            Extent latLngExtent = extent.clone();
                            latLngExtent.changeProjection("EPSG:4326");
                            CameraUpdate update;
                            // With a known map size the bounds are fitted with padding 0. Before
                            // layout, the candidate size is passed explicitly, because
                            // newLatLngBounds needs a size when the map is not laid out yet.
                            if (mapController.getMapWidth() != 0 && mapController.getMapHeight() != 0) {
                                // LatLng takes latitude first, so the Y values come before the X
                                // values.
                                LatLngBounds bounds = new LatLngBounds(new LatLng(latLngExtent.getMinY(), latLngExtent.getMinX()),
                                        new LatLng(latLngExtent.getMaxY(), latLngExtent.getMaxX()));
                                update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                            } else {
                                LatLngBounds bounds = new LatLngBounds(new LatLng(latLngExtent.getMinY(), latLngExtent.getMinX()),
                                        new LatLng(latLngExtent.getMaxY(), latLngExtent.getMaxX()));
                                int candidateWidth = mapController.getMapFacade().getMap().getCandidateWidth();
                                int candidateHeight = mapController.getMapFacade().getMap().getCandidateHeight();
                                update = CameraUpdateFactory.newLatLngBounds(bounds, candidateWidth, candidateHeight, 0);
                            }
                            mapController.getMapFacade().getMap().getGoogleView().getGoogleMapObject().getGoogleMap().moveCamera(update);
                            // The resulting Google zoom is mapped to a resolution index, so the
                            // library map follows the same center and zoom.
                            int resolutionIndexForGoogleZoom = mapController.getMapFacade().getMap().getGoogleView()
                                    .getResolutionIndexForGoogleZoom(mapController.getMapFacade().getMap().getGoogleView().getGoogleMapObject().getZoom());
                            mapController.getMapFacade().getMap().moveTo(centerArray[0], centerArray[1], resolutionIndexForGoogleZoom);
                        }
                    }
                }
                if (self.filterEnabled && self.activeFilterName != null && !self.activeFilterName.isEmpty()) {
                    // The filter is reapplied now that the route layer holds features, since
                    // setActiveFilter only marks features that exist.
                    self.setActiveFilter(self.activeFilterName, self.filteredValues);
                }
            }
        }
    }
	
	public boolean professionalShared = false;
	
	public boolean saveChanges = false;

	public boolean optionEnabled = true;

	public boolean stateFlag;

	public TextView infoTextView;
	
	public String routeLabel;

	// El mapa de todos los nombres de filtros con su listado de valores de color por estilo de parcela (PlotPolygonStyle)
	public HashMap<String, List<Integer>> filterColors;
	
	/**
	 * First loading stage: reads the route, plot list or single plot from the database, counts
	 * device-created points, loads crops when creation is enabled and prepares the filter lists.
	 * onPostExecute either finishes with the error message, or wires the filter buttons, forces a
	 * redraw, shows the offline image and starts LoadMapTask.
	 */
	public static class LoadRouteTask extends RouteMapTask<Void, Object, String> {
		
		public LoadRouteTask(RouteMapBase context) {
			super(context);
		}	
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			RouteMapBase mapViewer = mapRef.get();

			// Shows the shared progress dialog with the loading message.
			mapViewer.showProgress(mapViewer.getString(R.string.loading_map_data));
		}
		
		@Override
		public String doInBackground(Void... params) {
			RouteMapBase mapViewer = mapRef.get();
			if (mapViewer == null) return null;
			// The intent is read again here for creation_enabled.
			Intent intent = mapViewer.getIntent();

			//Si no hay especificado ruta
			if (mapViewer.routeId == null) {
				
				//Si no hay especificado parcela tampoco
				if (mapViewer.plotId == null) {
					return mapViewer.getString(R.string.load_plot_list_error);
					
				} else {					

					// Si se ha indicado un listado de parcelas a cargar, se carga el registro de cada parcela de los indicados.
					if 
					(
						(mapViewer.plotId == -1)
						&&
						(mapViewer.plotIds != null) 
					) {
							try {
								mapViewer.plots = mapViewer.loadPlots(mapViewer.plotIds);
								// creation_enabled is read only after the load succeeds.
								if (intent != null) mapViewer.creationEnabled = intent.getBooleanExtra("creation_enabled", false);
							} catch (AdaFrameworkException objetoExcepcion) {
								mapViewer.plots = null;
								objetoExcepcion.printStackTrace();
							}
							// A null or empty list ends loading with the list error.
							if (mapViewer.plots == null || mapViewer.plots.isEmpty()) {
								return mapViewer.getString(R.string.load_plot_list_error);
							} else {
								// PlotsLoadedRunnable runs on the UI thread while this task
								// continues.
								mapViewer.runOnUiThread(new PlotsLoadedRunnable(mapViewer));
							
		            			 for(Plot mTouchedPlot:mapViewer.plots){
		            				 if(mTouchedPlot.getId()<0){
		            					 // Negative ids mark device-created points, the only ones
		            					 // the erase tool accepts. A positive count lets the move
		            					 // and erase buttons show.
		            					 mapViewer.activeEditCount++;
		            				 }
		            			 }
								
							}
																
					} else {

						//Caso usual, cuando solo se especifica una parcela
						try {
							// loadPlotById throws IndexOutOfBoundsException for an unknown id,
							// which is caught here.
							mapViewer.plot = mapViewer.loadPlotById(mapViewer.plotId);
							if (intent != null) mapViewer.creationEnabled = intent.getBooleanExtra("creation_enabled", false);
						} catch (AdaFrameworkException | IndexOutOfBoundsException objetoExcepcion) {
							mapViewer.plot = null;
							objetoExcepcion.printStackTrace();
						}
						if (mapViewer.plot == null) {
							// The message ends with the id, for example the plot error text
							// followed by 42.
							return mapViewer.getString(R.string.load_plot_error)+" "+mapViewer.plotId;
						} else {
							mapViewer.runOnUiThread(new PlotLoadedRunnable(mapViewer));
						
	            			 if(mapViewer.plot.getId()<0){
	            				 mapViewer.activeEditCount++;
	            			 }
						
						}
						
					}
				}
				
			} else {
				
				try {
					mapViewer.route = (Route)
						new Select().
						from(Route.class).
						where("swofi_id = "+mapViewer.routeId).
						execute(ApplicationBase.getDataContext().routeSet).get(0);
					// get(0) on an empty result throws and leaves route null, which gives the
					// route error.
					if (intent != null) mapViewer.creationEnabled = intent.getBooleanExtra("creation_enabled", false);
				} catch (AdaFrameworkException | IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				if (mapViewer.route == null) {
					return mapViewer.getString(R.string.load_route_error)+" "+mapViewer.routeId;
				} else {
					mapViewer.runOnUiThread(new RouteLoadedRunnable(mapViewer));
					
					// Device-created points are counted only for a route marked modified (1).
					if(mapViewer.route.getModified()==1 && mapViewer.route.getPlotElementList() != null && !mapViewer.route.getPlotElementList().isEmpty()){
							
            			 for(Plot mTouchedPlot:mapViewer.route.getPlotElementList()){
            				 if(mTouchedPlot.getId()<0){
            					 mapViewer.activeEditCount++;
            				 }
            			 }
            			 
					}
					
				}
			}
			
			// Si se han permitido opciones de edición, se cargan todos los cultivos disponibles
			if (mapViewer.creationEnabled) {
				// All crops are loaded only when creation is enabled, since the create dialog
				// needs them.
				ObjectSet<Crop> cropSet = ApplicationBase.getDataContext().cropSet;
				try {
					mapViewer.crops =
							new Select().
							from(Crop.class).
							execute(cropSet);
				} catch (AdaFrameworkException e) {
					e.printStackTrace();
					mapViewer.crops = null;
				}
				mapViewer.cropVarietiesBySpecies = new HashMap<String, List<String>>();
				mapViewer.cropsByKey = new HashMap<String, Crop>();
				if (mapViewer.crops != null) {
					for (Entity entity :  mapViewer.crops) {
						Crop crop = (Crop) entity;
						String speciesKey = crop.species + "-" + crop.speciesId;
						String varietyKey = (crop.variety != null ? (crop.variety + "-" + crop.varietyId) : "-");
						// Each species keeps a list of distinct variety keys with "-" first. A
						// crop repeating a species and variety is skipped before it reaches
						// cropsByKey, so the first such crop wins.
						if (mapViewer.cropVarietiesBySpecies.containsKey(speciesKey)) {
							// Arrays.asList gives a fixed-size list, so an existing entry is
							// copied into a new ArrayList before adding to it.
							ArrayList<String> varietyList = new ArrayList<String>(mapViewer.cropVarietiesBySpecies.get(speciesKey));
							if (varietyList.contains(varietyKey)) {
								continue;
							}
							if (varietyKey.equals("-")) {
								varietyList.add(0, varietyKey);
							} else {
								varietyList.add(varietyKey);
							}
							mapViewer.cropVarietiesBySpecies.put(speciesKey, varietyList);
						} else {
							mapViewer.cropVarietiesBySpecies.put(speciesKey, Arrays.asList(new String[] { varietyKey }));
						}
						mapViewer.cropsByKey.put(speciesKey + "-" + varietyKey, crop);
					}
				}
			}
			
			if (mapViewer.filterEnabled) {
				mapViewer.categoryByName = new HashMap<String, String>();
				mapViewer.filterValues = new HashMap<String, List<String>>();
				mapViewer.filterColors = new HashMap<String, List<Integer>>();
				mapViewer.filterNames = Arrays.asList(mapViewer.getResources().getStringArray(R.array.filter_names));
				mapViewer.multiStyleFilterNames = Arrays.asList(mapViewer.getResources().getStringArray(R.array.filter_multi_style_names));
				mapViewer.cropNames = Arrays.asList(mapViewer.getResources().getStringArray(R.array.fixed_option_selection_filter_names));
				try {
					String initialFilterName = mapViewer.getString(R.string.config_initial_filter_selected);
					// The initial filter must be one of the configured filter names.
					if (mapViewer.filterNames.contains(initialFilterName)) {
						String[] initialFilterValues = mapViewer.getResources().getStringArray(R.array.config_initial_filter_values_selected);
						if (initialFilterValues.length > 0) {
							mapViewer.activeFilterName = initialFilterName;
							// A single config_all_filter_values entry means every value of that
							// filter, taken from getFilterValues. Otherwise the configured values
							// are used as given.
							mapViewer.filteredValues = 
									(
										(initialFilterValues.length == 1 && initialFilterValues[0].equals(mapViewer.getString(R.string.config_all_filter_values)))
										? 
										new ArrayList<String>(mapViewer.getFilterValues(mapViewer.activeFilterName)) 
										: 
										new ArrayList<String>(Arrays.asList(initialFilterValues))
									);
						}
					}
				} catch (Exception error2) {
					error2.printStackTrace();
				}
				// Se rellenan las listas de valores para todos los posibles filtros
				for (String filterName : mapViewer.filterNames) {
					// Builds the value list for every filter, which also fills categoryByName for
					// the crop filter.
					mapViewer.filterValues.put(filterName, mapViewer.getFilterValues(filterName));
					List<Integer> colors = new ArrayList<Integer>();
					boolean multi = false;
					// Colors: three for the measure filter, two for monitoring, eight for
					// multi-style filters, one for other filters, and none for the excluded
					// filter.
					if (filterName.equals(mapViewer.measureFilterName)) {
						colors.add(R.color.plot_polygon_generic);
						colors.add(R.color.plot_polygon_half_measured);
						colors.add(R.color.plot_polygon_measured);
					} else if (filterName.equals(mapViewer.monitoringFilterName)) {
						colors.add(R.color.plot_polygon_generic);
						colors.add(R.color.plot_polygon_measured);
					} else if (!filterName.equals(mapViewer.excludedFilterName)) {
						multi = (mapViewer.multiStyleFilterNames != null && mapViewer.multiStyleFilterNames.contains(filterName));
						if (multi) {
							colors.add(R.color.filter_polygon_0);
							colors.add(R.color.filter_polygon_1);
							colors.add(R.color.filter_polygon_2);
							colors.add(R.color.filter_polygon_3);
							colors.add(R.color.filter_polygon_4);
							colors.add(R.color.filter_polygon_5);
							colors.add(R.color.filter_polygon_6);
							colors.add(R.color.filter_polygon_7);
						} else {
							colors.add(R.color.plot_polygon_generic);
						}
					}
					mapViewer.filterColors.put(filterName, colors);
				}
			}

			// Null tells onPostExecute that loading succeeded.
			return null;
		}
		
		@Override
		public void onPostExecute(String error) {
			super.onPostExecute(error);

			RouteMapBase mapViewer = mapRef.get();
			if (mapViewer == null) return;
			mapViewer.hideProgress();
			if (error != null) {
				// An error is shown as a toast, the result is set and the activity finishes.
				Toast.makeText(mapViewer.getApplicationContext(), error, Toast.LENGTH_LONG).show();
				mapViewer.finishWithResult();
				mapViewer.finish();
			} else {

				// Se activa o no el botón de filtros
				if (mapViewer.filterEnabled) {
					mapViewer.setOverlayVisible(true);
					if (mapViewer.btnFilter != null) {
						mapViewer.btnFilter.setVisibility(View.VISIBLE);
						mapViewer.btnFilter.setAlpha(mapViewer.buttonAlpha);
						mapViewer.btnFilter.setClickable(true);
						// Filter buttons are wired only when filters are enabled, and their
						// listeners receive this viewer.
						mapViewer.btnFilter.setOnClickListener(new FilterClickListener(mapViewer));
					}
					if (mapViewer.btnFilterRemove != null) {
						mapViewer.btnFilterRemove.setAlpha(mapViewer.buttonAlpha);
						mapViewer.btnFilterRemove.setClickable(true);
						mapViewer.btnFilterRemove.setOnClickListener(new FilterRemoveClickListener(mapViewer));
					}
				}

				// Se cambia el zoom y el centro del mapa y se restauran para forzar su refresco
				int zoomLvl = mapViewer.getFacade().getMapFacade().getMap().getZoomLvl();
				// Zooms one level in, or out at the last level, and then back, so at level 10 of
				// 20 it goes to 11 and returns to 10.
				mapViewer.getFacade().getMapFacade().getMap().zoomTo(zoomLvl<mapViewer.getFacade().getMapFacade().getMap().getNumZoomLevels() ? zoomLvl+1 : zoomLvl-1);
				mapViewer.getFacade().getMapFacade().getMap().zoomTo(zoomLvl);
				Coordinates coordinates = new Coordinates(mapViewer.getFacade().getMapFacade().getMap().getCenter());
				// The center is nudged by 1% of each coordinate and moved back, for example from
				// (200000, 4800000) to (202000, 4848000) and back.
				mapViewer.getFacade().getMapFacade().getMap().moveTo(coordinates.getX()+(coordinates.getX()*0.01), coordinates.getY()+(coordinates.getY()*0.01), coordinates.getProjection());
				mapViewer.getFacade().getMapFacade().getMap().moveTo(coordinates.getX(), coordinates.getY(), coordinates.getProjection());

				if (mapViewer.route != null) {
					MapImage mapImage = null;
					String dbBoundingGeometry = ((mapViewer.route.getMapImage() != null) ? mapViewer.route.getMapImage().getDbBoundingGeometry() : null);
					// Without a stored bounding geometry, only the route's bounding box is shown
					// as the offline extent. Otherwise the map image row is reloaded by id,
					// falling back to the route's own copy on a query error.
					if (dbBoundingGeometry == null || "".equals(dbBoundingGeometry)) {
						mapViewer.getFacade().showOfflineImageExtent(mapViewer.route.getBoundingBox());
					} else {
						try {
							
							mapImage = mapViewer.route.getMapImage();
							
							List<Entity> mapImages = 
									new Select().
									from(MapImage.class).
									where("swofi_id = "+mapViewer.route.getMapImage().getId()).
									execute(ApplicationBase.getDataContext().mapImageSet);
							
							if (mapImages != null && !mapImages.isEmpty()) {
								mapImage = (MapImage) mapImages.get(0);
							}
						} catch (AdaFrameworkException e) {
							mapImage = mapViewer.route.getMapImage();
							e.printStackTrace();
						}
						mapViewer.getFacade().showOfflineImage(mapImage);
					} 
				} else {
					if (mapViewer.plot != null) {
						MapImage mapImage = null;
						String dbBoundingGeometry = ((mapViewer.plot.getMapImage() != null) ? mapViewer.plot.getMapImage().getDbBoundingGeometry() : null);
						if (dbBoundingGeometry == null || "".equals(dbBoundingGeometry)) {
							
							// A plot without a map image geometry shows a zero-size offline extent
							// at its location.
							mapViewer.getFacade().showOfflineImageExtent(new double[] {mapViewer.plot.getLocation().x, mapViewer.plot.getLocation().y, mapViewer.plot.getLocation().x, mapViewer.plot.getLocation().y});
							
						} else {
							try {
								
								mapImage = mapViewer.plot.getMapImage();
								
								List<Entity> mapImages = 
										new Select().
										from(MapImage.class).
										where("swofi_id = "+mapViewer.plot.getMapImage().getId()).
										execute(ApplicationBase.getDataContext().mapImageSet);
				
								if (mapImages != null && !mapImages.isEmpty()) {
									mapImage = (MapImage) mapImages.get(0);
								}
							} catch (AdaFrameworkException e) {
								mapImage = mapViewer.plot.getMapImage();
								e.printStackTrace();
							}
							mapViewer.getFacade().showOfflineImage(mapImage);
						}
					}
				}

				// Sets GOOGLE_HYBRID, replacing the NORMAL type that setupMapView set. LoadMapTask
				// switches to NORMAL when offline.
				mapViewer.mapType = MapLayerController.BaseLayerType.GOOGLE_HYBRID;
				mapViewer.getFacade().changeMapBaseLayer(mapViewer.mapType);
				
				// null tells updateBottomBarMargins that no margin offset has been applied yet.
				mapViewer.updateBottomBarMargins(null);

				// Feature loading runs in a second task once the entities are in place.
				new LoadMapTask(mapViewer).execute(new Void[0]);
				
			}
		}
	}
}
