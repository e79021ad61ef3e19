package com.sylerio.plaguemanagement;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import app.base.res.util.FeatureVisibility;
import app.core.map.ConnectivityUtils;
import app.core.map.ResourceUtils;
import app.map.facade.MapLayerController;
import app.core.ui.events.MapEventHandler;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.format.CustomGeoJSON;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.layer.Google;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen that shows either a route, a single plot or a list of plots. LoadRouteTask fills the
 * map from whichever of those fields is set.
 */
public abstract class RouteMapBase extends MapViewer implements MapEventHandler.MapEventListener {

    public String activeFilterName;
    public ArrayList<String> filteredValues;
    public ImageButton createPointButton;
    public ImageButton btnMovePoint;
    public ImageButton erasePointButton;
    public String titleText;
    public View contentView;
    public boolean hasDockView;
    public Route route;
    public Plot plot;
    public List<Plot> plots;
    public boolean creationEnabled = false;
    public Boolean lastResult = null;
    public boolean filterEnabled = false;
    public boolean autoZoom = false;
    public int activeEditCount = 0;
    public boolean mapReady = false;

    /**
     * Base for tasks that run against a RouteMapBase. The map is held through a WeakReference so a
     * queued or running task does not keep the screen from being collected.
     */
    public abstract static class RouteMapTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public WeakReference<RouteMapBase> mapRef;

        public RouteMapTask(RouteMapBase self) {
            this.mapRef = new WeakReference<>(self);
        }

