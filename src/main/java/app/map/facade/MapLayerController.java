/*
 * Manages the map's vector layers and editing tools for plots and routes. It creates layers on
 * demand, switches between point drawing, moving, erasing and measuring tools, and resizes markers
 * and lines as the map resolution changes. It also loads plot and enclosure polygons for the
 * visible extent through cancellable background requests, and writes moved points back to the
 * database. The active tool lives in toolActive, which both the custom selection strategy and
 * getFeatureStyleType read, so activateTool and deactivateTool must bracket any tool use. Loading
 * state is shared by all layers through activeRequest, requestId, loadingLayer, lastLoadedExtent
 * and dataExtentLoaded, and request callbacks compare their id with requestId to drop stale
 * answers. appInterface must be assigned before styles refresh or layers load, because those paths
 * call getAppInterface() without a null check.
 */
package app.map.facade;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import common.app.utils.ConnectivityUtils;
import app.map.OfflinePlotLoader;
import app.map.OnlinePlotLoader;
import app.map.ResourceUtils;
import app.map.data.request.DataRequest;
import app.map.data.request.RequestHandle;
import app.map.core.facade.MapLayer;

import geo.json.model.JsonFeature;
import geo.json.model.JsonFeatureCollection;
import geo.json.model.JsonFeatureParser;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.CustomFeature;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.control.MeasureArea;
import com.android.gsl_map_lib.control.MeasureDistance;
import com.android.gsl_map_lib.control.MoveFeature;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.format.CustomGeoJSON;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.CustomVector;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.android.gsl_map_lib.strategy.SelectFeatures;
import com.sylerio.plaguemanagement.Application;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;
import com.mobandme.ada.q.Update;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps all controller state in public fields that outside code can read or replace directly. The
 * constructor attaches the drawn-features layer and the draw, move and measure controls to the
 * map, so an instance is bound to the Facade it was built with.
 */
public abstract class MapLayerController {

    /**
     * Callbacks into the host map screen. The controller reads and fills the screen's bitmap
     * cache, keyed by drawable resource id, and passes plots through applyPlotFilter. It registers
     * CustomPolygon geometries under a layer name and asks for the base layer type, the point icon
     * factory and the RouteMapBase activity. isRouteMode decides whether the history type can win
     * in getFeatureStyleType.
     */
    public interface AppInterface {
        /**
         * A null result makes changeStyleForNewResolution decode the resource itself and hand the
         * bitmap back through cacheBitmap, so later features with the same icon reuse it.
         */
        Bitmap getCachedBitmap(int key);

        Plot applyPlotFilter(Plot p);

        void onMapMoved();

        void cacheBitmap(int key, Bitmap b);

        void removeLayer(Layer layer);

        void registerPolygon(CustomPolygon polygon);

        void registerPolygonForLayer(CustomPolygon polygon, String layerName);

        void addLayer(Layer layer);

        boolean isRouteMode();

        void refreshLayers();

        void showLayer(Layer layer);

        ArrayList<ImageButton> getAppMapButtons();

        ArrayList<NameValueList> getAppMapButtonsProperties();

        ArrayList<View> getAppMapViews();

        BaseLayerType getBaseLayer();

        RouteMapBase getMapActivityReference();

        Double getMaxPlotsScale();

        IconFactory getPoiIconFactory();

        RouteMapBase getRouteMapReference();
    }

    /**
     * Maps a feature style type plus a selected flag to a drawable resource id and a marker
     * anchor. changeStyleForNewResolution asks it twice per point feature, once for the normal
     * icon and once for the selected icon. A null anchor falls back to defaultPointAnchor or
     * secondaryPointAnchor.
     */
    public interface IconFactory {
        int getIconResourceId(String featureType, boolean selected);
        String getMarkerPosition(String featureType, boolean selected);
    }

    /**
     * The active value is kept in toolActive. ERASEPOINT and MOVEPOINT also change which features
     * the custom selection strategy accepts and which style type temporary features get.
     */
    public enum ToolMode {
        NONE,
        CREATEPOINT,
        MOVEPOINT,
        ERASEPOINT,
        MEASURE_DISTANCE,
        MEASURE_AREA
    }

    /**
     * Chooses the selection strategy built in the constructor; passing no mode behaves like
     * SelectFeatures.
     */
    public enum SelectionMode {
        SelectFeatures,
        SelectExcludingFeatures
    }

    /**
     * NORMAL selects the normal resize resolution arrays; GOOGLE and GOOGLE_HYBRID both use the
     * other arrays and differ only in the hybrid flag set by changeMapBaseLayer.
     */
    public enum BaseLayerType {
        NORMAL,
        GOOGLE,
        GOOGLE_HYBRID
    }

    public enum LayerState {
        HIDDEN,
        LOADING,
        VISIBLE
    }

    /**
     * Null until loadRouteFeatures runs; getRouteLayerName falls back to the route layer name
     * resource while it is null.
     */
    public String routeLayerName = null;
    /**
     * Guards setMapEventsEnabled so the map listener is registered at most once and unregistered
     * only when it was registered.
     */
    public boolean eventsRegistered = false;
    /**
     * Position of the selected feature in its layer, taken from its feature_index attribute; -1
     * when the selected feature has none.
     */
    public int selectedFeatureIndex = -1;
    public ToolMode toolActive = ToolMode.NONE;
    /**
     * Rebuilt from scratch by buildOfflineResolutions for each offline image shown.
     */
    public ArrayList<Double> resolutions = null;
    public ViewSelector normalViewSelector;
    public ViewSelector googleViewSelector;
    public AppInterface appInterface;
    /**
     * Either of these two layers may be null; each tool method checks them before enabling,
     * disabling or unselecting.
     */
    public CustomVector plotsLayer;
    public CustomVector enclosuresLayer;
    /**
     * Maximum scales parsed from string resources in the constructor and passed to each
     * CustomFeature built in addPlotPolygonsFromJson.
     */
    public Double googleMaxScale;
    public Double normalMaxScale;
    /**
     * These names, read from resources in the constructor, serve both as attribute keys holding
     * Boolean flags or counters on plot features and as the style types getFeatureStyleType
     * returns.
     */
    public String halfMeasuredType;
    public String measuredType;
    public String historyType;
    public String cropFilterName;
    public String measurementCounterType;

    public DrawFeatures drawControl = null;
    public Vector drawnFeaturesLayer = null;
    public MoveFeature moveControl = null;
    public MeasureDistance measureDistanceControl = null;
    public MeasureArea measureAreaControl = null;
    public Facade mapFacade;

    public Route route = null;
    /**
     * Keyed by feature id. saveMovedFeatures compares each feature's current point with the stored
     * coordinates, saves the change or restores the stored position, and empties the map when it
     * finishes.
     */
    public HashMap<String, Coordinates> movedCoordinates = new HashMap<String, Coordinates>();
    public ActionListener extentListener;
    public Layer overlayLayer;

    // References the map screen drops in releaseResources.
    public Map map;
    public MapLayer layer;
    public SelectionMode selectionMode;
    public Feature selectedFeature;
    public ArrayList<Double> distances;
    public List<Feature> selectedFeatures;
    public Coordinates currentPosition;
    public Feature positionFeature;
    public Feature routeFeature;
    public Vector routeLayer;
    public Vector poisLayer;
    public HashMap<String, Coordinates> coordinatesByName;
    public Feature targetFeature;
    public ActionListener touchListener;
    public ActionListener selectionListener;
    public ActionListener navigationListener;
    public ActionListener drawListener;
    public ActionListener locationListener;
    public Point startPoint;
    public Point endPoint;
    public Point lastPoint;
    public Paint featureStyle;
    public Paint selectedStyle;
    public Paint labelStyle;
    public Paint routeStyle;
    public Paint markerStyle;
    public List<String> selectedFeatureIds;
    public Handler handler;
    public Context context;
    public Activity activity;

    /**
     * Counted up, not reset, by loadRouteFeatures and getOrCreateLayer when they index point
     * features; loadRouteFeatures without a route overwrites it with the route layer's feature
     * count.
     */
    public int pointCount = 0;

    /**
     * When no route is set, updatePlotLocation refuses to save unless this is true.
     */
    public boolean editable;
    public UserLocationTracker userLocation;
    public Strategy selectStrategy = null;

    /**
     * Read from a boolean resource; together with allowCustomRendering it gives new CustomVector
     * layers the app interface and lets loadPlotsFromJson register polygons.
     */
    public boolean customPolygonRendering = false;
    /**
     * extentAdjustment is the fraction expandExtent adds on each side; extentOffset is the
     * fraction loadPlotsInExtent adds on top before recording and requesting.
     */
    public double extentAdjustment = 0;
    public double extentOffset = 0;
    /**
     * Marker anchors used when the icon factory returns none for a type, the first for normal
     * icons and the second for selected icons.
     */
    public String defaultPointAnchor = "TOP";
    public String secondaryPointAnchor = "TOP";

    /**
     * Keys of enclosures already added by addPlotPolygonsFromJson. Created on first use and never
     * emptied in this class, so a key seen once is skipped in later calls as well.
     */
    public List<String> processedPlotKeys;
    /**
     * The enlarged extent of the last request and whether its data arrived; together they let
     * loadPlotsInExtent skip an extent that lies inside data already loaded.
     */
    public Extent lastLoadedExtent;
    public boolean dataExtentLoaded = false;
    /**
     * Time in milliseconds of the latest plot request, or -1 when none is pending. Request
     * callbacks ignore results carrying any other id.
     */
    public long requestId = -1L;
    /**
     * Handle of the pending plot request, cancelled when a newer request starts or when
     * setLayerVisible changes layers.
     */
    public RequestHandle activeRequest;
    public Date lastRequestDate;
    /**
     * The layer the most recent plot request was made for; setLayerVisible compares against it to
     * decide whether to cancel.
     */
    public Layer loadingLayer;

    /**
     * Delegates with no selection mode, which gives the plain SelectFeatures strategy.
     */
    public MapLayerController(Facade mapView, ViewSelector normalViewSelector, ViewSelector googleViewSelector) {
        this(mapView, normalViewSelector, googleViewSelector, null);
    }

    public MapLayerController(Facade mapView, ViewSelector normalViewSelector, ViewSelector googleViewSelector, SelectionMode selectionMode) {
        super();
        this.mapFacade = mapView;
        this.normalViewSelector = normalViewSelector;
        this.googleViewSelector = googleViewSelector;
        // Most resources are read through the map's context, while the two scale limits come from
        // the application context.
        final Context context = this.mapFacade.getMap().getContext();

        this.customPolygonRendering = context.getResources().getBoolean(R.bool.config_enable_custom_polygon_rendering);
        // The scale and extent settings are stored as strings; a value that is not a number makes
        // Double.parseDouble throw NumberFormatException out of the constructor.
        this.googleMaxScale = Double.parseDouble(ApplicationBase.getAppContext().getString(R.string.config_max_scale_google_custom_feature));
        this.normalMaxScale = Double.parseDouble(ApplicationBase.getAppContext().getString(R.string.config_max_scale_normal_custom_feature));

        this.halfMeasuredType = context.getResources().getString(R.string.constant_wmsclient_geoJSONStringTypeHalfMeasured);
        this.measuredType = context.getResources().getString(R.string.constant_wmsclient_geoJSONStringTypeMeasured);
        this.historyType = context.getString(R.string.constant_wmsclient_geoJSONStringTypeHistory);
        this.cropFilterName = context.getString(R.string.crop_filter_name);
        this.measurementCounterType = context.getString(R.string.constant_wmsclient_geoJSONStringMeasurementCounter);

        context.getString(R.string.constant_wmsclient_geoJSONStringTypeGeneric);
        context.getString(R.string.constant_wmsclient_geoJSONStringTypeGeneric);

        this.extentAdjustment = Double.parseDouble(context.getResources().getString(R.string.config_plots_request_extent_adjustment));
        this.extentOffset = Double.parseDouble(context.getResources().getString(R.string.config_plots_request_extent_offset));

        // The drawn-features layer gets the shared styleHandler. Field initializers run before
        // this constructor body, so styleHandler is already set here. getOrCreateLayer later moves
        // this layer to the top whenever it adds a new layer.
        this.drawnFeaturesLayer = new Vector(this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_drawn_features_layer_name));

        this.mapFacade.getMap().addLayer(this.drawnFeaturesLayer);
        this.drawnFeaturesLayer.setStyleHandler(this.styleHandler);

        // Points placed with the draw control go into drawnFeaturesLayer. With attribute
        // overriding on, the type attribute is preset to the PoiNew value, which
        // getFeatureStyleType reads as the current type.
        this.drawControl = new DrawFeatures(this.drawnFeaturesLayer, true, false);
        this.drawControl.setIgnoreFeatureTaps(true);
        this.mapFacade.getMap().addControl(this.drawControl);
        this.drawControl.setOverrideFeatureAttributes(true);
        this.drawControl.setFeatureAttribute(context.getString(R.string.constant_wmsclient_geoJSONStringType), context.getString(R.string.constant_wmsclient_geoJSONStringTypePoiNew));

        this.moveControl = new FeatureMoveControl(this, false);
        this.mapFacade.getMap().addControl(this.moveControl);

