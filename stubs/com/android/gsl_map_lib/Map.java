// Stand-in for the outside map library com.android.gsl_map_lib: the map model behind a MapView.
// It holds layers, controls and events, the view state (centre, zoom index over web mercator
// resolutions, size) in EPSG:900913, and turns taps and drags into feature touches, selection,
// control actions and moves. Nothing is drawn.
package com.android.gsl_map_lib;

import android.content.Context;
import android.util.DisplayMetrics;

import com.android.gsl_map_lib.control.Control;
import com.android.gsl_map_lib.control.MoveFeature;
import com.android.gsl_map_lib.google_lib.GoogleView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.List;

public class Map {

    public enum NearestZoomDefinitionType {
        LESS_DIFFERENCE,
        LOWER,
        HIGHER
    }

    /** Resolution (metres per pixel) of zoom 0 in EPSG:900913 with 256-pixel tiles. */
    public static final double MAX_RESOLUTION = 156543.03392804097;
    public static final int NUM_ZOOM_LEVELS = 21;

    private final Context context;
    private final Events events = new Events();
    private final List<Layer> layers = new ArrayList<Layer>();
    private final List<Control> controls = new ArrayList<Control>();
    private final List<String> projections = new ArrayList<String>();
    private final List<Double> resolutions = new ArrayList<Double>();
    private final String projection = "EPSG:900913";
    private NameValueList options = new NameValueList();
    private Layer baseLayer;
    private Layer normalBaseLayer;
    private GoogleView googleView;
    private NearestZoomDefinitionType nearestZoomDefinition = NearestZoomDefinitionType.LESS_DIFFERENCE;
    private double centerX = 0;
    private double centerY = 0;
    private int zoom = 0;
    private int actualWidth = 0;
    private int actualHeight = 0;
    private boolean mapLoading = true;
    private boolean destroying = false;

    public Map(Context context) {
        this.context = context;
        projections.add("EPSG:4326");
        projections.add(projection);
        for (int i = 0; i < NUM_ZOOM_LEVELS; i++) resolutions.add(MAX_RESOLUTION / Math.pow(2, i));
    }

    public Context getContext() {
        return context;
    }

    public Events getEvents() {
        return events;
    }

    public void addProjection(String proj) {
        if (!projections.contains(proj)) projections.add(proj);
    }

    public String getProjection() {
        return projection;
    }

    public void setOptions(NameValueList options) {
        this.options = options;
    }

    public void setMapLoading(boolean loading) {
        this.mapLoading = loading;
    }

    public boolean isDestroyingMap() {
        return destroying;
    }

    public void destroy() {
        destroying = true;
        for (Layer l : getLayers()) l.setMap(null);
        layers.clear();
        controls.clear();
    }

    // ---- layers

    public synchronized List<Layer> getLayers() {
        return new ArrayList<Layer>(layers);
    }

    /** Null when no layer has the name. */
    public synchronized Layer getLayerByName(String name) {
        for (Layer l : layers) if (l.getName() != null && l.getName().equals(name)) return l;
        return null;
    }

    public void addLayer(Layer layer) {
        addLayer(layer, true);
    }

    /** The layer goes on top; a Google layer becomes the Google view's layer. */
    public void addLayer(Layer layer, boolean refresh) {
        synchronized (this) {
            if (!layers.contains(layer)) layers.add(layer);
        }
        layer.setMap(this);
        if (layer instanceof Google) {
            if (googleView == null) googleView = new GoogleView(context, this);
            googleView.setGoogleLayer((Google) layer);
        }
        if (refresh && layer instanceof Vector) ((Vector) layer).refresh();
    }

    public void removeLayer(Layer layer) {
        synchronized (this) {
            layers.remove(layer);
        }
        layer.setMap(null);
        if (baseLayer == layer) baseLayer = null;
    }

    public synchronized int getNumLayers() {
        return layers.size();
    }

    public synchronized int getLayerPosition(Layer layer) {
        return layers.indexOf(layer);
    }

    public synchronized void changeLayerPosition(Layer layer, int position) {
        if (!layers.remove(layer)) return;
        layers.add(Math.max(0, Math.min(position, layers.size())), layer);
    }

    public Layer getBaseLayer() {
        return baseLayer;
    }

    /** The normal (non-Google) base layer. */
    public void setBaseLayer(Layer layer) {
        this.baseLayer = layer;
        this.normalBaseLayer = layer;
    }

