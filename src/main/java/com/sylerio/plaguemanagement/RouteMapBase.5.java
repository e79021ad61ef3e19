package com.sylerio.plaguemanagement;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import app.common.dialog.InfoDialog;
import app.core.map.ConnectivityUtils;
import app.map.facade.LocatorController;
import app.map.facade.MapLayerController;
import app.map.facade.MapLayerController.IconFactory;
import app.map.facade.MapLayerController.MapType;
import app.map.facade.MapLayerController.ToolMode;
import app.core.ui.events.MapEventHandler.MapEventListener;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Delete;
import com.mobandme.ada.q.Select;
import com.mobandme.ada.q.Update;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract map screen for a route's plots. It forwards activity lifecycle calls to the locator
 * controller, hides the base map while offline, and runs the erase and move point tools on plot
 * features.
 */
public abstract class RouteMapBase extends MapViewer implements MapEventListener {

    /**
     * Resolved once, when the class is initialised, from the application context, so
     * ApplicationBase must already hold a context by then.
     */
    public static final String plotsLayerName = ApplicationBase.getAppContext().getString(R.string.plots_layer_name);

    public int buttonAlpha = 200;
    public int disabledAlpha = 100;

    public LocatorController controller;

    public MapType mapType;
    public HashMap<Long, Integer> cropMeasurementCounts;

    public boolean interactive = true;
    public boolean hideBaseLayerWhenOffline = false;

    public ImageButton btnSnapshot;

    public String createPointEventId;
    public String erasePointEventId;

    public ActionListener createPointListener;
    public ActionListener erasePointListener;
    public ActionListener featureMoveListener;

    public String cropKey;
    public String enclosureKey;
    public String featureMoveEndEvent;

    public String attributeName;

    public InfoDialog firstDialog = null;
    public Handler handler;

    public Plot plot;