        // The move and measure controls stay on the map for the controller's lifetime;
        // activateTool and deactivateTool only activate and deactivate them.
        this.measureDistanceControl = new MeasureDistance(false, null, null);
        this.mapFacade.getMap().addControl(this.measureDistanceControl);

        this.measureAreaControl = new MeasureArea(false, null, null);
        this.mapFacade.getMap().addControl(this.measureAreaControl);

        // A null mode gives the same plain SelectFeatures strategy as
        // SelectionMode.SelectFeatures. The single strategy instance is shared by every layer
        // getOrCreateLayer creates without an alternative strategy.
        if(selectionMode == null) {
            this.selectStrategy = new SelectFeatures(true);
        }else {
            switch (selectionMode) {
                case SelectFeatures:
                    this.selectStrategy = new SelectFeatures(true);
                    break;
                case SelectExcludingFeatures:
                    // This SelectExcludingFeatures variant replaces _selectFeature so that tapping
                    // a selected feature can toggle it off, and so that the erase and move tools
                    // can pick only temporary features.
                    this.selectStrategy = new SelectExcludingFeatures(true, true, true){
                        @Override
                        public void _selectFeature(Feature feature) {
                            boolean done = false;
                            // Procesamos la naturaleza del elemento pulsado.

                            // Verificamos si se está trabajando contra un elemento temporal o permanente.
                            // No se podran modificar los elementos temporales.
                            String id = feature.getId();

                            // Under ERASEPOINT or MOVEPOINT, a tap on a feature whose id is not a
                            // negative number is ignored and the selection stays as it was.
                            // Example: id "-3" goes on, id "57" returns here.
                            if ((!isTemporaryId(id))
                                    && (MapLayerController.this.getToolActive() == ToolMode.ERASEPOINT || MapLayerController.this.getToolActive() == ToolMode.MOVEPOINT)) return;

                            // Buscamos el elemento seleccionado en todos los layers.
                            int num_layers = this._layers.size();
                            Layer layer;
                            Vector layerVector;
                            int featureCount, featureIndex;
                            for (int i = 0; i < num_layers; i++) {
                                layer = this._layers.get(i);
                                // Only layers of type "Vector" held by this strategy are scanned;
                                // other layer types keep their selection.
                                if (layer.getType().compareTo("Vector") == 0) {
                                    // Without unselectAlreadySelected, the tapped id, or
                                    // everything when unselectAllFeatures is set, is unselected
                                    // and the tapped feature is selected again below. With it,
                                    // each selected feature is cleared and done records whether
                                    // the tapped one was among them.
                                    if (!this.unselectAlreadySelected) {
                                        if (!this.unselectAllFeatures) {
                                            ((Vector) layer).unselectFeatures(id);
                                        } else {
                                            ((Vector) layer).unselectFeatures();
                                        }
                                    } else {
                                        // Buscamos el feature para ver si está seleccionado.
                                        layerVector = (Vector) layer;
                                        featureCount = layerVector.getNumFeatures();
                                        for (featureIndex = 0; featureIndex < featureCount; featureIndex++) {
                                            Feature layerFeature = layerVector.getFeature(featureIndex);
                                            if (layerFeature.isSelected()) {
                                                if (layerFeature.getId().compareTo(id) == 0) {
                                                    done = true;
                                                }
                                                layerFeature.unselect();
                                            }
                                        }
                                    }
                                }
                            }

                            // When the tapped feature was already selected, done is true and it
                            // stays unselected, so a second tap on the same feature toggles it off
                            // without firing featureselected.
                            if (!done) {
                                feature.select();

                                // Guardar referencia del Feature Seleccionado
                                Integer index = (Integer) feature.getAttributeValue("feature_index");
                                // feature_index is the layer position written by
                                // loadRouteFeatures, getOrCreateLayer and reindexFeatures; a
                                // feature without it sets selectedFeatureIndex to -1.
                                MapLayerController.this.selectedFeatureIndex = (index != null) ? index : -1;

                                // Notificar a aplicación que se selecciono
                                // un WMSFeature.
                                feature.getLayer().getMap().getEvents().trigger(new Event("featureselected", feature));
                            }
                        }
                    };
                    break;
            }

        }
    }

    public AppInterface getAppInterface() {
        return appInterface;
    }

    /**
     * Forwards map dragging, gesture dragging and gesture zooming to onMapMoved and lets other
     * event types pass. Event names are read from resources on each event; setMapEventsEnabled
     * attaches and detaches this listener.
     */
    public ActionListener mapEventListener = new ActionListener() {
        @Override
        public boolean actionPerformed(Event evt) {
            if (evt.getType().compareTo(MapLayerController.this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapDragging)) == 0
                    || evt.getType().compareTo(MapLayerController.this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureDragging)) == 0
                    || evt.getType().compareTo(MapLayerController.this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureZooming)) == 0) {
                getAppInterface().onMapMoved();
            }
            return false;
        }
    };

    /**
     * Clears selection and maptips on the route, plots and enclosures layers first, skipping
     * layers that do not exist. The tool is recorded before its control is enabled, so the
     * selection strategy and getFeatureStyleType see the new mode from the first tap.
     */
    public void activateTool(final ToolMode tool, ImageView toolButton, IconFactory factory) {
        // Limpiamos la selección sobre los layers (recorrido + cultivos + recintos).
        // Los elementos de estos layers serán deseleccionados y ocultadas las marcas.
        boolean refreshLayer = false;
        // Looked up by name on each call, so it is null until a layer named getRouteLayerName()
        // exists; the cast expects a Vector.
        Vector routeLayer = (Vector) this.mapFacade.getMap().getLayerByName(this.getRouteLayerName());

        if (routeLayer != null) {
            routeLayer.unselectFeatures();
            routeLayer.enableShowMaptip(false);
        }

        if(this.plotsLayer != null){
            this.plotsLayer.unselectFeatures();
            this.plotsLayer.enableShowMaptip(false);
        }

        if(this.enclosuresLayer != null){
            this.enclosuresLayer.unselectFeatures();
            this.enclosuresLayer.enableShowMaptip(false);
        }

        if (toolButton != null) toolButton.setSelected(true);

        this.toolActive = tool;

        // Messages use the button's context when a button is given, otherwise the map's context.
        Context c = (toolButton != null) ? toolButton.getContext() : getMapFacade().getMap().getContext();

        // Activamos la herramienta seleccionada
        switch (tool) {
            // Creating points disables selection on the three layers, so taps on existing features
            // do not select them while the draw control is active; deactivateTool enables it
            // again.
            case CREATEPOINT:
                // Se pretende crear un nuevo elemento.
                // Deshabilitar la selección de elementos del mapa.
                if (routeLayer != null) routeLayer.enableFeatureSelection(false);
                if(this.plotsLayer != null) this.plotsLayer.enableFeatureSelection(false);
                if(this.enclosuresLayer != null) this.enclosuresLayer.enableFeatureSelection(false);

                // Activar el control de creación de puntos.
                this.drawControl.activate();

                ConnectivityUtils.showMessage((Context) null, (String) null, (Integer) null);
                break;
            // MOVEPOINT and ERASEPOINT leave selection enabled, and the custom strategy then
            // accepts only temporary ids. They request a restyle because getFeatureStyleType
            // returns the fallback type for temporary features under these two tools.
            case MOVEPOINT:
                // Activar el control de movimiento de puntos.
                this.moveControl.activate();
                ConnectivityUtils.showMessage((Context) null, (String) null, (Integer) null);
                refreshLayer = true;
                break;
            case ERASEPOINT:
                ConnectivityUtils.showMessage((Context) null, (String) null, (Integer) null);
                refreshLayer = true;
                break;
            // Measuring disables selection like point creation, activates the distance control and
            // shows a long toast.
            case MEASURE_DISTANCE:
                //Deshabilitar la selección de elementos sobre el mapa.
                if (routeLayer != null) routeLayer.enableFeatureSelection(false);
                if(this.plotsLayer != null) this.plotsLayer.enableFeatureSelection(false);
                if(this.enclosuresLayer != null) this.enclosuresLayer.enableFeatureSelection(false);

                this.measureDistanceControl.activate();
                // Mostrar mensaje informativo.
                ConnectivityUtils.showMessage(c, c.getString(R.string.measure_distance_tool_active_msg), Toast.LENGTH_LONG);
                refreshLayer = true;
                break;
            // Area measuring follows the same steps with the area control and its own message.
            case MEASURE_AREA:
                //Deshabilitar la selección de elementos sobre el mapa.
                if (routeLayer != null) routeLayer.enableFeatureSelection(false);
                if(this.plotsLayer != null) this.plotsLayer.enableFeatureSelection(false);
                if(this.enclosuresLayer != null) this.enclosuresLayer.enableFeatureSelection(false);

                this.measureAreaControl.activate();
                // Mostrar mensaje informativo.
                ConnectivityUtils.showMessage(c, c.getString(R.string.measure_area_tool_active_msg), Toast.LENGTH_LONG);
                refreshLayer = true;
                break;
        }

        // Markers are restyled only when a factory is given. alwaysRefresh true makes
        // refreshRouteStyles start a MarkerLoadTask even when marker sizes already match, since
        // here only the style types changed.
        if (refreshLayer && factory != null)
            this.refreshRouteStyles(this.getRouteLayerName(), false, factory, true);
    }

    /**
     * Skips the move while the map is missing or being torn down. The location goes in as
     * EPSG:4326 longitude and latitude with zoom -1, which keeps the current zoom level.
     */
    public void moveMapToLocation(Location location) {
        if (this.mapFacade.getMap() != null && !this.mapFacade.getMap().isDestroyingMap()) {
            this.moveMapTo(location.getLongitude(), location.getLatitude(), "EPSG:4326", -1);
        }
    }

    /**
     * Shows or hides a plot layer and starts or cancels the request tied to it. The casts expect a
     * CustomVector; another layer type throws ClassCastException.
     */
    public void setLayerVisible(Layer layer, boolean visible) {
        CustomVector vLayer;
        // A pending request is cancelled when its own layer is hidden or a different layer is
        // shown, and the data extent of the layer passed in is cleared. Hiding another layer, or
        // showing the loading one again, keeps the request running.
        if (this.activeRequest != null && this.loadingLayer != null){
            if(this.loadingLayer.equals(layer) && !visible || !this.loadingLayer.equals(layer) && visible){
                this.activeRequest.cancel();
                ((CustomVector) layer).clearDataExtent();
            }
        }

        layer.setVisibility(visible);
        if(visible){
            vLayer = (CustomVector)layer;
            Extent dataExtent = vLayer.getDataExtent();
            // Forgetting lastLoadedExtent turns off the containment shortcut in loadPlotsInExtent,
            // which all layers share; otherwise showing a layer inside an area loaded for another
            // layer would request nothing.
            if((this.loadingLayer != null && !this.loadingLayer.equals(layer)) || dataExtent == null){
                this.lastLoadedExtent = null;
            }
            // The request covers the visible extent grown by expandExtent, and loadPlotsInExtent
            // grows it again by extentOffset.
            Extent bbox = this.expandExtent(getMapFacade().getExtent());
            this.loadPlotsInExtent(bbox, layer);
        }else{
            vLayer = (CustomVector)layer;
            Feature f;
            // Hidden features are unselected and their cached geometry bounds dropped, so
            // selection and bounds are rebuilt when the layer is shown again.
            for(int i=0, len=vLayer.getNumFeatures(); i < len; i++){
                f = vLayer.getFeature(i);
                if(f.isSelected()) f.unselect();
                f.getGeometry().clearBounds();
            }
        }
    }

    /**
     * Builds a map feature for a stored plot, or returns null when the plot has no stored
     * geometry. The feature id is the plot id as text, which updatePlotLocation parses back to
     * find the plot. A malformed geometry string throws JSONException to the caller.
     */
    public Feature createPlotFeature(GeoJSON format, Plot p, List<String> plotKeys) throws JSONException{
        Geometry geometry;
        NameValueList attributes;
        Feature feature;
        Context context = this.mapFacade.getMap().getContext();
        String titleAttr = context.getString(R.string.constant_json_title_attribute_name);
        String descAttr = context.getString(R.string.constant_json_description_attribute_name);
        String selectableAttribute = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
        String navigableAttribute = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
        String typeAttribute = context.getString(R.string.constant_wmsclient_geoJSONStringType);
        String speciesAttribute = context.getString(R.string.constant_wmsclient_geoJSONStringSpecies);

        String geom = p.getDbLocation();
        // getDbLocation holds GeoJSON geometry text that is read in EPSG:4326.
        geometry = (geom != null)?format.parseGeometry(new JSONObject(geom), "EPSG:4326"):null;
        if(geometry != null){

            attributes = new NameValueList();
            attributes.addValue(selectableAttribute, true);
            attributes.addValue(navigableAttribute, true);

            // measured -1 sets the half-measured flag and 1 the measured flag; other values set
            // neither. getFeatureStyleType checks these flags before species.
            if(p.getMeasured() == -1){
                attributes.addValue(this.halfMeasuredType, true);
            }else if(p.getMeasured() == 1){
                attributes.addValue(this.measuredType, true);
            }

            ObjectSet crops = ApplicationBase.getDataContext().cropSet;

            String typeName = null;
            try {
                // The crop is looked up by swofi_id equal to the plot's crop id and the first row
                // is used. A species is stored as an attribute, which getFeatureStyleType prefers
                // later. getStyleTypeFor maps the species to the generic type unless it equals one
                // of its special names.
                List<Entity> ents = new Select().from(Crop.class).where("swofi_id = " + p.getCropId()).execute(crops);
                Crop c = null;
                if (ents != null && ents.size() > 0){
                    c = (Crop) ents.get(0);
                }
                if (c != null && c.getSpecies() != null) {
                    String species = c.getSpecies();

                    typeName = getStyleTypeFor(species);
                    attributes.addValue(speciesAttribute, c.getSpecies());
                } else {
                    typeName = getStyleTypeFor(null);
                }

                String desc = this.getCropDescription(c);
                attributes.addValue(descAttr, desc);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                typeName = getStyleTypeFor(null);
            }

            attributes.addValue(titleAttr,  p.getName());
            // cropFilterName carries the crop id as text, so a plot of crop 12 gets "12" for
            // filtering.
            attributes.addValue(this.cropFilterName, "" + p.cropId);

            // The history flag is set only for plots with history; the measurement counter is
            // always added. getFeatureStyleType honours the history flag only in route mode.
            if(p.hasMeasurementHistory){
                attributes.addValue(this.historyType, true);
            }
            attributes.addValue(this.measurementCounterType, p.measurementCounter);

            attributes.addValue(typeAttribute, typeName);

            feature = new Feature(new StringBuilder("").append(p.getId()).toString(), geometry, attributes);
            feature.setTouchable(true);

            return feature;
        }
        return null;
    }

    /**
     * Returns "" for a null crop or a crop with an empty name. Otherwise it is the species
     * followed by a space and the variety, each left out when empty. Example: species "Wheat" and
     * variety "Durum" give "Wheat Durum"; a variety alone gives " Durum" with a leading space.
     */
    public String getCropDescription(Crop c) {
        String desc = "";
        if(c != null && !c.getName().isEmpty()){
            StringBuilder descBuilder = new StringBuilder("").append(((c.getSpecies() != null && !c.getSpecies().isEmpty())?c.getSpecies():""));
            desc = descBuilder.append(((c.getVariety() != null && !c.getVariety().isEmpty())?" "+c.getVariety():"")).toString();
        }
        return desc;
    }

    /**
     * Maps a reference name to a style type string. "route" in any case gives the route type; the
     * secondary point name gives the secondary type name; the generic new pin type returns itself;
     * anything else, including null, gives the generic type. The resource values are compared as
     * stored against the lowercased name, so they match only when they are lower case.
     */
    public String getStyleTypeFor(String refName) {
        Context context = this.mapFacade.getMap().getContext();
        String routeType = context.getString(R.string.constant_wmsclient_geoJSONStringTypeRoute);

        String genericType = context.getString(R.string.constant_wmsclient_geoJSONStringTypeGeneric);
        String genericPinType = context.getString(R.string.constant_wmsclient_geoJSONStringTypeGenericNew);
        String secondaryPointFeatureType = context.getString(R.string.constant_secondary_point_feature_type);
        String secondaryPointFeatureTypeName = context.getString(R.string.constant_wmsclient_geoJSONStringTypeSecondary);

        if(refName != null){
            if(refName.toLowerCase().compareTo("route") == 0){
                return routeType;
            }
            if(refName.toLowerCase().compareTo(secondaryPointFeatureType) == 0){
                return secondaryPointFeatureTypeName;
            }
            if(refName.toLowerCase().compareTo(genericPinType) == 0){
                return genericPinType;
            }
        }
        return genericType;
    }

    /**
     * Chooses the style key for a feature's icon. For a permanent feature, or any feature when
     * neither ERASEPOINT nor MOVEPOINT is active, it tries half-measured, measured, history in
     * route mode, then species, then the type attribute. A temporary feature during those two
     * tools gets defaultType. Example: half-measured true beats species "Olive"; with no flags
     * "Olive" is returned; id "-2" under MOVEPOINT returns defaultType.
     */
    public String getFeatureStyleType(Feature feature, String typeAttribute, String defaultType, String speciesAttribute) {
        Object typeValue;
        String currentType = (typeAttribute != null && (typeValue = feature.getAttributeValue(typeAttribute)) != null) ? typeValue.toString() : null;

        ToolMode tool = getToolActive();
        if (!isTemporaryId(feature.getId()) || tool != ToolMode.ERASEPOINT && tool != ToolMode.MOVEPOINT) {
            // The flags are read as Boolean; a value of another type throws ClassCastException,
            // which changeStyleForNewResolution catches per feature.
            if (feature.getAttributeValue(this.halfMeasuredType) != null && (Boolean) feature.getAttributeValue(this.halfMeasuredType))
                return this.halfMeasuredType;
            if (feature.getAttributeValue(this.measuredType) != null && (Boolean) feature.getAttributeValue(this.measuredType))
                return this.measuredType;
            AppInterface app = this.appInterface;
            if ((app != null ? app.isRouteMode() : false) && feature.getAttributeValue(this.historyType) != null
                    && (Boolean) feature.getAttributeValue(this.historyType))
                return this.historyType;

            // Species wins over the type attribute; with neither present the result is null.
            defaultType = (feature.getAttributeValue(speciesAttribute) != null) ? (String) feature.getAttributeValue(speciesAttribute) : currentType;
        }
        return defaultType;
    }

    /**
     * Turns a GeoJSON FeatureCollection into secondary point features and appends them to the
     * given list. A null list returns at once.
     */
    public void addFeaturesFromJson(List<Feature> features, String geoJSON, Long routeId, GeoJSON format) {
        if(features == null) return;

        try {
            String idAttr = mapFacade.getMap().getContext().getString(R.string.constant_json_id_attribute_name);
            String nameAttr = mapFacade.getMap().getContext().getString(R.string.constant_json_title_attribute_name);
            String descAttr = mapFacade.getMap().getContext().getString(R.string.constant_json_description_attribute_name);
            String selectableAttribute = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            String navigableAttribute = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            String typeAttribute = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringType);
            String pointFeatureType = mapFacade.getMap().getContext().getString(R.string.constant_secondary_point_feature_type);

            // Only a FeatureCollection adds anything. A null string or a single feature returns
            // with the list unchanged, and a string that is not a JSON object fails the cast and
            // ends in the catch below.
            JSONObject jObject = (geoJSON != null) ? (JSONObject) new JSONTokener(geoJSON).nextValue() : null;
            if (jObject == null) return;

            JsonFeature feature = JsonFeatureParser.parse(jObject);
            NameValueList properties = new NameValueList();
            if (!feature.isFeatureCollection()) return;

            JsonFeatureCollection collection = (JsonFeatureCollection) feature;


            boolean hasId, hasName, hasDesc;
            for (int i = 0, len = collection.getFeatureCount(); i < len; i++) {
                feature = collection.getFeature(i);
                properties = new NameValueList();
                hasName = hasId = hasDesc = false;

                JSONObject geometryObject = feature.getGeometry();
                // Features without geometry are skipped, but their position still counts in
                // generated ids.
                if(geometryObject == null)continue;
                Geometry geometry = format.parseGeometry(geometryObject, "EPSG:4326");
                // Each added feature gets the type getStyleTypeFor returns for the secondary point
                // type name, whatever its own properties say.
                properties.addValue(typeAttribute, this.getStyleTypeFor(pointFeatureType));
                hasId = feature.hasProperty(idAttr);
                Feature newFeature;

                // Uses the id property when present, otherwise the route id and position. Example:
                // route 42, position 2 gives "42_2". A null routeId with no id property throws and
                // ends the loop in the catch.
                String featureId = (hasId) ? "" + (String) feature.getProperty(idAttr) : "" + routeId.longValue() + "_" + i;

                if (feature.hasProperty(descAttr)) {
                    properties.addValue(descAttr, (String) feature.getProperty(descAttr));
                    hasDesc = true;
                }

                if (feature.hasProperty(nameAttr)) {
                    properties.addValue(nameAttr, (String) feature.getProperty(nameAttr));
                    hasName = true;
                }

                // A feature with neither name nor description is marked neither selectable nor
                // navigable; one with either is marked both.
                if (!hasName && !hasDesc)
                    properties.addValue(selectableAttribute, false);
                else
                    properties.addValue(selectableAttribute, true);

                properties.addValue(navigableAttribute, (!(!hasName && !hasDesc)));


                newFeature = new Feature(featureId, geometry, properties);
                newFeature.setTouchable(true);
                features.add(newFeature);
            }
        } catch (Exception e) {
            // A failure stops the loop, but features already appended stay in the caller's list.
            e.printStackTrace();
        }
    }

    /**
     * A null index leaves the previous selection index unchanged.
     */
    public final void setSelectedIndex(Integer index) {
        if (index != null) this.selectedFeatureIndex = index;
    }

    /**
     * Reverses activateTool for the given tool: maptips come back on the three layers, selection
     * is enabled again where the tool disabled it, and the tool's control is deactivated.
     */
    public void deactivateTool(ToolMode toolActive, ImageView toolButton, IconFactory factory) {
        Vector routeLayer = (Vector) this.mapFacade.getMap().getLayerByName(this.getRouteLayerName());

        // Volvemos a mostrar el popup con los datos de los elementos de los layers.
        if(routeLayer != null) routeLayer.enableShowMaptip(true);
        if(this.plotsLayer != null) this.plotsLayer.enableShowMaptip(true);
        if(this.enclosuresLayer != null) this.enclosuresLayer.enableShowMaptip(true);

        boolean refreshLayers = false;
        ConnectivityUtils.showMessage((Context) null, (String) null, (Integer) null);
        switch (toolActive) {
            case CREATEPOINT:
                // Se deja de crear elementos.
                // Habilitar la selección de elementos del mapa.
                if (routeLayer != null) routeLayer.enableFeatureSelection(true);
                if(this.plotsLayer != null) this.plotsLayer.enableFeatureSelection(true);
                if(this.enclosuresLayer != null) this.enclosuresLayer.enableFeatureSelection(true);

                // Desactivar el control de creación de puntos.
                this.drawControl.deactivate();
                break;
            // MOVEPOINT and ERASEPOINT left selection enabled, so here they only ask for a
            // restyle; MOVEPOINT also stops the move control.
            case MOVEPOINT:
                refreshLayers = true;
                this.moveControl.deactivate();
                break;
            case ERASEPOINT:
                refreshLayers = true;
                break;
            case MEASURE_DISTANCE:
                if (routeLayer != null) routeLayer.enableFeatureSelection(true);
                if(this.plotsLayer != null) this.plotsLayer.enableFeatureSelection(true);
                if(this.enclosuresLayer != null) this.enclosuresLayer.enableFeatureSelection(true);
                this.measureDistanceControl.deactivate();
                break;
            case MEASURE_AREA:
                if (routeLayer != null) routeLayer.enableFeatureSelection(true);
                if(this.plotsLayer != null) this.plotsLayer.enableFeatureSelection(true);
                if(this.enclosuresLayer != null) this.enclosuresLayer.enableFeatureSelection(true);
                this.measureAreaControl.deactivate();
                break;
            // NONE falls here and enables selection on the three layers.
            default:
                if (routeLayer != null) routeLayer.enableFeatureSelection(true);
                if(this.plotsLayer != null) this.plotsLayer.enableFeatureSelection(true);
                if(this.enclosuresLayer != null) this.enclosuresLayer.enableFeatureSelection(true);
                break;
        }

        if (toolButton != null) toolButton.setSelected(false);
        // toolActive is reset before the restyle so getFeatureStyleType applies the normal rules
        // to temporary features again.
        this.toolActive = ToolMode.NONE;

        if (refreshLayers && factory != null)
            this.refreshRouteStyles(this.getRouteLayerName(), false, factory, true);
    }

    public void unselectRouteFeatures() {
        Vector routeLayer = (Vector) this.mapFacade.getMap().getLayerByName(this.getRouteLayerName());
        if (routeLayer != null) routeLayer.unselectFeatures();
    }

    /**
     * GOOGLE and GOOGLE_HYBRID share one view selector and differ only in the hybrid flag set
     * before activation. When the view or its layer is missing, the selector is still activated
     * without changing the flag.
     */
    public void changeMapBaseLayer(BaseLayerType baseLayer) {
        switch (baseLayer) {
            case NORMAL:
                this.normalViewSelector.activate();
                break;
            case GOOGLE:
                if(this.googleViewSelector.getMap().getGoogleView() != null &&
                        this.googleViewSelector.getMap().getGoogleView().getGoogleLayer() != null)
                    this.googleViewSelector.getMap().getGoogleView().getGoogleLayer().setHybridView(false);
                this.googleViewSelector.activate();
                break;
            case GOOGLE_HYBRID:
                if(this.googleViewSelector.getMap().getGoogleView() != null &&
                        this.googleViewSelector.getMap().getGoogleView().getGoogleLayer() != null)
                    this.googleViewSelector.getMap().getGoogleView().getGoogleLayer().setHybridView(true);
                this.googleViewSelector.activate();
                break;
            default:
                break;
        }
    }

    /**
     * Records name as the route layer name, creates or fills the layer with a refresh and without
     * indexing, then indexes it here. A null name throws NullPointerException.
     */
    public void loadRouteFeatures(String name, ArrayList<Feature> features) {
        routeLayerName = name.toString();
        CustomVector routeLayer = (CustomVector)this.getOrCreateLayer(name, features, true, false, true, null);

        if (routeLayer == null) return;

        // With a route loaded, each feature gets its position as feature_index and point features
        // add to pointCount. Without one, reindexFeatures does the indexing and pointCount becomes
        // the layer's total feature count.
        if (this.route != null) {
            Feature feature;
            int numFeatures = routeLayer.getNumFeatures();
            for (int i = 0; i < numFeatures; i++) {
                feature = routeLayer.getFeature(i);
                if (feature != null) feature.setAttribute("feature_index", i);

                if (this.isPointFeature(feature)) this.pointCount++;
            }
        } else {
            this.reindexFeatures();
            this.pointCount = routeLayer.getNumFeatures();
        }
    }

    /**
     * Loads the plot with the given swofi_id, taking the first row, and passes it through the
     * app's plot filter when an app interface is set.
     */
    public Plot getPlotById(Long id) {
        List<Entity> plots = new Select().from(Plot.class).where("swofi_id = " + id).execute(ApplicationBase.getDataContext().plotSet);

        Plot p = (Plot) plots.get(0);
        AppInterface app = this.appInterface;
        return (app != null) ? app.applyPlotFilter(p) : p;
    }

    /**
     * Registers or unregisters mapEventListener for the three movement events; repeated calls with
     * the same value return early through eventsRegistered.
     */
    public void setMapEventsEnabled(boolean enabled) {
        if (enabled) {
            if (this.eventsRegistered) return;
            this.eventsRegistered = true;
            this.mapFacade.getMap().getEvents().register(this.mapEventListener, this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapDragging));
            this.mapFacade.getMap().getEvents().register(this.mapEventListener, this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureZooming));
            this.mapFacade.getMap().getEvents().register(this.mapEventListener, this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureDragging));
        } else {
            if (!this.eventsRegistered) return;
            this.eventsRegistered = false;
            this.mapFacade.getMap().getEvents().unregister(this.mapEventListener, this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapDragging));
            this.mapFacade.getMap().getEvents().unregister(this.mapEventListener, this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureZooming));
            this.mapFacade.getMap().getEvents().unregister(this.mapEventListener, this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventMapGestureDragging));
        }
    }

    /**
     * Restyles the current route layer without the bound-exceeded flag.
     */
    public void refreshRouteLayer(IconFactory factory, boolean alwaysRefresh) {
        this.refreshRouteStyles(this.getRouteLayerName(), false, factory, alwaysRefresh);
    }

    /**
     * Resizes the named layer in two passes. Point markers are reloaded by a MarkerLoadTask for
     * the resolution step of the point list, then line features get widths for the step of the
     * line list. getAppInterface() must be set.
     */
    public final void refreshRouteStyles(String name, boolean boundExceeded, IconFactory factory, boolean alwaysRefresh) {
        RouteMapBase m = getAppInterface().getRouteMapReference();
        String geoJSONStringType = m.getString(R.string.constant_wmsclient_geoJSONStringType);

        // Point sizes follow a resolution list picked by the base layer: NORMAL has its own list,
        // and the other two share another.
        int arrayId = (getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)) ? R.array.map_point_resize_resolution_list
                : R.array.map_point_resize_resolution_google_list;

        if (mapFacade != null && mapFacade.getMap() != null) {
            int currentResolution = this.getResolutionIndex(m.getResources().getStringArray(arrayId));

            if (currentResolution >= 0) {
                Vector layer = (Vector) this.mapFacade.getMap().getLayerByName(name);
                if (layer != null) {
                    Resources resources = m.getResources();
                    // Configured sizes are converted through ResourceUtils.resolveSizes; the
                    // primary and secondary size lists are indexed by the same step.
                    int[] ptSizeList = ResourceUtils.resolveSizes(resources.getIntArray(R.array.map_point_resize_size_list), m);
                    int[] scndPtSizeList = ResourceUtils.resolveSizes(resources.getIntArray(R.array.map_secondary_point_resize_size_list), m);

                    if (currentResolution < ptSizeList.length) {
                        // load the marker
                        int markerWidth = ptSizeList[currentResolution];
                        int secondaryMarkerWidth = scndPtSizeList[currentResolution];
                        // The first feature with a non-line geometry stands in for the layer: its
                        // unselected marker width tells whether markers already match this step.
                        Feature sampleFeature = null;
                        Feature currentFeature;
                        for (int i = 0, len = layer.getNumFeatures(); i < len; i++) {
                            currentFeature = layer.getFeature(i);
                            if (currentFeature.getGeometry() == null) continue;

                            if (!currentFeature.getGeometry().isLineType()) {
                                sampleFeature = currentFeature;
                                break;
                            }
                        }

                        // A MarkerLoadTask runs when forced, when the layer has no point feature,
                        // when the sample has no marker or graphic, or when its width differs from
                        // the target. Example: target 48 with sample width 48 skips the task
                        // unless alwaysRefresh is true.
                        if (alwaysRefresh || sampleFeature == null || sampleFeature.getUnselectedMarker() == null || (sampleFeature.getUnselectedMarker() != null && sampleFeature.getUnselectedMarker().getGraphic() == null) || (sampleFeature.getUnselectedMarker() != null && sampleFeature.getUnselectedMarker().getGraphic() != null && markerWidth != sampleFeature.getUnselectedMarker().getGraphic().getWidth())) {

                            new MarkerLoadTask(this, m, layer, geoJSONStringType, markerWidth, secondaryMarkerWidth, factory, m, true, R.array.map_point_touch_tolerance_list, currentResolution, boundExceeded).execute();
                        }
                    }
                }

            }
        }

        // Line widths use their own resolution list, independent of the marker pass, and the layer
        // is refreshed only when a line step is found.
        m = getAppInterface().getRouteMapReference();
        arrayId = (getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)) ? R.array.map_line_resize_resolution_list
                : R.array.map_line_resize_resolution_google_list;

        int currentResolution = this.getResolutionIndex(m.getResources().getStringArray(arrayId));

        if (currentResolution >= 0) {
            Vector layer = (Vector) this.mapFacade.getMap().getLayerByName(name);
            if (layer == null) return;
            Feature feature;
            Resources resources = m.getResources();

            for (int i = 0, len = layer.getNumFeatures(); i < len; i++) {
                feature = layer.getFeature(i);
                // Each line-type feature gets the width for this step on its normal and selected
                // styles through applyLineWidths.
                if (feature.getGeometry().isLineType()) {
                    int[] widthList = ResourceUtils.resolveSizes(resources.getIntArray(R.array.map_line_resize_size_list), m.getApplicationContext());
                    int[] boundWidthList = ResourceUtils.resolveSizes(resources.getIntArray(R.array.map_line_resize_size_list), m.getApplicationContext());
                    this.applyLineWidths(feature, currentResolution, widthList, boundWidthList);
                }
            }

            layer.refresh();
        }
    }

    /**
     * Resizes markers and lines when the map resolution changes. Each check method returns a
     * resolution step, or -1 when that kind of style already fits. changeStyleForNewResolution
     * takes the two results and returns at once when both are negative. The handler is set on
     * drawnFeaturesLayer and given to UserLocationTracker.
     */
    public Vector.StyleHandler styleHandler = new Vector.StyleHandler() {
        @Override
        public int checkPointStyleChangeForNewResolution(Vector layer) {
            if (layer == null) return -1;
            Context c = layer.getMap().getContext();
            if (c == null) return -1;
            Resources resources;
            int[] widthList;

            int arrayId = (getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)) ? R.array.map_point_resize_resolution_list
                    : R.array.map_point_resize_resolution_google_list;

            int currentResolution = getResolutionIndex(c.getResources().getStringArray(arrayId));

            if (currentResolution >= 0) {
                resources = c.getResources();
                String layerName = layer.getName();
                widthList = ResourceUtils.resolveSizes(resources.getIntArray((layerName != null && layerName.equals("userLocation"))?R.array.map_user_location_resize_width_list:R.array.map_point_resize_size_list), c);
                if (currentResolution < widthList.length) {
                    int markerWidth = widthList[currentResolution];
                    Feature sampleFeature = null;
                    Feature currentFeature;
                    for (int i = 0, len = layer.getNumFeatures(); i < len; i++) {
                        currentFeature = layer.getFeature(i);
                        if (currentFeature.getGeometry() == null) continue;

                        if (!currentFeature.getGeometry().isLineType()) {
                            sampleFeature = currentFeature;
                            break;
                        }
                    }

                    // Returns -1 only when a point feature exists whose unselected marker graphic
                    // already has the target width. A missing sample, marker or graphic, or any
                    // other width, returns the step. Example: step 2, target 48, sample width 40
                    // returns 2.
                    if (sampleFeature != null && (sampleFeature.getUnselectedMarker() != null) && (sampleFeature.getUnselectedMarker() == null || (sampleFeature.getUnselectedMarker().getGraphic() != null)) && (sampleFeature.getUnselectedMarker() != null && sampleFeature.getUnselectedMarker().getGraphic() != null && markerWidth == sampleFeature.getUnselectedMarker().getGraphic().getWidth()))
                        return -1;
                    return currentResolution;

                } else {
                    return -1;
                }
            }
            return -1;
        }

        @Override
        public int checkLineStyleChangeForNewResolution(Vector layer) {
            Context c = layer.getMap().getContext();
            if (c == null) return -1;
            String layerName = layer.getName();

            int arrayId = (getAppInterface().getBaseLayer().equals(BaseLayerType.NORMAL)) ? R.array.map_line_resize_resolution_list
                    : R.array.map_line_resize_resolution_google_list;

            int currentResolution = getResolutionIndex(c.getResources().getStringArray(arrayId));

            if (currentResolution >= 0) {
                Resources resources = c.getResources();
                int[] widthList = ResourceUtils.resolveSizes(resources.getIntArray(getLineResizeSizeList(MapLayerController.this, layerName)), c.getApplicationContext());
                if (currentResolution < widthList.length) {
                    int lineWidth = widthList[currentResolution];
                    Feature feature;
                    Feature featureA = null;
                    float widthA = 0;

                    for (int i = 0, len = layer.getNumFeatures(); i < len; i++) {
                        feature = layer.getFeature(i);
                        // Polygons count as lines here; the first one's selected-style stroke
                        // width is compared with the target. A layer with no lines or polygons
                        // returns the step.
                        if (feature.getGeometry() != null && (feature.getGeometry().isLineType() || feature.getGeometry().getType().compareTo("Polygon") == 0)) {
                            featureA = feature;
                            widthA = featureA.getSelectedStyle().getStrokeWidth();
                            break;
                        }
                    }

                    if (featureA != null && lineWidth == widthA) {
                        return -1;
                    }
                    return currentResolution;
                } else {
                    return -1;
                }
            }

            return -1;
        }

        @Override
        public void changeStyleForNewResolution(Vector layer, int pointStyleIndex, int lineStyleIndex) {
            if (layer == null) return;
            if (pointStyleIndex < 0 && lineStyleIndex < 0) return;
            Context c = layer.getMap().getContext();
            Resources resources;
            Marker marker;
            int[] widthList = null;
            Geometry geom;
            boolean changeMarkerStyle, changeLineStyle;

            if (pointStyleIndex >= 0) {
                resources = c.getResources();
                String layerName = layer.getName();
                widthList = ResourceUtils.resolveSizes(resources.getIntArray((layerName != null && layerName.equals("userLocation"))?R.array.map_user_location_resize_width_list:R.array.map_point_resize_size_list), c);
                int[] secondaryWidthList = ResourceUtils.resolveSizes(c.getResources().getIntArray(R.array.map_secondary_point_resize_size_list), c);
                // widthList becomes the pair {primary, secondary} for the step, or null when the
                // step lies beyond the primary list, which turns marker changes off.
                if (pointStyleIndex < widthList.length) {
                    widthList = new int[] { widthList[pointStyleIndex],
                            secondaryWidthList[pointStyleIndex] };
                } else {
                    widthList = null;
                }
            }

            changeMarkerStyle = (widthList != null && widthList.length >= 2);
            changeLineStyle = lineStyleIndex >= 0;
            if (!changeMarkerStyle && !changeLineStyle) return;

            Feature feature;
            // markerBuffer shares one unselected Marker per icon resource among the features of
            // this pass, so equal icons are decoded and scaled once.
            HashMap<Integer, Marker> markerBuffer = new HashMap<Integer, Marker>();
            String typeName, currentTypeName, speciesName,cropNewType;

            Context context = layer.getMap().getContext();
            currentTypeName = context.getString(R.string.constant_wmsclient_geoJSONStringType);
            String layerName = layer.getName();

            Integer markerWidth = (changeMarkerStyle)?widthList[0]:null;
            Integer secondaryMarkerWidth = (changeMarkerStyle)?widthList[1]:null;

            // The user-location layer draws with the tracker's icon factory and other layers with
            // the app's point factory; a null factory skips marker changes below.
            IconFactory factory = (layerName != null && layerName.equals("userLocation"))
                    ? userLocation.getIconFactory() : getAppInterface().getPoiIconFactory();

            speciesName = context.getString(R.string.constant_wmsclient_geoJSONStringSpecies);
            cropNewType = context.getString(R.string.constant_wmsclient_geoJSONStringTypeGenericNew);

            for (int i = 0, len = layer.getNumFeatures(); i < len; i++) {
                try {
                    feature = layer.getFeature(i);
                    // cropNewType is the fallback returned for temporary features while moving or
                    // erasing.
                    typeName = getFeatureStyleType(feature, currentTypeName, cropNewType, speciesName);
                    geom = feature.getGeometry();

                    // Lines and polygons get no markers: they are only resized, and only when the
                    // line check asked for it.
                    if (geom != null && (feature.getGeometry().isLineType()
                            || feature.getGeometry().getType().compareTo("Polygon") == 0)) {
                        // changeline style
                        if (changeLineStyle) {
                            Resources res = context.getResources();
                            int[] resizeList = ResourceUtils.resolveSizes(res.getIntArray(getLineResizeSizeList(MapLayerController.this, layerName)), context.getApplicationContext());
                            int[] selectedResizeList = ResourceUtils.resolveSizes(res.getIntArray(getLineResizeSizeList(MapLayerController.this, layerName)), context.getApplicationContext());
                            applyLineWidths(feature, lineStyleIndex, resizeList, selectedResizeList);
                        }
                        continue;
                    }

                    // changemarker style
                    if (!changeMarkerStyle || factory == null) continue;

                    // Manejar estilos del marker

                    int markerResourceId;
                    // The secondary point type gets the secondary width; other types get the
                    // primary width.
                    int imageSize = pickSizeForType(typeName, markerWidth, secondaryMarkerWidth);
                    markerResourceId = factory.getIconResourceId(typeName, false);

                    Marker currentMarker;
                    if (!markerBuffer.containsKey(markerResourceId)) {

                        // A bitmap missing from the app cache is decoded from resources and stored
                        // there, so later passes reuse it.
                        Bitmap bmp = getAppInterface().getCachedBitmap(markerResourceId);

                        if (bmp == null) {
                            bmp = BitmapFactory.decodeResource(context.getResources(), markerResourceId);
                            getAppInterface().cacheBitmap(markerResourceId, bmp);
                        }

                        currentMarker = new Marker(bmp);

                        int originalWidth = currentMarker.getGraphic().getWidth();
                        int imageSizeDiff = imageSize - originalWidth;
                        // The icon is rescaled only when its width is more than one pixel off the
                        // target. The height keeps the aspect ratio, but a square icon goes
                        // straight to the target size. Example: a 64 by 96 bitmap for target 32
                        // becomes 32 by 48.
                        if (Math.abs(imageSizeDiff) > 1) {
                            int newImageOriginalHeight = currentMarker.getGraphic().getHeight();
                            int newImageHeight = (newImageOriginalHeight == originalWidth) ? imageSize : (int) ((imageSize / (float) originalWidth) * newImageOriginalHeight);
                            currentMarker.setBitmap(Bitmap.createScaledBitmap(currentMarker.getGraphic(), imageSize, newImageHeight, true), true);
                        }

                        String markerPosition = factory.getMarkerPosition(typeName, false);
                        // A null anchor from the factory falls back to defaultPointAnchor here and
                        // to secondaryPointAnchor for selected icons; both start as "TOP".
                        if (markerPosition == null) markerPosition = defaultPointAnchor;
                        currentMarker.setMarkerPosition(markerPosition);
                        markerBuffer.put(markerResourceId, currentMarker);

                    } else {
                        currentMarker = markerBuffer.get(markerResourceId);
                    }


                    feature.setIconImage(currentMarker);

                    // The selected icon goes through the same cache and scaling, but a new Marker
                    // is built for each feature instead of being shared.
                    int selectedMarkerResourceId = factory.getIconResourceId(typeName, true);

                    Bitmap selectedBmp = getAppInterface().getCachedBitmap(selectedMarkerResourceId);
                    if (selectedBmp == null) {
                        selectedBmp = BitmapFactory.decodeResource(context.getResources(), selectedMarkerResourceId);
                        getAppInterface().cacheBitmap(selectedMarkerResourceId, selectedBmp);
                    }

                    Marker currentSelectedMarker = new Marker(selectedBmp);
                    int originalSelectedWidth = currentSelectedMarker.getGraphic().getWidth();

                    if (Math.abs(imageSize - originalSelectedWidth) > 1) {
                        int newSelectedImageOriginalHeight = currentSelectedMarker.getGraphic().getHeight();
                        int newSelectedImageHeight = (newSelectedImageOriginalHeight == originalSelectedWidth) ? imageSize : (int) ((imageSize / (float) originalSelectedWidth) * newSelectedImageOriginalHeight);
                        currentSelectedMarker.setBitmap(Bitmap.createScaledBitmap(currentSelectedMarker.getGraphic(), imageSize, newSelectedImageHeight, true), true);
                    }


                    String selectedMarkerPosition = factory.getMarkerPosition(typeName, true);

                    if (selectedMarkerPosition == null) selectedMarkerPosition = secondaryPointAnchor;
                    currentSelectedMarker.setMarkerPosition(selectedMarkerPosition);
                    feature.setSelectedIconImage(currentSelectedMarker);


                    // Touch tolerance follows the same step as the icons, except on the
                    // user-location layer, where getTouchToleranceList returns -1. A step beyond
                    // the tolerance list keeps the old tolerance.
                    if (getTouchToleranceList(MapLayerController.this, layerName) > -1) {
                        Resources res = context.getResources();
                        int[] tolerances = ResourceUtils.resolveSizes(res.getIntArray(getTouchToleranceList(MapLayerController.this, layerName)), context);

                        if (pointStyleIndex < tolerances.length) {
                            feature.setTouchingTolerance(tolerances[pointStyleIndex]);
                        }
                    }

                    // Force update of the current maptip data in the
                    // prescence of new attributes
                    if (feature.isSelected() && feature.getMapTip() != null)
                        feature.updateMaptip();


                    RouteMapBase mapActivity = getAppInterface().getMapActivityReference();
                    if (mapActivity == null)
                        throw new NullPointerException();

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    System.gc();
                }
            }
        }

    };

    /**
     * Returns -1 for the "userLocation" layer, which makes changeStyleForNewResolution leave its
     * touch tolerance alone, and the point tolerance array for other layers.
     */
    public static int getTouchToleranceList(MapLayerController controller, String layerName) {
        return (layerName != null && layerName.equals("userLocation"))?-1:R.array.map_point_touch_tolerance_list;
    }

    /**
     * Returns the same line size array whatever layer name is passed.
     */
    public static int getLineResizeSizeList(MapLayerController controller, String name) {
        return R.array.map_line_resize_size_list;
    }

    /**
     * A type equal to the secondary point feature type string gets secondaryMarkerWidth; any other
     * type, including null, gets markerWidth.
     */
    public int pickSizeForType(String typeName, int markerWidth, int secondaryMarkerWidth) {
        String secondaryPointFeatureType = this.mapFacade.getMap().getContext().getString(R.string.constant_secondary_point_feature_type);
        return (typeName != null && typeName.compareTo(secondaryPointFeatureType) == 0) ? secondaryMarkerWidth : markerWidth;
    }

    /**
     * Leaves the feature unchanged when the step lies beyond widthList. Otherwise it sets every
     * normal style to the step's width, and the selected style too when selectedWidthList also
     * reaches that step.
     */
    public final void applyLineWidths(Feature feature, int lineStyleIndex, int[] widthList, int[] selectedWidthList) {
        if (widthList != null && lineStyleIndex < widthList.length) {
            for (int i = 0, len = feature.getNumStyles(); i < len; i++) {
                feature.getStyle(i).setStrokeWidth(widthList[lineStyleIndex]);
            }

            if (selectedWidthList != null && lineStyleIndex < selectedWidthList.length)
                feature.getSelectedStyle().setStrokeWidth(selectedWidthList[lineStyleIndex]);
        }
    }

    /**
     * Finds the entry of a descending resolution list that matches the map resolution. The index
     * is that of the last entry not below the current resolution, clamped to the list. Example
     * with [100, 50, 25]: 60 gives 0, 50 gives 1, 200 gives 0, 10 gives 2. A null list returns -2,
     * which callers treat as no step.
     */
    public final int getResolutionIndex(String[] resizeResolutions) {
        double resolution = this.mapFacade.getMap().getResolution();
        double strResolution;

        int resolutionIndex = -2;
        if (resizeResolutions != null) {
            for (int i = 0, len = resizeResolutions.length; i < len; i++) {
                strResolution = Double.parseDouble(resizeResolutions[i]);
                if (resolution > strResolution) {
                    resolutionIndex = i - 1;
                    break;
                } else if (resolution == strResolution) {
                    resolutionIndex = i;
                    break;
                }
            }

            // -1 means the map is coarser than the first entry and becomes 0; -2 means nothing
            // matched in the loop, so the map is finer than every entry and the last index is
            // used.
            if (resolutionIndex == -1)
                resolutionIndex = 0;
            else if (resolutionIndex == -2)
                resolutionIndex = resizeResolutions.length - 1;
        }
        return resolutionIndex;
    }

    /**
     * Puts a stored map image on the offline image layer and rebuilds the offline resolutions for
     * the current view. Logs and returns when that layer is missing.
     */
    public void showOfflineImage(MapImage mapImage) {
        String layerName = this.mapFacade.getMap().getContext().getResources().getString(R.string.constant_wmsclient_offline_layer_name);
        // The bounding box array is read as minX, minY, maxX, maxY in EPSG:900913.
        double extent[] = mapImage.getBoundingGeometry().getBoundingBox();
        double minX = extent[0];
        double minY = extent[1];
        double maxX = extent[2];
        double maxY = extent[3];
        Integer imageWidth = mapImage.getWidth();
        Integer imageHeight = mapImage.getHeight();

        Image offlineMapLayer = (Image) this.mapFacade.getMap().getLayerByName(layerName);

        if (offlineMapLayer == null) {
            Log.e(this.getClass().getSimpleName(), "No existe una capa con el nombre: " + layerName);
            return;
        }

        Bitmap bmp = mapImage.getBitmap();
        // A null bitmap keeps the layer's previous image while the extent and size are still
        // updated.
        if (bmp != null) offlineMapLayer.setImageBitmap(bmp);
        offlineMapLayer.setImageExtent(new Extent(minX, minY, maxX, maxY, "EPSG:900913"));
        offlineMapLayer.setImageSize(imageWidth, imageHeight);
        offlineMapLayer.setMaxExtent(new Extent(-20037508.34, -20037508.34, 20037508.34, 20037508.34, "EPSG:900913"));
        // The map extent is cloned before reprojecting so the extent the map returned is not
        // changed, then converted to EPSG:4326 unless it already is.
        Extent currentExtent = this.mapFacade.getMap().getExtent().clone();

        if (currentExtent.getProjection() != null && currentExtent.getProjection().compareTo("EPSG:4326") != 0)
            currentExtent.changeProjection("EPSG:4326");

        this.buildOfflineResolutions(currentExtent, this.mapFacade.getMap().getZoomLvl());
    }

    /**
     * Sets an EPSG:4326 image extent on the offline layer without a bitmap and rebuilds the
     * resolutions. A null bounds array or a missing layer returns without changes.
     */
    public void showOfflineImageExtent(double[] bounds) {
        if (bounds == null) return;

        String layerName = this.mapFacade.getMap().getContext().getResources().getString(R.string.constant_wmsclient_offline_layer_name);

        double minX = bounds[0];
        double minY = bounds[1];
        double maxX = bounds[2];
        double maxY = bounds[3];

        double refWidth = Math.abs(bounds[0] - bounds[2]);
        double refHeight = Math.abs(bounds[1] - bounds[3]);


        Integer imageWidth = 100;
        // The image gets a nominal width of 100 and a height with the same aspect ratio as the
        // bounds. Example: bounds 2 wide and 1 tall give 100 by 50.
        Integer imageHeight = (int) ((refHeight / refWidth) * imageWidth);

        Image offlineMapLayer = (Image) this.mapFacade.getMap().getLayerByName(layerName);

        if (offlineMapLayer == null) return;

        offlineMapLayer.setImageExtent(new Extent(minX, minY, maxX, maxY, "EPSG:4326"));
        offlineMapLayer.setImageSize(imageWidth, imageHeight);
        Extent currentExtent = this.mapFacade.getMap().getExtent().clone();

        if (currentExtent.getProjection() != null && currentExtent.getProjection().compareTo("EPSG:4326") != 0)
            currentExtent.changeProjection("EPSG:4326");

        this.buildOfflineResolutions(currentExtent, this.mapFacade.getMap().getZoomLvl());
    }

    /**
     * Builds one resolution per map zoom level around the level shown. Coarser levels double the
     * fitting resolution per step and finer levels halve it. A zoom level outside the map's range
     * returns and leaves resolutions as they were.
     */
    public void buildOfflineResolutions(Extent extent, int zoomLevel) {

        if (zoomLevel < 0 || zoomLevel >= this.mapFacade.getMap().getNumZoomLevels()) return;

        double maxRes, actualRes;

        // Se generan las resoluciones personalizadas.
        if (this.resolutions == null) {
            this.resolutions = new ArrayList<Double>();
        } else if (this.resolutions.size() > 0) {
            this.resolutions.clear();
        }

        int size = this.mapFacade.getMap().getResolutions().size();
        // maxRes is the larger of width and height per pixel, the resolution at which the whole
        // extent fits the map view.
        maxRes = Math.max(extent.getWidth() / (double) this.mapFacade.getMap().getWidth(), extent.getHeight() / (double) this.mapFacade.getMap().getHeight());

        // Construir una resolución artificial.
        for (int i = 0, len = zoomLevel; i < len; i++) {
            actualRes = Math.pow(2, (zoomLevel - i)) * maxRes;
            this.resolutions.add(actualRes);
        }

        // The do loop adds maxRes at zoomLevel and then halves the previous entry until the list
        // has as many entries as the map has resolutions.
        int i = zoomLevel;
        do {
            this.resolutions.add(maxRes);
            i++;
            if (i < size) maxRes = this.resolutions.get(i - 1) / 2;
        } while (i < size);
    }

    public ToolMode getToolActive() {
        return this.toolActive;
    }

    public Facade getMapFacade() {
        return mapFacade;
    }

    public int getMapHeight() {
        return mapFacade.getMap().getActualHeight();
    }

    public int getMapWidth() {
        return mapFacade.getMap().getActualWidth();
    }

    /**
     * Creates the location tracker on first use. On later calls it updates its size list when it
     * changed and makes its feature visible again while the tracker is inactive. The point is
     * moved to the new longitude and latitude only while the tracker is active.
     */
    public void showUserLocation(RouteMapBase context, Location location, int resolutionList, boolean follow) {

        double lon = location.getLongitude();
        double lat = location.getLatitude();
        if (this.userLocation == null) {
            this.userLocation = new UserLocationTracker(context, this, resolutionList, styleHandler);
        } else {
            if (this.userLocation.sizeIndex == null || this.userLocation.sizeIndex != resolutionList) {
                this.userLocation.sizeIndex = resolutionList;
            }
            if (!this.userLocation.isActive()) {
                if (this.userLocation.locationFeature != null)
                    this.userLocation.locationFeature.setVisibility(true);
            }
        }

        if (this.userLocation.isActive())
            this.userLocation.locationFeature.setGeometry(new Point(lon, lat));
    }

    /**
     * True only when a tracker exists and reports itself active.
     */
    public boolean isUserLocationActive() {
        return this.userLocation != null && this.userLocation.isActive();
    }

    /**
     * Null while no tracker exists or it is inactive.
     */
    public Point getUserLocation() {
        if (this.isUserLocationActive()) return this.userLocation.getLocation();
        return null;
    }

    /**
     * When the map context is a RouteMapBase activity, the move is posted to its UI thread;
     * otherwise it runs on the calling thread.
     */
    public void moveMapTo(double x, double y, String projection, int zoom) {
        Activity c = null;
        if (this.getMapFacade().getMap().getContext() instanceof RouteMapBase)
            c = (RouteMapBase) this.getMapFacade().getMap().getContext();

        if (c == null) {
            this.moveMapToCoordinates(x, y, projection, zoom);

        } else {
            c.runOnUiThread(new Runnable() {
                public void run() {
                    MapLayerController.this.moveMapToCoordinates(x, y, projection, zoom);
                }
            });
        }
    }

    /**
     * A negative zoom moves the map without changing its zoom level; zero or more also sets the
     * zoom.
     */
    public final void moveMapToCoordinates(double x, double y, String projection, int zoom) {

        if (zoom > -1) {
            this.mapFacade.getMap().moveTo(new Coordinates(x, y, projection), zoom);
        } else {
            this.mapFacade.getMap().moveTo(new Coordinates(x, y, projection));
        }

    }

    /**
     * Falls back to the route layer name resource until loadRouteFeatures sets a name.
     */
    public String getRouteLayerName() {
        return (this.routeLayerName != null) ? this.routeLayerName : this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_route_layer_name);
    }

    /**
     * Compares the geometry type with "Point" ignoring case, so other geometry types, including
     * multi-points, do not count.
     */
    public boolean isPointFeature(Feature f) {
        return (f != null && f.getGeometry() != null && f.getGeometry().getType().equalsIgnoreCase("Point"));
    }

    /**
     * Prefers the feature's own bounds, then its geometry bounds, both cloned so callers can
     * change them. Without either it falls back to a zero-size EPSG:4326 extent at the plot's
     * location, and returns null when there is no plot location either.
     */
    public Extent getFeatureExtent(Feature f, Plot p) {
        Extent fExtent = null;

        if (f != null) {
            if (f.getBounds() != null) {
                fExtent = f.getBounds().clone();
            } else if (f.getGeometry() != null && f.getGeometry().getBounds() != null) {
                fExtent = f.getGeometry().getBounds().clone();
            }
        }

        if (fExtent == null && p != null && p.getLocation() != null) {
            fExtent = new Extent(p.getLocation().x, p.getLocation().y, p.getLocation().x, p.getLocation().y, "EPSG:4326");
        }

        return fExtent;
    }

    /**
     * Temporary features have negative numeric ids. Example: "-5" is temporary; "12", "abc" and
     * null are not, since a failed parse leaves tFid null.
     */
    public boolean isTemporaryId(String id) {
        Long tFid = null;
        try {
            tFid = Long.parseLong(id);
        } catch (NumberFormatException e) {

        }

        return (tFid != null && tFid < 0);
    }

    /**
     * Saves points moved on the route layer. Each feature with an entry in movedCoordinates is
     * compared with that entry; unchanged points are dropped, changed ones are written through
     * updatePlotLocation, and failures are put back at the stored position. Failed ids are
     * reported in one dialog, and movedCoordinates is emptied even when there is no route layer.
     */
    public void saveMovedFeatures() {

        Vector routeLayer = (Vector) this.mapFacade.getMap().getLayerByName(this.getRouteLayerName());
        if (routeLayer != null) {

            boolean assuredSave = true;
            String cancelIds = "";
            Feature feature;
            Coordinates fCoordinates;
            Coordinates projectedCoordinates;
            Coordinates rollbackCoordinates;
            Point geometry;

            for (int i = 0, len = routeLayer.getNumFeatures(); i < len; i++) {
                feature = routeLayer.getFeature(i);
                if (this.movedCoordinates.containsKey(feature.getId())) {
                    // if the coordinates has changed, we need to update the model.
                    geometry = (Point) feature.getGeometry();
                    fCoordinates = new Coordinates(geometry.getX(), geometry.getY(), geometry.getProjection());
                    rollbackCoordinates = this.movedCoordinates.get(feature.getId());

                    // When the projections differ, the current point is projected into the stored
                    // projection before comparing, so an unmoved point is not taken as moved just
                    // because of the projection.
                    if (fCoordinates.getProjection().compareTo(rollbackCoordinates.getProjection()) != 0) {
                        projectedCoordinates = fCoordinates.clone();
                        projectedCoordinates.changeProjection(rollbackCoordinates.getProjection());

                        if (projectedCoordinates.getX() != rollbackCoordinates.getX() || projectedCoordinates.getY() != rollbackCoordinates.getY()) {
                            this.movedCoordinates.put(feature.getId(), projectedCoordinates);
                        } else {
                            this.movedCoordinates.remove(feature.getId());
                            continue;
                        }

                        // A failed save adds the id to the list reported later, joined with ", "
                        // (for example "12, 15"), and puts the feature back at the stored position
                        // projected into the map's projection.
                        if (!this.updatePlotLocation(feature, projectedCoordinates.getX(), projectedCoordinates.getY(), projectedCoordinates.getProjection())) {
                            assuredSave = false;
                            cancelIds = new StringBuilder(cancelIds).append(cancelIds.compareTo("") != 0 ? ", " : "").append(feature.getId()).toString();
                            // Update the feature coordinates.
                            rollbackCoordinates.changeProjection(this.mapFacade.getMap().getProjection());
                            geometry = new Point(rollbackCoordinates.getX(), rollbackCoordinates.getY(), rollbackCoordinates.getProjection());
                            feature.setGeometry(geometry);
                        }

                    } else {
                        if (fCoordinates.getX() == rollbackCoordinates.getX() && fCoordinates.getY() == rollbackCoordinates.getY()) {
                            this.movedCoordinates.remove(feature.getId());
                            continue;
                        } else {
                            this.movedCoordinates.put(feature.getId(), fCoordinates);
                        }

                        // Same save and rollback when the projections already match; the stored
                        // position is reused without reprojection.
                        if (!this.updatePlotLocation(feature, fCoordinates.getX(), fCoordinates.getY(), fCoordinates.getProjection())) {
                            assuredSave = false;
                            cancelIds = new StringBuilder(cancelIds).append(cancelIds.compareTo("") != 0 ? ", " : "").append(feature.getId()).toString();

                            // Update the feature coordinates.
                            geometry = new Point(rollbackCoordinates.getX(), rollbackCoordinates.getY(), rollbackCoordinates.getProjection());
                            feature.setGeometry(geometry);
                        }

                    }
                }
            }

            if (!assuredSave) {
                String message = mapFacade.getMap().getContext().getString(R.string.alert_dialog_update_database_error) + mapFacade.getMap().getContext().getString(R.string.alert_dialog_move_update_database_error) + cancelIds;
                ConnectivityUtils.showMessageDialog(mapFacade.getMap().getContext(), this.mapFacade.getMap().getContext().getString(R.string.alert_dialog_title_move_feature), message);
            }
        }

        // The map is emptied so the next move session starts with no recorded positions.
        this.movedCoordinates.clear();
    }

    /**
     * Writes a new location for the plot behind a feature, converting the coordinates to EPSG:4326
     * first. The plot gets modified and point-moved set to 1 and status set to 2. With a route,
     * the plot is found among the route's plots and the route is saved too; without one, it is
     * loaded by id and saved only when editable. False means nothing was saved.
     */
    public boolean updatePlotLocation(Feature feature, double x, double y, String projection) {
        String id = feature.getId();
        Integer statusSaved = 2;
        Integer recordModified = 1;

        if (this.route != null) {
            // Preparamos un rollback.
            Date oldModified = this.route.getModDate();
            Integer oldRouteModified = this.route.getModified();

            Coordinates coordinates = new Coordinates(x, y, projection);

            if (projection.compareTo("EPSG:4326") != 0) {
                coordinates.changeProjection("EPSG:4326");
            }

            // The feature id is parsed as a number and compared with each plot of the route; the
            // first match is saved and the method returns.
            for (Plot p : this.route.getPlotElementList()) {
                // Buscamos el elemento que se debe actualizar.
                if (p.getId().longValue() == Long.parseLong(id)) {
                    // Guardamos las coordenadas actuales.
                    com.sylerio.plaguemanagement.model.Point oldGeocoordinates = p.getLocation();
                    Integer oldLocationModified = p.getModified();
                    try {
                        com.sylerio.plaguemanagement.model.Point location = new com.sylerio.plaguemanagement.model.Point();
                        double[] geocoordinates = new double[] { coordinates.getX(), coordinates.getY() };
                        location.setCoordinates(geocoordinates);
                        location.setType("Point");
                        p.setLocation(location);
                        p.setModified(recordModified);
                        p.setPointMoved(recordModified);
                        p.setStatus(statusSaved);
                        // Guardamos en base de datos.
                        new Update(Plot.class).set(p).execute(ApplicationBase.getDataContext().plotSet);
                        // Guardamos en el recorrido.
                        this.route.setModified(recordModified);
                        this.route.setModificationDate((new Date()).getTime());
                        this.route.setStatus(statusSaved);
                        new Update(Route.class).set(this.route).execute(ApplicationBase.getDataContext().routeSet);
                        // Returns once both the plot and the route are stored.
                        return true;
                    } catch (AdaFrameworkException e) {
                        // On a database error, the plot's location and modified flag and the
                        // route's modified flag and date are restored in memory; the date is kept
                        // when the route had none.
                        e.printStackTrace();
                        p.setLocation(oldGeocoordinates);
                        p.setModified(oldLocationModified);

                        // Hacemos rollback sobre el recorrido.
                        this.route.setModified(oldRouteModified);
                        if (oldModified != null) this.route.setModificationDate(oldModified.getTime());

                        return false;
                    }

                }
            }
            // No plot of the route has this id.
            return false;
        } else {
            if (!this.editable) return false;

            Coordinates coordinates = new Coordinates(x, y, projection);

            if (projection.compareTo("EPSG:4326") != 0) {
                coordinates.changeProjection("EPSG:4326");
            }

            Plot currentPlot = null;

            try {
                // The plot is loaded by swofi_id equal to the feature id; a failed query counts as
                // no plot.
                List<Entity> pList = new Select().from(Plot.class).where("swofi_id = " + id).execute(ApplicationBase.getDataContext().plotSet);

                if (pList != null && !pList.isEmpty()) currentPlot = (Plot) pList.get(0);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            if (currentPlot == null) return false;

            com.sylerio.plaguemanagement.model.Point oldGeocoordinates = currentPlot.getLocation();
            Integer oldLocationModified = currentPlot.getModified();
            try {
                com.sylerio.plaguemanagement.model.Point location = new com.sylerio.plaguemanagement.model.Point();
                double[] geocoordinates = new double[] { coordinates.getX(), coordinates.getY() };
                location.setCoordinates(geocoordinates);
                location.setType("Point");
                currentPlot.setLocation(location);
                currentPlot.setModified(recordModified);
                currentPlot.setPointMoved(recordModified);
                currentPlot.setStatus(statusSaved);

                // Guardamos en base de datos.
                new Update(Plot.class).set(currentPlot).execute(ApplicationBase.getDataContext().plotSet);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                // Restores the in-memory location and modified flag so the plot matches what is
                // still stored.
                currentPlot.setLocation(oldGeocoordinates);
                currentPlot.setModified(oldLocationModified);

                return false;
            }
        }

        return true;
    }

    /**
     * Removes everything drawn with the draw control and redraws its layer.
     */
    public void clearDrawnFeatures() {
        this.drawControl.getLayer().removeAllFeatures();
        this.drawControl.getLayer().refresh();
    }

    public CustomVector getPlotsLayer() {
        return plotsLayer;
    }

    public CustomVector getEnclosuresLayer() {
        return enclosuresLayer;
    }

    /**
     * Returns the named layer, creating it hidden when missing, then adds the given features and
     * optionally indexes them. A new layer becomes visible on its first data-loaded event, after
     * its markers are styled and the layers reordered. Any failure, including an existing layer
     * that is not a CustomVector, is logged and returns null.
     */
    public final Layer getOrCreateLayer(final String name, ArrayList<Feature> features, final boolean refresh, final boolean indexFeatures, final boolean allowCustomRendering, Strategy alternativeStrategy) {
        try {
            Layer layer = this.mapFacade.getMap().getLayerByName(name);
            CustomVector vector;

            ActionListener listener;

            if (layer == null) {
                // La capa no existe, crearla con la información dada.
                vector = new CustomVector(name);
                // The app interface is given to the layer only when custom polygon rendering is on
                // both in configuration and for this call.
                if(this.customPolygonRendering && allowCustomRendering){
                    vector.setAppInterface(getAppInterface());
                }
                vector.setRecicleMarkerBitmapsOnDelete(false);
                vector.setVisibility(false, false);
                this.mapFacade.getMap().addLayer(vector, false);

                // Cambiar la posición de las herramientas de selección y
                // dibujado al último nivel.
                if (this.drawnFeaturesLayer != null)
                    this.mapFacade.getMap().changeLayerPosition(this.drawnFeaturesLayer, this.mapFacade.getMap().getNumLayers() - 1);

                // Añadimos un evento de carga de datos
                final String dataLoadedEvent = this.mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventDataLoaded);
                final CustomVector createdVector = vector;
                listener = new ActionListener() {
                    @Override
                    public boolean actionPerformed(Event evt) {
                        if (evt.getType().compareTo(dataLoadedEvent) == 0) {
                            // On data load the layer's markers are styled without forcing, the
                            // user location layer is reordered, and only then is the layer shown.
                            MapLayerController.this.refreshRouteStyles(name, false, getAppInterface().getPoiIconFactory(), false);
                            // Reorder assuring that the layer holding the markes
                            // is over the features images.
                            MapLayerController.this.reorderLayers();
                            createdVector.setVisibility(true);
                        }
                        return false;
                    }
                };

                vector.getEvents().register(listener, dataLoadedEvent);
                // Layers created without an alternative strategy share the controller's
                // selectStrategy.
                if (alternativeStrategy != null) {
                    vector.addStrategy(alternativeStrategy);
                } else {
                    vector.addStrategy(this.selectStrategy);
                }
                vector.setUnselectFeaturesOnMapClick(true);
            } else {
                vector = (CustomVector) layer;
            }

            // Features go through the facade with the caller's refresh flag; with no features only
            // the layer order is fixed.
            if (features != null)
                this.mapFacade.addFeatureList(features, name, refresh);
            else
                this.reorderLayers();

            // Indexing writes each feature's position as feature_index and adds point features to
            // pointCount, which is not reset first.
            if(vector.getMap() != null && indexFeatures){
                Feature currentFeature;
                int featureCount = vector.getNumFeatures();
                for (int i = 0; i < featureCount; i++) {
                    currentFeature = vector.getFeature(i);

                    if (currentFeature != null) currentFeature.setAttribute("feature_index", i);
                    if (this.isPointFeature(currentFeature)) this.pointCount++;
                }
            }

            return vector;
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Raises the user location layer to the route layer's position, or to the top when there is no
     * route layer, if it currently sits lower; it is never lowered. Example: route layer at 5 and
     * user location at 2 move the user location to 5.
     */
    public final void reorderLayers() {
        // Reorder assuring that the userLocation layer is over all other layers
        Vector userLocationLayer = (this.userLocation != null) ? this.userLocation.getLayer() : null;
        Vector routeMapLayer = (Vector) this.mapFacade.getMap().getLayerByName(this.getRouteLayerName());
        if (userLocationLayer != null) {
            int layerIndex = this.mapFacade.getMap().getNumLayers() - 1;
            if (routeMapLayer != null) layerIndex = this.mapFacade.getMap().getLayerPosition(routeMapLayer);

            if (layerIndex > this.mapFacade.getMap().getLayerPosition(userLocationLayer))
                this.mapFacade.getMap().changeLayerPosition(userLocationLayer, layerIndex);
        }
    }

    /**
     * Writes each route layer feature's position as feature_index, so selection can report it;
     * errors are printed and ignored.
     */
    public void reindexFeatures() {
        try {
            Vector routeMapLayer = (Vector) this.getMapFacade().getMap().getLayerByName(this.getRouteLayerName());
            if (routeMapLayer != null) {
                Feature feature;
                for (int i = 0, len = routeMapLayer.getNumFeatures(); i < len; i++) {
                    feature = routeMapLayer.getFeature(i);
                    if (feature != null) feature.setAttribute("feature_index", i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests plot data for an extent unless the enlarged extent of the last completed load
     * already contains it. The previous request is cancelled, the enlarged extent is recorded, and
     * a new request id is set before the request is queued. Results come back through the
     * callbacks below.
     */
    public final void loadPlotsInExtent(Extent extent, Layer layer){

        if(extent == null || (this.lastLoadedExtent != null && this.dataExtentLoaded && this.lastLoadedExtent.contains(extent))) return;

        final RouteMapBase context = (RouteMapBase) this.getMapFacade().getMap().getContext();
        ApplicationBase application = ((Application) context.getApplication());
        if(this.activeRequest != null) this.activeRequest.cancel();

        this.loadingLayer = layer;

        // The recorded and requested extent grows by extentOffset times its size on each side.
        // Example: a width of 1000 with an offset of 0.25 gives minX - 250 and maxX + 250, a span
        // of 1500.
        double minX = extent.getMinX() - (extent.getWidth() * this.extentOffset);
        double minY = extent.getMinY() - (extent.getHeight() * this.extentOffset);
        double maxX = extent.getMaxX() + (extent.getWidth() * this.extentOffset);
        double maxY = extent.getMaxY() + (extent.getHeight() * this.extentOffset);

        String projection = extent.getProjection();

        this.lastLoadedExtent = new Extent(minX, minY, maxX, maxY, projection);
        this.dataExtentLoaded = false;

        // The request id is the current time in milliseconds; callbacks carrying an older id are
        // ignored.
        this.lastRequestDate = new Date();
        this.requestId = this.lastRequestDate.getTime();

        // For plotsLayer the online loader with the plots operation is used; for other layers the
        // offline loader with the enclosures operation is used.
        boolean loadOnlyEnclosures = false;
        if(layer == this.plotsLayer){
            loadOnlyEnclosures = true;
        }

        final boolean enclosures = loadOnlyEnclosures;
        final Layer layerRef = layer;

        // callback to handle results of plots info request
        ConnectivityUtils.ResultCallback callback = new ConnectivityUtils.ResultCallback() {
            @Override
            public void onResult(Object data, long requestId) {
                // Results from a superseded or cancelled request are discarded.
                if(requestId != MapLayerController.this.requestId) return;
                try {
                    // An Integer -1 reports a failed request: the request state is cleared, an
                    // error toast is shown and the loading indicator hidden. A String is parsed as
                    // plot data, and anything else is treated as a load error.
                    if (data instanceof Integer && (Integer) data == -1) {

                        MapLayerController.this.activeRequest = null;
                        MapLayerController.this.requestId = -1L;
                        RouteMapBase routeMap = (RouteMapBase)MapLayerController.this.getMapFacade().getMap().getContext();
                        ConnectivityUtils.showMessage(routeMap, routeMap.getString(R.string.load_plot_info_request_error), Toast.LENGTH_LONG);
                        routeMap.hideLoadingIndicator();
                    } else if (data instanceof String) {
                        MapLayerController.this.loadPlotsFromJson((String) data, layerRef);

                    } else {
                        MapLayerController.this.showLoadError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // callback to handle download errors
        ConnectivityUtils.ResultCallback errorCallback = new ConnectivityUtils.ResultCallback() {
            @Override
            public void onResult(Object data, long requestId) {
                // Download errors of the current request clear the request state and show the
                // error message.
                if(requestId != MapLayerController.this.requestId) return;
                MapLayerController.this.showLoadError();
            }
        };

        // callback to disable info request and restore usual user interaction
        // after last download thread finish its job
        ConnectivityUtils.ResultCallback finishCallback = new ConnectivityUtils.ResultCallback() {
            @Override
            public void onResult(Object data, long requestId) {
                // Hides the loading indicator once the current request has finished.
                if(requestId != MapLayerController.this.requestId) return;
                context.hideLoadingIndicator();
            }
        };

        DataRequest.Params requestParams;
        DataRequest dataBuilder;
        long id = this.requestId;
        if(enclosures){
            OnlinePlotLoader loader = new OnlinePlotLoader(context, callback, id, errorCallback, finishCallback);
            // The year falls back to a configured default when none is available; the province
            // code comes from a configuration value looked up by key.
            String year = ConnectivityUtils.getCurrentYear();
            if(year == null) year = context.getString(R.string.config_default_plots_enclosures_request_year_value);
            String provCode = ResourceUtils.getConfigValue(context, "316");

            // The request uses the enlarged lastLoadedExtent but the projection of the extent
            // passed in.
            requestParams = new DataRequest.Params(provCode, this.lastLoadedExtent, context.getString(R.string.config_url_plot_info), extent.getProjection(), context.getString(R.string.config_plots_prov_code_intersect_bbox_operation), context.getString(R.string.config_prov_code), year);
            dataBuilder = application.requestManager.enqueue(null, loader, R.string.alert_dialog_msg_loading_plots_intersect_bbox, requestParams);
        }else{
            OfflinePlotLoader loader = new OfflinePlotLoader(context, callback, id, errorCallback, finishCallback);
            String year = ConnectivityUtils.getCurrentYear();
            if(year == null) year = context.getString(R.string.config_default_plots_enclosures_request_year_value);
            String provCode = ResourceUtils.getConfigValue(context, "316");
            requestParams = new DataRequest.Params(provCode, this.lastLoadedExtent, context.getString(R.string.config_url_plot_info), extent.getProjection(), context.getString(R.string.config_enclosures_prov_code_intersect_bbox_operation), context.getString(R.string.config_prov_code), year);
            dataBuilder = application.requestManager.enqueue(null, loader, R.string.alert_dialog_msg_loading_plots_intersect_bbox, requestParams);
        }
        this.activeRequest = dataBuilder;
    }

    /**
     * Parses plot polygons from a GeoJSON FeatureCollection and replaces the layer's features with
     * them. With no polygons it shows a message naming the layer's element type; on a parse error
     * it shows the load error. The request state is cleared first so later extents can request
     * again.
     */
    public void loadPlotsFromJson(String data, Layer layer) {
        this.activeRequest = null;
        this.requestId = -1L;

        boolean dataLoaded = false;

        Activity context = (RouteMapBase) this.getMapFacade().getMap().getContext();

        if (data != null) {

            // Polygon registration happens only for the plots or enclosures layer when that layer
            // holds an app interface.
            boolean isLayerCustomized = (layer.equals(this.plotsLayer) || layer.equals(this.enclosuresLayer)) && ((CustomVector)layer).hasAppInterface();
            List<Feature> features = null;
            Extent extent = null;
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(data).nextValue();
                GeoJSON format = null;
                JsonFeature feature = null;
                if (jObject != null) {
                    format = new CustomGeoJSON();
                    feature = JsonFeatureParser.parse(jObject);
                }

                if (feature != null && feature.isFeatureCollection()) {
                    // Los errores a mitad de lectura conservan los elementos ya leídos.
                    try {
                        String provinceAttr = context.getString(R.string.constant_json_property_provincia);
                        String municipalityAttr = context.getString(R.string.constant_json_property_municipio);
                        String aggregateAttr = context.getString(R.string.constant_json_property_agregado);
                        String zoneAttr = context.getString(R.string.constant_json_property_zona);
                        String polygonAttr = context.getString(R.string.constant_json_property_poligono);
                        String plotAttr = context.getString(R.string.constant_json_property_parcela);
                        String enclosureAttr = context.getString(R.string.constant_json_property_recinto);
                        String selectableAttribute = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
                        String navigableAttribute = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);

                        String typeAttribute = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringType);

                        JsonFeatureCollection collection = (JsonFeatureCollection) feature;
                        String projection = collection.getCRSString();
                        String descAttr = mapFacade.getMap().getContext().getString(R.string.constant_json_description_attribute_name);
                        NameValueList properties;
                        JSONObject geometryObject;
                        Extent fExtent;
                        Feature newFeature;
                        Geometry geometry;
                        for (int i = 0, len = collection.getFeatureCount(); i < len; i++) {
                            feature = collection.getFeature(i);

                            geometryObject = feature.getGeometry();
                            if (geometryObject == null) continue;
                            properties = new NameValueList();

                            // Geometry is read in the collection's CRS, or EPSG:4326 when none is
                            // given.
                            geometry = format.parseGeometry(geometryObject, (projection != null) ? projection : "EPSG:4326");

                            // The description joins the present numeric parts with "-" in a fixed
                            // order. Example: provinceAttr 41, municipalityAttr 91 and plotAttr 12
                            // give "41-91-12". A feature with no parts gets no description and no
                            // selectable or navigable flag.
                            String cName = "";
                            if (feature.hasProperty(provinceAttr)) {
                                cName += "" + (Integer) feature.getProperty(provinceAttr);
                            }
                            if (feature.hasProperty(municipalityAttr)) {
                                cName += (cName.isEmpty() ? "" : "-") + (Integer) feature.getProperty(municipalityAttr);
                            }
                            if (feature.hasProperty(aggregateAttr)) {
                                cName += (cName.isEmpty() ? "" : "-") + (Integer) feature.getProperty(aggregateAttr);
                            }
                            if (feature.hasProperty(zoneAttr)) {
                                cName += (cName.isEmpty() ? "" : "-") + (Integer) feature.getProperty(zoneAttr);
                            }
                            if (feature.hasProperty(polygonAttr)) {
                                cName += (cName.isEmpty() ? "" : "-") + (Integer) feature.getProperty(polygonAttr);
                            }
                            if (feature.hasProperty(plotAttr)) {
                                cName += (cName.isEmpty() ? "" : "-") + (Integer) feature.getProperty(plotAttr);
                            }
                            if (feature.hasProperty(enclosureAttr)) {
                                cName += (cName.isEmpty() ? "" : "-") + (Integer) feature.getProperty(enclosureAttr);
                            }

                            if (cName != null && !cName.isEmpty()) {
                                properties.addValue(descAttr, cName);
                                properties.addValue(selectableAttribute, true);
                                properties.addValue(navigableAttribute, false);
                            }

                            // The type value combines PLOT_POLYGON_BASE_NAME with the layer name,
                            // so each layer can be styled separately.
                            properties.addValue(typeAttribute, RouteMapBase.PLOT_POLYGON_BASE_NAME+"_"+layer.getName());

                            if (features == null) features = new ArrayList<Feature>();

                            newFeature = new PlotFeature(this, geometry, properties);
                            newFeature.setTouchable(true);
                            newFeature.setDrawBorder(true);

                            // Custom polygons are registered only when custom rendering is on and
                            // the layer is customized.
                            if(geometry instanceof CustomPolygon && this.customPolygonRendering && isLayerCustomized){
                                this.getAppInterface().registerPolygonForLayer((CustomPolygon) geometry, layer.getName());
                            }

                            newFeature.setTouchPriority(Feature.TouchPriority.LOW);
                            features.add(newFeature);
                            // The union of all feature bounds becomes the layer's data extent;
                            // features without bounds do not widen it.
                            fExtent = geometry.getBounds();

                            if (fExtent != null) {
                                if (extent == null) {
                                    extent = fExtent.clone();
                                } else {
                                    extent = ResourceUtils.unionExtent(extent, fExtent);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dataLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
                dataLoaded = false;
            }

            // With features, dataExtentLoaded is set, the old features and data extent are
            // cleared, and the new ones are added through getOrCreateLayer with indexing. A layer
            // that is not a CustomVector gets nothing.
            if (dataLoaded) {
                if (features != null && !features.isEmpty()) {
                    if (layer instanceof CustomVector) {
                        this.dataExtentLoaded = true;
                        CustomVector vLayer = (CustomVector)layer;
                        if (!features.isEmpty()) {
                            vLayer.removeAllFeatures();
                            vLayer.clearDataExtent();
                        }

                        vLayer.setDataExtent(extent);
                        this.getOrCreateLayer(layer.getName(), new ArrayList<Feature>(features), false, true, true, null);
                    }
                } else if(features == null || features.isEmpty()) {
                    // An empty answer still counts as loaded; the message names plots or
                    // enclosures by layer, or the default element name for other layers.
                    String message = context.getString(R.string.no_plots_in_extent);
                    String type = ApplicationBase.getAppContext().getString(R.string.default_layer_element_name);

                    String layerName = layer.getName();
                    if(layerName != null){
                        if(layerName.equals(this.plotsLayer.getName())){
                            type = ApplicationBase.getAppContext().getString(R.string.plot_layer_element_name);
                        }else if(layerName.equals(this.enclosuresLayer.getName())){
                            type = ApplicationBase.getAppContext().getString(R.string.enclosures_layer_element_name);
                        }
                    }
                    ConnectivityUtils.showMessage(context, String.format(message, type), Toast.LENGTH_LONG);
                }
            }
        }

        // Reached only when parsing the JSON failed; a null answer changes nothing here.
        if (!dataLoaded && data != null) {
            // hide ajax loading indicator and enable navigation
            this.activeRequest = null;
            this.requestId = -1L;
            RouteMapBase screen = (RouteMapBase)this.getMapFacade().getMap().getContext();
            if (screen != null) {
                ConnectivityUtils.showMessage(screen, screen.getString(R.string.load_plot_info_request_error), Toast.LENGTH_LONG);
                screen.hideLoadingIndicator();
            }
        }

    }

    /**
     * Appends polygon features for one plot from a GeoJSON FeatureCollection to the given list.
     * Enclosures already added by earlier calls are skipped by key. Null or unreadable JSON, or a
     * single feature, returns without changes.
     */
    public void addPlotPolygonsFromJson(List<Feature> features, String geoJSON, Plot plot, GeoJSON format, Integer styleIndex, String layerName, boolean customRendering) {
        Long plotId = plot.getId();
        String plotName = plot.getName();
        String idAttr, titleAttr, descAttr, selectableAttribute, navigableAttribute, typeAttribute,
                provinceAttr, municipalityAttr, aggregateAttr, zoneAttr, polygonAttr, plotAttr, enclosureAttr;
        int polygonStyle;
        JsonFeature feature;
        try {
            idAttr = mapFacade.getMap().getContext().getString(R.string.constant_json_id_attribute_name);
            titleAttr = mapFacade.getMap().getContext().getString(R.string.constant_json_title_attribute_name);
            descAttr = mapFacade.getMap().getContext().getString(R.string.constant_json_description_attribute_name);
            selectableAttribute = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            navigableAttribute = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            typeAttribute = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringType);
            provinceAttr = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringProvince);
            municipalityAttr = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringMunicipality);
            aggregateAttr = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringAggregate);
            zoneAttr = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringZone);
            polygonAttr = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringPolygon);
            plotAttr = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringPlot);
            enclosureAttr = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_geoJSONStringEnclosure);

            int styleCount = RouteMapBase.PlotPolygonStyle.values().length;
            // The style index wraps around the number of polygon styles. Example: index 7 with 5
            // styles gives 2; a null index gives 0.
            polygonStyle = (styleIndex != null) ? styleIndex.intValue() % styleCount : 0;

            JSONObject jObject = (geoJSON != null) ? (JSONObject) new JSONTokener(geoJSON).nextValue() : null;
            if (jObject == null) return;

            feature = JsonFeatureParser.parse(jObject);
            if (!feature.isFeatureCollection()) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            JsonFeatureCollection collection = (JsonFeatureCollection) feature;
            for (int i = 0, len = collection.getFeatureCount(); i < len; i++) {
                JsonFeature plotFeature = collection.getFeature(i);
                NameValueList properties = new NameValueList();
                JSONObject geometryObject = plotFeature.getGeometry();
                if (geometryObject == null) continue;

                Geometry geometry = format.parseGeometry(geometryObject, "EPSG:4326");
                properties.addValue(typeAttribute, RouteMapBase.PLOT_POLYGON_BASE_NAME + "_" + polygonStyle);

                // Uses the id property when present, otherwise the plot id, PLOT_POLYGON_BASE_NAME
                // and the position.
                String featureId = (plotFeature.hasProperty(idAttr)) ? "" + (String) plotFeature.getProperty(idAttr)
                        : plotId.longValue() + "_" + RouteMapBase.PLOT_POLYGON_BASE_NAME + "_" + i;

                // Clave del recinto; los recintos ya añadidos se descartan.
                String plotKey = null;
                // The key joins the six required properties with "-", plus the enclosure when
                // present. A feature missing any of the six gets no key and is never skipped as a
                // duplicate.
                if (plotFeature.hasProperty(provinceAttr) && plotFeature.hasProperty(municipalityAttr) && plotFeature.hasProperty(aggregateAttr)
                        && plotFeature.hasProperty(zoneAttr) && plotFeature.hasProperty(polygonAttr) && plotFeature.hasProperty(plotAttr)) {
                    StringBuilder keyBuilder = new StringBuilder().append(plotFeature.getPropertyText(provinceAttr)).append("-")
                            .append(plotFeature.getPropertyText(municipalityAttr)).append("-").append(plotFeature.getPropertyText(aggregateAttr)).append("-")
                            .append(plotFeature.getPropertyText(zoneAttr)).append("-").append(plotFeature.getPropertyText(polygonAttr)).append("-")
                            .append(plotFeature.getPropertyText(plotAttr));
                    String enclosureSuffix = (plotFeature.hasProperty(enclosureAttr)) ? "-" + plotFeature.getPropertyText(enclosureAttr) : "";
                    plotKey = keyBuilder.append(enclosureSuffix).toString();

                    if (this.processedPlotKeys == null) {
                        this.processedPlotKeys = new ArrayList<String>();
                    }
                    if (this.processedPlotKeys.contains(plotKey)) continue;
                    this.processedPlotKeys.add(plotKey);
                }

                boolean hasDesc;
                // The key is preferred as description over the feature's own description property.
                if (plotKey != null) {
                    properties.addValue(descAttr, plotKey);
                    hasDesc = true;
                } else if (!plotFeature.hasProperty(descAttr)) {
                    hasDesc = false;
                } else {
                    properties.addValue(descAttr, (String) plotFeature.getProperty(descAttr));
                    hasDesc = true;
                }

                boolean hasTitle;
                // The plot's name is preferred as title over the feature's own title property.
                if (plotName != null) {
                    properties.addValue(titleAttr, plotName);
                    hasTitle = true;
                } else if (!plotFeature.hasProperty(titleAttr)) {
                    hasTitle = false;
                } else {
                    properties.addValue(titleAttr, (String) plotFeature.getProperty(titleAttr));
                    hasTitle = true;
                }

                // Selectable when a title or description was set; these polygons are never
                // navigable.
                properties.addValue(selectableAttribute, hasTitle || hasDesc);
                properties.addValue(navigableAttribute, false);

                Feature newFeature;
                // With custom rendering, a CustomPolygon becomes a CustomFeature limited by the
                // two maximum scales. Otherwise the plain feature draws a border only for lines,
                // linear rings, polygons and multipolygons, whatever setDrawBorder is asked.
                if (geometry instanceof CustomPolygon && customRendering) {
                    newFeature = new CustomFeature(featureId, geometry, properties, this.googleMaxScale, this.normalMaxScale);
                } else {
                    newFeature = new Feature(featureId, geometry, properties) {
                        @Override
                        public void setDrawBorder(boolean drawBorder) {
                            // Sólo las líneas y los polígonos llevan borde.
                            if (!_geometry.isLineType()) {
                                Geometry featureGeometry = _geometry;
                                if (!(featureGeometry instanceof LinearRing) && !(featureGeometry instanceof Polygon)
                                        && !(featureGeometry instanceof MultiPolygon)) {
                                    drawBorder = false;
                                }
                            }
                            _drawBorder = drawBorder;
                        }
                    };
                }
                newFeature.setTouchable(true);
                newFeature.setDrawBorder(true);
                // CustomPolygon geometries are registered for the layer even when custom rendering
                // is off for this call.
                if (geometry instanceof CustomPolygon) {
                    getAppInterface().registerPolygonForLayer((CustomPolygon) geometry, layerName);
                }
                features.add(newFeature);
            }
        } catch (Exception e) {
            // A failure stops the loop; features already appended stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * Clears the request state so the next extent change can request again, then shows the error
     * and hides the loading indicator.
     */
    public void showLoadError() {
        this.activeRequest = null;
        this.requestId = -1L;
        RouteMapBase context = (RouteMapBase)this.getMapFacade().getMap().getContext();
        if (context != null) {
            ConnectivityUtils.showMessage(context, context.getString(R.string.load_plot_info_request_error), Toast.LENGTH_LONG);
            context.hideLoadingIndicator();
        }
    }

    /**
     * Grows the extent on each side by extentAdjustment times its width or height. Example: width
     * 200 and adjustment 0.1 move minX down and maxX up by 20, giving width 240.
     */
    public Extent expandExtent(Extent extent){
        return new Extent(
                extent.getMinX() - (extent.getWidth() * this.extentAdjustment),
                extent.getMinY() - (extent.getHeight() * this.extentAdjustment),
                extent.getMaxX() + (extent.getWidth() * this.extentAdjustment),
                extent.getMaxY() + (extent.getHeight() * this.extentAdjustment),
                extent.getProjection()
        );
    }
}