    public GoogleView getGoogleView() {
        return googleView;
    }

    /** "GOOGLE" makes the Google layer the base layer, "NORMAL" restores the normal one. */
    public void selectView(String viewName) {
        if ("GOOGLE".equals(viewName)) {
            if (googleView != null && googleView.getGoogleLayer() != null) baseLayer = googleView.getGoogleLayer();
        } else {
            baseLayer = normalBaseLayer;
        }
        events.trigger(new Event("viewchanged", viewName));
    }

    // ---- controls

    public void addControl(Control control) {
        if (!controls.contains(control)) controls.add(control);
        control.setMap(this);
    }

    public List<Control> getControls() {
        return new ArrayList<Control>(controls);
    }

    // ---- view state

    public List<Double> getResolutions() {
        return resolutions;
    }

    public int getNumZoomLevels() {
        return resolutions.size();
    }

    public int getZoomLvl() {
        return zoom;
    }

    public double getResolution() {
        return resolutions.get(zoom);
    }

    /** Scale denominator at 96 dpi. */
    public double getMapScale() {
        return getResolution() * 96 / 0.0254;
    }

    public void setNearestZoomDefinition(NearestZoomDefinitionType type) {
        this.nearestZoomDefinition = type;
    }

    public int getActualWidth() {
        return actualWidth;
    }

    public int getActualHeight() {
        return actualHeight;
    }

    /** The screen size, used while the view has not been laid out. */
    public int getCandidateWidth() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public int getCandidateHeight() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public int getWidth() {
        return (actualWidth > 0) ? actualWidth : getCandidateWidth();
    }

    public int getHeight() {
        return (actualHeight > 0) ? actualHeight : getCandidateHeight();
    }

    public void resize(int width, int height) {
        this.actualWidth = width;
        this.actualHeight = height;
        events.trigger(new Event(Events.MAP_RESIZE, this));
    }

    public Coordinates getCenter() {
        return new Coordinates(centerX, centerY, projection);
    }

    public Extent getExtent() {
        double[] b = calculateBoundsArray(centerX, centerY, getResolution(), getHeight(), getWidth());
        return new Extent(b[0], b[1], b[2], b[3], projection);
    }

    public Extent getMaxExtent() {
        return new Extent(-Projection.HALF_WORLD, -Projection.HALF_WORLD, Projection.HALF_WORLD, Projection.HALF_WORLD, projection);
    }

    /** [minX, minY, maxX, maxY] of a view of the given size centred on x, y. */
    public double[] calculateBoundsArray(double x, double y, double resolution, int height, int width) {
        double hw = width * resolution / 2, hh = height * resolution / 2;
        return new double[] { x - hw, y - hh, x + hw, y + hh };
    }

    /** The largest zoom at which the extent fits the view. */
    public int getZoomForExtent(Extent extent) {
        Extent e = extent.clone();
        if (e.getProjection() != null) e.changeProjection(projection);
        for (int z = resolutions.size() - 1; z >= 0; z--) {
            if (resolutions.get(z) * getWidth() >= e.getWidth() && resolutions.get(z) * getHeight() >= e.getHeight()) return z;
        }
        return 0;
    }

    public void zoomTo(int zoomIndex) {
        int z = Math.max(0, Math.min(resolutions.size() - 1, zoomIndex));
        if (z == zoom) return;
        events.trigger(new Event(Events.MAP_START_ZOOMING, this));
        boolean in = z > zoom;
        zoom = z;
        events.trigger(new Event(in ? Events.ZOOM_CHANGED_IN : Events.ZOOM_CHANGED_OUT, this));
        refreshMap();
        events.trigger(new Event(Events.EXTENT_CHANGED, getExtent()));
    }

    public void moveTo(Coordinates position) {
        Coordinates c = position.clone();
        if (c.getProjection() != null) c.changeProjection(projection);
        centerX = c.getX();
        centerY = c.getY();
        events.trigger(new Event(Events.EXTENT_CHANGED, getExtent()));
    }

    public void moveTo(Coordinates position, int zoomIndex) {
        Coordinates c = position.clone();
        if (c.getProjection() != null) c.changeProjection(projection);
        centerX = c.getX();
        centerY = c.getY();
        if (zoomIndex != zoom) zoomTo(zoomIndex);
        else events.trigger(new Event(Events.EXTENT_CHANGED, getExtent()));
    }