        /**
         * Registers the task in the map's pendingTasks. Both completion and cancellation remove it
         * again, so the list holds only live tasks.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (mapRef != null) {
                RouteMapBase map = mapRef.get();
                map.pendingTasks.add(this);
            }
        }

        @Override
        public void onCancelled() {
            // Routes the no-argument cancellation callback to the one-argument form so every
            // cancellation path removes the task.
            this.onCancelled(null);
        }

        @Override
        public void onCancelled(Result result) {
            if (mapRef != null) {
                RouteMapBase selfRef = mapRef.get();
                selfRef.pendingTasks.remove(this);
            }
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (mapRef != null) {
                RouteMapBase selfRef = mapRef.get();
                selfRef.pendingTasks.remove(this);
            }
        }
    }

    public static class LoadRouteTask extends RouteMapTask<Void, Void, ExtentInfo> {

        public LoadRouteTask(RouteMapBase self) {
            super(self);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            RouteMapBase self = mapRef.get();
            self.showProgress(self.getString(R.string.loading_map_data));
        }

        /**
         * Runs off the UI thread. Only the first non-null of route, plot and plots is used,
         * checked in that order. With none set, the returned extent is null and the camera is not
         * moved.
         */
        @Override
        public ExtentInfo doInBackground(Void... params) {
            RouteMapBase selfRef = mapRef.get();
            MapLayerController mapController;
            Extent routeExtent = null;
            if (selfRef.route != null) {
                mapController = selfRef.getFacade();
                Route route = selfRef.route;
                List<String> plotIdsToLoad = selfRef.getPlotIds();
                String labelAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_json_title_attribute_name);
                String descriptionAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_json_description_attribute_name);
                String selectableAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_wmsclient_geoJSONStringSelectable);
                String navigableAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_wmsclient_geoJSONStringNavigable);
                String typeAttrName = FeatureVisibility.getStringResource(mapController.mapFacade, R.string.constant_wmsclient_geoJSONStringType);
                mapController.route = route;
                final String WM_ProjSRC = "EPSG:4326";
                GeoJSON format = new CustomGeoJSON();
                ArrayList<Feature> routeFeatures = new ArrayList<>();
                ArrayList<Feature> overlayFeatures = new ArrayList<>();
                try {
                    String routeGeom = route.getDbGeometry();
                    // A null, empty or whitespace-only route geometry adds no route feature, but
                    // the plots are still loaded.
                    if (routeGeom != null && !"".equals(routeGeom.trim())) {
                        JSONObject jRoute = new JSONObject(route.getDbGeometry());
                        // getJSONArray throws when the coordinates member is missing. That ends
                        // this try block before any plot is loaded, and only features gathered so
                        // far reach the layer.
                        JSONArray coord = jRoute.getJSONArray(mapController.mapFacade.getMap().getContext().getString(R.string.constant_json_coordinates_name));
                        if (coord != null && coord.length() > 0) {
                            Geometry r = format.parseGeometry(jRoute, WM_ProjSRC);
                            NameValueList propertiesR = new NameValueList();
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
                                    // space-separated ids as the route has plots. Ids with no
                                    // matching plot are dropped, and a repeated id adds that plot
                                    // twice. For example, "12 7 3" over plots {3, 7, 12} gives 12,
                                    // 7, 3. A non-numeric token throws, and the catch below keeps
                                    // the original order.
                                    final long key = Long.valueOf(plotOrder[i]);
                                    for (Plot p : routeProgressive) {
                                        if (p.getId().longValue() == key) {
                                            org.add(p);
                                            break;
                                        }
                                    }
                                }
                                routeProgressive = org;
                            }
                        }
                    } catch (Exception ignore) {}
                    int progIdx = 0;
                    for (Plot plot : routeProgressive) {
                        // The list entry only supplies the id. The plot drawn is the controller's
                        // instance for that id.
                        plot = mapController.getPlotById(plot.getId());
                        Feature plotFeature = mapController.createPlotFeature(format, plot, plotIdsToLoad);
                        if (plotFeature != null) {
                            overlayFeatures.add(plotFeature);
                        }

                        String plotPoisStr = plot.getPois();
                        if (plotPoisStr != null && !plotPoisStr.isEmpty()) {
                            mapController.addFeaturesFromJson(overlayFeatures, plotPoisStr, plot.getId(), format);
                        }

                        String plotGeomStr = plot.getGeometry();
                        if (plotGeomStr != null && !plotGeomStr.isEmpty()) {
                            mapController.loadPlotFeatures(routeFeatures, plotGeomStr, plot, format, progIdx, mapController.getRouteLayerName(), false);
                            // Counts only plots that have geometry, so indices stay consecutive
                            // when a plot has none.
                            progIdx = progIdx + 1;
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(RouteMapBase.class.getName(), e.getMessage(), e);
                }
                // Plot and POI overlay features are appended after the route and plot geometries,
                // so the layer receives them last.
                routeFeatures.addAll(overlayFeatures);
                mapController.loadRouteFeatures(mapController.getRouteLayerName(), routeFeatures);
                double[] boundingBox = route.getBoundingBox();
                if (boundingBox != null) {
                    if (boundingBox[0] == boundingBox[2] && boundingBox[1] == boundingBox[3]) {
                    }
                }
                // The map extent is cloned so reprojecting it to EPSG:4326 for computeResolutions
                // leaves the map's own extent untouched.
                Extent toProjectedExtent = mapController.mapFacade.getMap().getExtent().clone();
                if (toProjectedExtent.getProjection() != null && toProjectedExtent.getProjection().compareTo(WM_ProjSRC) != 0) {
                    toProjectedExtent.changeProjection(WM_ProjSRC);
                }
                mapController.computeResolutions(toProjectedExtent, mapController.mapFacade.getMap().getZoomLvl());
                routeExtent = null;
                if (boundingBox != null) {
                    // The stored bounding box is read as min x, min y, max x, max y in
                    // EPSG:900913, unlike the geometry parsed in EPSG:4326.
                    routeExtent = new Extent(boundingBox[0], boundingBox[1], boundingBox[2], boundingBox[3], "EPSG:900913");
                }
            }
            else if (selfRef.plot != null) {
                mapController = selfRef.getFacade();
                Plot plot = selfRef.plot;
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
                        mapController.loadPlotFeatures(routeFeatures, plotGeomStr, plot, format, 0, routeLayerName, false);
                    }
                }
                catch (Exception e) {
                    Log.e(RouteMapBase.class.getName(), e.getMessage(), e);
                }
                routeFeatures.addAll(overlayFeatures);
                mapController.loadRouteFeatures(mapController.getRouteLayerName(), routeFeatures);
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
                // Falls back to the plot's stored location, in EPSG:4326, when neither the feature
                // nor its geometry gave bounds.
                if (plotCenter == null) {
                    if (plot != null && plot.getLocation() != null) {
                        if (plot.getLocation() != null) {
                            plotCenter = new Coordinates(plot.getLocation().x, plot.getLocation().y, WM_ProjSRC);
                        }
                    }
                }

                Extent plotExtent = null;
                if (plotCenter != null) {
                    // Builds a zero-size extent at the centre, which makes onPostExecute centre on
                    // it rather than fit it.
                    plotExtent = new Extent(plotCenter.getX(), plotCenter.getY(), plotCenter.getX(), plotCenter.getY(), plotCenter.getProjection());
                }
                else if (plot.getMapImage() != null) {
                    double[] bb = plot.getMapImage().getBoundingGeometry().getBoundingBox();
                    plotExtent = new Extent(bb[0], bb[1], bb[2], bb[3], "EPSG:900913");
                }

                Extent toProjectedExtent = mapController.mapFacade.getMap().getExtent().clone();
                if (toProjectedExtent.getProjection() != null && toProjectedExtent.getProjection().compareTo(WM_ProjSRC) != 0) {
                    toProjectedExtent.changeProjection(WM_ProjSRC);
                }
                mapController.computeResolutions(toProjectedExtent, mapController.mapFacade.getMap().getZoomLvl());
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
                    // Each plot has its own try, so one failing plot is logged and skipped without
                    // stopping the rest.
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
                            mapController.loadPlotFeatures(routeFeatures, plotGeomStr, plot, format, plotIdx, mapController.getRouteLayerName(), true);
                        }

                        // Extents of all plots are merged. A plot without a feature extent
                        // contributes its map image bounding box instead, if it has one.
                        Extent featureExtent = mapController.getFeatureExtent(feature, plot);
                        if (featureExtent != null) {
                            if (finalExtent != null) {
                                finalExtent = ResourceUtils.mergeExtents(finalExtent, featureExtent);
                            }
                            else {
                                finalExtent = featureExtent;
                            }
                        }
                        else {
                            if (plot.getMapImage() != null) {
                                double[] bb = plot.getMapImage().getBoundingGeometry().getBoundingBox();
                                if (finalExtent != null) {
                                    finalExtent = ResourceUtils.mergeExtents(finalExtent, new Extent(bb[0], bb[1], bb[2], bb[3], "EPSG:900913"));
                                } else {
                                    finalExtent = new Extent(bb[0], bb[1], bb[2], bb[3], "EPSG:900913");
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(RouteMapBase.class.getName(), e.getMessage(), e);
                    }
                }
                routeFeatures.addAll(overlayFeatures);
                mapController.loadRouteFeatures(mapController.getRouteLayerName(), routeFeatures);
                Extent toProjectedExtent = mapController.mapFacade.getMap().getExtent().clone();
                if (toProjectedExtent.getProjection() != null && toProjectedExtent.getProjection().compareTo(WM_ProjSRC) != 0) {
                    toProjectedExtent.changeProjection(WM_ProjSRC);
                }
                mapController.computeResolutions(toProjectedExtent, mapController.mapFacade.getMap().getZoomLvl());
                routeExtent = finalExtent;
            }
            // label is always null here, so onPostExecute never takes the message-and-finish path
            // for this task.
            ExtentInfo rv = new ExtentInfo();
            rv.extent = routeExtent;
            rv.label = null;
            return rv;
        }

        @Override
        public void onPostExecute(ExtentInfo info) {
            super.onPostExecute(info);
            RouteMapBase self = mapRef.get();
            self.hideProgress();
            // A non-null label means the load cannot be shown. The message is displayed and the
            // screen returns its result and closes.
            if (info != null && info.label != null) {
                Toast.makeText(self.getApplicationContext(), info.label, Toast.LENGTH_LONG).show();
                self.finishWithResult();
                self.finish();
            }
            else {
                if (self.creationEnabled) {
                    self.setOverlayVisible(true);
                    if (self.createPointButton != null) {
                        self.createPointButton.setVisibility(View.VISIBLE);
                    }
                    if (self.btnMovePoint != null) {
                        // Move and erase are offered only while activeEditCount is above 0.
                        self.btnMovePoint.setVisibility((self.activeEditCount > 0) ? View.VISIBLE : View.GONE);
                    }
                    if (self.erasePointButton != null) {
                        self.erasePointButton.setVisibility((self.activeEditCount > 0) ? View.VISIBLE : View.GONE);
                    }
                }
                // Without a network connection the base layer is switched to NORMAL.
                if (!ConnectivityUtils.isNetworkAvailable(self)) {
                    self.setMapType(MapLayerController.BaseLayerType.NORMAL);
                }
                if (info != null && info.extent != null) {
                    // A zero-size extent (the single-plot branch builds one) is centred on
                    // directly; the -1 is passed as the zoom argument. Any other extent is fitted
                    // to the view.
                    if (info.extent.getMinX() == info.extent.getMaxX() && info.extent.getMinY() == info.extent.getMaxY()) {
                        self.getFacade().moveMapTo(info.extent.getMinX(), info.extent.getMinY(), info.extent.getProjection(), -1);
                    } else {
                        MapLayerController mapController = self.getFacade();
                        boolean isGoogleBaseLayer = mapController.getMapFacade().getMap().getBaseLayer() instanceof Google;
                        Extent extent = info.extent.clone();
                        // An extent without a projection is treated as EPSG:4326 before being
                        // converted to the map projection.
                        String extentProjection = extent.getProjection() == null ? "EPSG:4326" : extent.getProjection();
                        String mapProjection = mapController.getMapFacade().getMap().getProjection();
                        if (!mapProjection.equals(extentProjection)) {
                            extent.changeProjection(mapProjection);
                        }
                        if (!isGoogleBaseLayer) {
                            double[] centerArray = extent.getCenterArray();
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
                            CameraUpdate update;
                            // The two-argument newLatLngBounds needs a map that has been laid out.
                            // Before layout the width or height is 0, so the candidate size is
                            // passed explicitly instead.
                            if (mapController.getMapWidth() != 0 && mapController.getMapHeight() != 0) {
                                // LatLng takes latitude first, so the Y values come before the X
                                // values.
                                LatLngBounds bounds = new LatLngBounds(new LatLng(extent.getMinY(), extent.getMinX()),
                                        new LatLng(extent.getMaxY(), extent.getMaxX()));
                                update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                            } else {
                                LatLngBounds bounds = new LatLngBounds(new LatLng(extent.getMinY(), extent.getMinX()),
                                        new LatLng(extent.getMaxY(), extent.getMaxX()));
                                int candidateWidth = mapController.getMapFacade().getMap().getCandidateWidth();
                                int candidateHeight = mapController.getMapFacade().getMap().getCandidateHeight();
                                update = CameraUpdateFactory.newLatLngBounds(bounds, candidateWidth, candidateHeight, 0);
                            }
                            mapController.getMapFacade().getMap().getGoogleView().getGoogleMapObject().getGoogleMap().moveCamera(update);
                            // After the Google camera moves, the library map is moved to the
                            // resolution index matching Google's zoom so both views agree.
                            int resolutionIndexForGoogleZoom = mapController.getMapFacade().getMap().getGoogleView()
                                    .getResolutionIndexForGoogleZoom(mapController.getMapFacade().getMap().getGoogleView().getGoogleMapObject().getZoom());
                            mapController.getMapFacade().getMap().moveTo(centerArray[0], centerArray[1], resolutionIndexForGoogleZoom);
                        }
                    }
                }
                // The active filter is applied again after the features are loaded and the camera
                // has moved.
                if (self.filterEnabled && self.activeFilterName != null && !self.activeFilterName.isEmpty()) {
                    self.setSelectedRoute(self.activeFilterName, self.filteredValues);
                }
            }
        }
    }

    /**
     * Result of LoadRouteTask: the extent to show, or null, and an optional message that closes
     * the screen.
     */
    public static class ExtentInfo {
        public Extent extent;
        public String label;
    }

}