    public List<Plot> plots;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items other than home always go to super. Home goes to super only when handleBack(true)
        // returns true; otherwise the item is reported as not handled.
        if (itemId != android.R.id.home || handleBack(true)) {
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onRestart() {
        if (controller != null) {
            controller.restart();
        }
        super.onRestart();
    }

    @Override
    public void onResume() {

        // One-shot flag: the controller is resumed with false only when a feature selection was
        // pending, and the flag is cleared on every resume.
        if (featureSelectionPending) {
            if (controller != null) {
                controller.resume(false);
            }
        }
        featureSelectionPending = false;

        // The base layer is resumed only for the NORMAL map type, and only once the map is
        // initialised and has a base layer.
        if (initialized && mapType != null && mapType.equals(MapType.NORMAL) && getMap() != null && getMap().getBaseLayer() != null) {
            getMap().getBaseLayer().onResume();
        }

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // While offline, the base layer and Google view are hidden. They are shown again only if
        // the previous resume was offline, because interactive still holds that earlier state
        // here. The assignment below must stay after this check.
        if (hideBaseLayerWhenOffline) {
            if (!isConnected) {
                getFacade().getMapFacade().getMap().getBaseLayer().setVisibility(false);
                getFacade().getMapFacade().getMap().getGoogleView().setVisibility(View.INVISIBLE);
            }
            else {
                if (!interactive) {
                    getFacade().getMapFacade().getMap().getBaseLayer().setVisibility(true);
                    getFacade().getMapFacade().getMap().getGoogleView().setVisibility(View.VISIBLE);
                }
            }
        }

        // Records this resume's connectivity for the next onResume.
        interactive = isConnected;

        super.onResume();
    }

    @Override
    public void onStop() {

        if (controller != null) {
            controller.stop();
        }

        super.onStop();
    }

    /**
     * Number of editable features on the map. When it drops to zero, the move and erase buttons
     * are hidden.
     */
    public int activeEditCount = 0;

    public ImageButton createPointButton;
    public ImageButton btnMovePoint;
    public ImageButton erasePointButton;
    public ImageButton measureDistanceButton;
    public ImageButton measureAreaButton;
    public ImageButton btnClearTool;

    public List<Long> excludedPlotIds = null;
    public List<Long> erasedPlotIds = null;
    public List<Plot> loadedPlots = null;

    /**
     * Every feature gets the same icon, whatever its key or selection state, with the marker
     * anchored at its top.
     */
    public IconFactory styleProvider = new IconFactory() {
        @Override
        public int getIconResourceId(String key, boolean selected) {
            return R.drawable.ic_map_feature_generic;
        }

        @Override
        public String getMarkerPosition(String key, boolean selected) {
            return "TOP";
        }
    };

    /**
     * Loads plots, limited to filterIds when that list is non-empty; a null or empty list loads
     * all plots. Returns null when the select returns null. Otherwise the crop measurement counts
     * are refreshed from the plots' measurements, ordered by date ascending. A failure in that
     * second query is only printed, and the list is still returned.
     */
    public List<Plot> loadPlots(List<Long> filterIds) {
        String filter = "";
        if (filterIds != null && !filterIds.isEmpty()) {
            String plotIds = filterIds.toString();
            // Strip the surrounding brackets of the list's text form
            plotIds = plotIds.substring(1, plotIds.length() - 1);
            // For example, [3, 7] becomes "3, 7", giving "swofi_id IN (3, 7)".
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

                // Comma-joined plot ids, e.g. "3,7", for the measurement IN clause.
                StringBuilder sb = new StringBuilder();
                for (Plot p : list) {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }

                    sb.append(p.getId());
                }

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

    public boolean mapReady;

    /**
     * ERASEPOINT erases the given feature and its stored data, then always ends the erase tool.
     * MOVEPOINT saves moved features, closes the move tool and opens newPointAction if one is
     * given. Any other currentPointAction does nothing.
     */
    public void handlePointAction(final ToolMode currentPointAction, final Feature feature, final ToolMode newPointAction) {

        if (currentPointAction == ToolMode.ERASEPOINT) {

            feature.getLayer().enableFeatureSelection(true);

            boolean validOperation = true;
            // Feature ids must be numeric; parseLong throws NumberFormatException otherwise.
            Long plotId = Long.parseLong(feature.getId());

            // When present, the crop id attribute must also be numeric; it is parsed further down.
            String cropIdStr = (String)feature.getAttributeValue(attributeName);

            MapLayerController facade = getFacade();
            Vector routeLayer = (Vector)facade.mapFacade.getMap().getLayerByName(facade.getRouteLayerName());
            // Only features on the route layer can be erased. Any other feature leaves
            // validOperation false.
            if (routeLayer != null && feature.getLayer() == routeLayer) {
                // Clears the selection when the selected index points at no feature or at the
                // feature being erased, so it never refers to a removed feature.
                if (facade.selectedFeatureIndex > -1) {
                    Feature sf = routeLayer.getFeature(facade.selectedFeatureIndex);
                    if (sf == null || sf.getId().compareTo(feature.getId()) == 0) {
                        facade.setSelectedIndex(-1);
                    }
                }

                String _id = feature.getId();
                // Ids of zero or below are removed only from the route held by the facade.
                // Positive ids take the editable branch, which deletes the plot from the database.
                if (Long.parseLong(_id) <= 0) {
                    if (facade.route != null) {
                        Date modDate = facade.route.getModDate();
                        Integer modified = facade.route.getModified();
                        // Original route values, captured so the catch block can put them back if
                        // a database write fails.
                        String mDeleteIds = facade.route.getPlotsToDelete();


                        List<Plot> mPlotElementList = facade.route.getPlotElementList();
                        List<Plot> plotElementList = new ArrayList<Plot>();
                        Plot plot = null;
                        for (Plot p : mPlotElementList) {
                            if (p.getId() != Long.parseLong(_id)) {
                                plotElementList.add(p);
                            }
                            else {
                                plot = p;
                            }
                        }

                        // Plot order is a space-separated id list. Removing -2 from "4 -2 9"
                        // builds "4 9 ", which is trimmed to "4 9".
                        String mPlotOrder = facade.route.getPlotOrder();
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

                        // An unchanged size means the plot was not in the route, so nothing is
                        // written and the erase is reported as failed.
                        if (mPlotElementList.size() != plotElementList.size()) {
                            try {
                                facade.route.setPlotElementList(plotElementList);
                                facade.route.setPlotOrder(plotOrder.trim());

                                // An unassigned plot (assignedTo 0) is queued in plotsToDelete, a
                                // space-separated list without duplicates. Padding both strings
                                // with spaces matches whole ids only, so "12 5" does not match 1.
                                // Adding -3 to "" gives "-3"; adding it to "-1" gives "-1 -3".
                                if (plot != null && plot.getAssignedTo() == 0) {
                                    String deleteIds = mDeleteIds;
                                    if (deleteIds == null)
                                        deleteIds = "";

                                    if ((" " + deleteIds + " ").indexOf(" " + _id + " ") == -1) {
                                        deleteIds = deleteIds + (deleteIds.compareTo("") != 0 ? " " : "") + _id;
                                        facade.route.setPlotsToDelete(deleteIds);
                                    }

                                    facade.route.setModified(1);
                                    facade.route.setModificationDate(new Date().getTime());
                                }

                                // The route is marked with status 2 whenever one of its plots is
                                // removed.
                                facade.route.setStatus(2);

                                new Update(Route.class)
                                        .set(facade.route)
                                        .execute(ApplicationBase.getDataContext().routeSet);

                                // An assigned plot is deleted from the plot table, and its
                                // measurements, their measures and its photos are marked with
                                // status 3.
                                if (plot != null && plot.getAssignedTo() != 0) {
                                    new Delete()
                                            .from(Plot.class)
                                            .where(plot)
                                            .execute(ApplicationBase.getDataContext().plotSet);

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
                                            // The photo set is emptied and refilled with only the
                                            // marked photos before saving.
                                            photoSet.clear();
                                            photoSet.addAll(toUpdate);
                                            photoSet.save();
                                        }
                                    }
                                }
                            } catch (AdaFrameworkException e) {
                                validOperation = false;
                                e.printStackTrace();
                                // Restores the route fields captured before the change, so the
                                // in-memory route matches what was last persisted.
                                facade.route.setPlotElementList(mPlotElementList);
                                facade.route.setPlotOrder(mPlotOrder.trim());
                                facade.route.setModified(modified);
                                facade.route.setModificationDate(modDate.getTime());
                                facade.route.setPlotsToDelete(mDeleteIds);
                            }
                        }
                        else {
                            validOperation = false;
                        }

                    } else {

                        // Starts as failed and becomes true only once the plot has been found and
                        // deleted. A non-editable facade or a missing plot shows the error alert.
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
                                    // A positive route id means the plot is assigned. Its id is
                                    // removed from that route's element list and plot order, and
                                    // the route is saved with status 2.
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

                                            if (mPlotElementList.size() != plotElementList.size()) {

                                                route.setPlotElementList(plotElementList);

                                                route.setPlotOrder(plotOrder.trim());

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

                                    // The plot row is deleted after its route reference has been
                                    // removed.
                                    new Delete()
                                            .from(Plot.class)
                                            .where(plot)
                                            .execute(plotSet);

                                    {
                                        // Same marking as the route branch above: measurements,
                                        // their measures and photos of the erased plot get status
                                        // 3.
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

                // On success, the feature is removed and the map refreshed, then the map tips of
                // the remaining features are destroyed.
                if (validOperation) {
                    routeLayer.removeFeature(feature);
                    facade.getMapFacade().getMap().refreshMap();

                    int featureCount = routeLayer.getNumFeatures();
                    for (int i = 0; i < featureCount; i++) {
                        Feature f = routeLayer.getFeature(i);
                        f.destroyMapTip();
                    }
                }
                else {
                    String title = facade.mapFacade.getMap().getContext().
                            getString(R.string.alert_dialog_title_erase_feature);
                    String msg = facade.mapFacade.getMap().getContext().
                            getString(R.string.alert_dialog_update_database_error);
                    ConnectivityUtils.showAlertDialog(facade.mapFacade.getMap().getContext(), title, msg);
                }

            }
            else {
                validOperation = false;
            }

            // The point count and feature indexes change only after a successful erase.
            if (validOperation) {
                facade.reindexFeatures();
                facade.pointCount -= 1;
            }

            if (validOperation) {
                // The counter never goes below zero. Reaching zero hides the move and erase
                // buttons.
                if (activeEditCount > 0) {
                    activeEditCount--;
                    if (activeEditCount == 0) {
                        btnMovePoint.setVisibility(View.GONE);
                        erasePointButton.setVisibility(View.GONE);
                    }
                }

                // excludedPlotIds, loadedPlots and erasedPlotIds must be non-null here. The erased
                // plot is dropped from loadedPlots so the recount below skips it.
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

                erasedPlotIds.add(plotId);

                // Crop count before the recount, read only when the feature carries a crop id.
                Integer originalCount = null;
                if (cropIdStr != null && !cropIdStr.isEmpty()) {
                    originalCount = cropMeasurementCounts.get(Long.parseLong(cropIdStr));
                }

                // This is the plot field, not the local plot from the branches above. When it is
                // set, only its crop is recounted; otherwise every plot in plots is recounted,
                // followed by loadedPlots.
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

            // Called whether or not the erase succeeded.
            finishPointAction(ToolMode.ERASEPOINT, null);
        }

        else if (currentPointAction == ToolMode.MOVEPOINT) {
            // Moved features are saved before the tool is deactivated. styleProvider is passed
            // only when no other tool follows.
            getFacade().saveMovedFeatures();
            getFacade().deactivateTool(ToolMode.MOVEPOINT, btnMovePoint, newPointAction == null ? styleProvider : null);
            // Detaches the move listener from all three events it was registered on.
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, cropKey);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, enclosureKey);
            getFacade().getMapFacade().getMap().getEvents().unregister(featureMoveListener, featureMoveEndEvent);

            if (newPointAction != null) {

                // Snapshot and clear stay disabled while another tool is active. ImageButton alpha
                // ranges from 0 to 255, so 100 dims and 200 is the normal look.
                btnSnapshot.setEnabled(false);
                btnSnapshot.setAlpha(disabledAlpha);

                btnClearTool.setEnabled(false);
                btnClearTool.setAlpha(disabledAlpha);

                // Only the erase and create tools need event listeners; the measuring tools
                // register none.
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
                btnSnapshot.setEnabled(true);
                btnSnapshot.setAlpha(buttonAlpha);

                btnClearTool.setEnabled(true);
                btnClearTool.setAlpha(buttonAlpha);
            }
        }
    }
}