    /** Position in the map projection. */
    public void moveTo(double x, double y, int zoomIndex) {
        moveTo(new Coordinates(x, y, projection), zoomIndex);
    }

    public void moveTo(double x, double y, String proj) {
        moveTo(new Coordinates(x, y, proj));
    }

    /** Restyles every vector layer for the current resolution. */
    public void refreshMap() {
        for (Layer l : getLayers()) if (l instanceof Vector && l.getMap() == this) ((Vector) l).refresh();
    }

    // ---- touches (pixels from the top left corner of the view)

    public Coordinates getCoordinatesFromPixel(float px, float py) {
        Extent e = getExtent();
        return new Coordinates(e.getMinX() + px * getResolution(), e.getMaxY() - py * getResolution(), projection);
    }

    /** The topmost visible touchable feature within its tolerance (in pixels) of the position. */
    public Feature getFeatureAt(Coordinates position, boolean selectableLayersOnly) {
        List<Layer> all = getLayers();
        Feature best = null;
        for (int i = all.size() - 1; i >= 0 && best == null; i--) {
            if (!(all.get(i) instanceof Vector)) continue;
            Vector v = (Vector) all.get(i);
            if (!v.getVisibility() || (selectableLayersOnly && !v.isFeatureSelectionEnabled())) continue;
            for (Feature f : v.getFeatures()) {
                if (!f.getTouchable() || !f.getVisibility() || f.getGeometry() == null) continue;
                double tolerance = Math.max(f.getTouchingTolerance(), 1) * getResolution();
                if (f.getGeometry().distanceTo(position.getX(), position.getY()) <= tolerance
                        && (best == null || f.getTouchPriority().ordinal() > best.getTouchPriority().ordinal())) best = f;
            }
        }
        return best;
    }

    /**
     * An active control takes the tap first. Otherwise a touched feature fires the touched event and,
     * on a layer with selection on, goes to the layer's strategies when selectable; a tap on no
     * feature unselects the layers that ask for it.
     */
    public void onTap(float px, float py) {
        Coordinates position = getCoordinatesFromPixel(px, py);
        for (Control c : getControls()) if (c.isActive() && c.onTap(position)) return;
        Feature feature = getFeatureAt(position, false);
        if (feature != null) {
            events.trigger(new Event(Events.FEATURE_TOUCHED, feature));
            Vector layer = feature.getLayer();
            if (layer != null && layer.isFeatureSelectionEnabled() && feature.getSelectable()) {
                for (Strategy s : new ArrayList<Strategy>(layer.getStrategies())) s._selectFeature(feature);
                if (feature.isSelected() && layer.isShowMaptip()) {
                    events.trigger(new Event(Events.BEFORE_SHOW_MAPTIP, feature));
                    feature.showMaptip();
                }
            }
            return;
        }
        for (Layer l : getLayers()) {
            if (l instanceof Vector && ((Vector) l).getUnselectFeaturesOnMapClick()) ((Vector) l).unselectFeatures();
        }
    }

    private MoveFeature activeMove() {
        for (Control c : getControls()) if (c instanceof MoveFeature && c.isActive()) return (MoveFeature) c;
        return null;
    }

    /** A drag starting on a movable feature moves it while a move control is active; else it pans. */
    public void onDragStart(float px, float py) {
        MoveFeature move = activeMove();
        if (move != null) move.startMove(getFeatureAt(getCoordinatesFromPixel(px, py), false));
    }

    public void onDrag(float fromX, float fromY, float toX, float toY) {
        MoveFeature move = activeMove();
        if (move != null && move.isMoving()) {
            move.moveTo(getCoordinatesFromPixel(toX, toY));
            return;
        }
        centerX -= (toX - fromX) * getResolution();
        centerY += (toY - fromY) * getResolution();
        events.trigger(new Event(Events.MAP_DRAGGING, this));
        events.trigger(new Event(Events.MAP_GESTURE_DRAGGING, this));
    }

    public void onDragEnd(float px, float py) {
        MoveFeature move = activeMove();
        if (move != null && move.isMoving()) {
            move.endMove(getCoordinatesFromPixel(px, py));
            return;
        }
        events.trigger(new Event(Events.EXTENT_CHANGED, getExtent()));
    }
}
