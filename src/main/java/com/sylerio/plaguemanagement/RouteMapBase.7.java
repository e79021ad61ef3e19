package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import maptools.core.base.ConnectivityUtils;
import app.map.facade.MapLayerController.ToolMode;
import maptools.core.view.event.MapEventHandler;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.mobandme.ada.Entity;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class RouteMapBase extends MapViewer implements MapEventHandler.MapEventListener {
    /**
     * Both names are resolved once, when the class loads, so the application context must already
     * be available.
     */
    public static final String plotsLayerName = ApplicationBase.getAppContext().getString(R.string.plots_layer_name);
    public static final String enclosuresLayerName = ApplicationBase.getAppContext().getString(R.string.enclosures_layer_name);

    public String enabledAttributeName;
    public String measurementCounterAttribute;
    public String attributeName;
    public String halfMeasuredGeoJsonType;

    public List<Plot> plots;

    public Plot plot;
    public Route route;

    public List<String> filterNames2;
    public String measureFilterName;

    public android.app.Dialog customDialog;
    public boolean mapReady;
    public boolean ignoreLocation;
    public List<Plot> loadedPlots = null;
    public String activeFilterName;
    public String monitoringFilterName;
    public boolean isSaving = false;
    public String routeTitle;
    public HashMap<Long,Integer> cropMeasurementCounts;
    public boolean featureSelectionPending = false;
    public boolean pendingUpdate = false;

    /**
     * Only the first entry is looked at. Null, empty, or a first entry that is not a CropPlague
     * gives null.
     */
    public Long resolvePlagueId(List<Entity> plagues) {
        if (plagues != null && !plagues.isEmpty()) {
            if (plagues.get(0) instanceof CropPlague) {
                return ((CropPlague)plagues.get(0)).getPlague().id;
            }
        }
        return null;
    }

    public void showFeatureActionDialog(final ToolMode mode, final Feature feature, final ToolMode pendingToolMode) {

        Activity parent = null;
        if (getParent() instanceof RouteMapActivity) {
            parent = getParent();
        }

        // Modes other than create, erase and move fall back to the generic button labels and have
        // no title.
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
                if (mode == ToolMode.CREATEPOINT) {
                    getFacade().b();
                }
                else if (mode == ToolMode.ERASEPOINT) {
                    // Erasing is undone by enabling feature selection again on the feature's
                    // layer.
                    feature.getLayer().enableFeatureSelection(true);
                    getFacade().a();
                }
                // The reference to the dialog is cleared on every cancel.
                customDialog = null;
            }
        };

        if (mode != ToolMode.CREATEPOINT) {
            Activity parent2 = null;
            if (getParent() instanceof RouteMapActivity) {
                parent2 = getParent();
            }
            // Without a RouteMapActivity parent, the dialog is owned by this activity.
            if (parent2 == null) {
                parent2 = this;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(parent2, ConnectivityUtils.getAlertDialogThemeResource());

            // Here we define an event listener to response when Ok button is pressed
            builder.setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int id) {
                    handlePointAction(mode, feature, pendingToolMode);

                }
            });

            // We add a new button
            builder.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // The tool mode change is reported before the cancel listener runs.
                    onToolModeChanged(mode, feature, pendingToolMode);
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            // Touching outside does not dismiss; the back key still cancels and reaches the
            // listener.
            dialog.setCanceledOnTouchOutside(false);
            if (mode == ToolMode.ERASEPOINT || mode == ToolMode.MOVEPOINT) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View msgView = inflater.inflate(R.layout.tool_text_dialog, null);
                TextView title = (TextView) msgView.findViewById(R.id.tool_dialog_content_title);
                // If the layout has no title view, the title goes on the dialog window instead.
                if (title != null && titleId != null) {
                    title.setText(titleId);
                    title.setVisibility(View.VISIBLE);
                }
                else {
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

                    // The text colour is set explicitly so the message follows the dialog colour
                    // resource.
                    textView.setTextColor(getResources().getColor(R.color.input_text_custom_dialog_color));
                }
                dialog.setView(msgView);
            }

            dialog.setOnCancelListener(backButtonListener);
            dialog.show();
        }
        else { // Here we create the full-screen dialog for CREATE POINT
            // Creating a point uses a separate dialog held in customDialog so the cancel listener
            // can clear it.
            customDialog = new android.app.Dialog(RouteMapBase.this, R.style.DialogTheme);

            // The dialog is sized to the full display size reported by the default display.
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
            throw null;
        }
    }

    public void applyFeatureStyle(final Feature feature) {

    	// Point geometries keep their style; only other geometries are restyled.
    	if (feature != null && !(feature.getGeometry() instanceof Point)) {

            String userPlotNumber = (String) feature.getAttributeValue("filter_name");
            Boolean isEnabled = (Boolean) feature.getAttributeValue(enabledAttributeName);
            Boolean isHalfMeasured = (Boolean)feature.getAttributeValue(halfMeasuredGeoJsonType);
            if ((isHalfMeasured == null || !isHalfMeasured) && isEnabled != null) {
                isEnabled.booleanValue();
            }

            String filterValue = null;
            // A display value is only taken for filters other than measure and monitoring, and
            // only for plots listed in filterNames2.
            if (activeFilterName != null) {
                if (!activeFilterName.equals(measureFilterName) && !activeFilterName.equals(monitoringFilterName)
                    && filterNames2 != null && filterNames2.contains(userPlotNumber)) {
                    filterValue = getFeatureDisplayValue(feature, activeFilterName);
                }
                if (activeFilterName.equals(monitoringFilterName)) {
                    Integer value = (Integer) feature.getAttributeValue(measurementCounterAttribute);
                    Integer max_count = null;
                    String cropString = (String) feature.getAttributeValue(attributeName);
                    if (cropString != null) {
                        // The crop attribute must hold a numeric string, or parseLong throws.
                        Long cropId = Long.parseLong(cropString);
                        max_count = cropMeasurementCounts.get(cropId);
                    }
                    // A missing counter, a missing crop maximum or a maximum of 0 or less leaves
                    // the enabled state as read.
                    if (value == null || max_count == null || max_count <= 0) {
                        // Do nothing
                    } else if (value == max_count && max_count > 0) {
                        isEnabled = false;
                    } else {
                        isEnabled = true;
                    }
                }
            }

            String styleName = getFacade().a(filterValue);

            // features excluded by the active filter get the disabled style
            if (userPlotNumber != null) {
                // An explicit filtered=false overrides any style chosen from the filter value.
                Boolean filtered = (Boolean)feature.getAttributeValue("filtered");
                if (filtered != null && !filtered) {
                    styleName = "filter_disabled";
                }
            }

            if (styleName != null) {
                // The style is applied only when it names a known feature type and the feature
                // belongs to a layer.
                if (!styleName.isEmpty() && !mapFacade._featureTypeList.isEmpty()
                        && mapFacade._featureTypeNameList.indexOf(styleName) > -1) {
                    Vector layer = feature.getLayer();
                    if (layer != null) {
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
    public boolean updateMeasurementCounter(Long plotId, Feature feature, boolean increment) {
        if (plotId == null) {
            return false;
        }
        // When a single plot is set it becomes the target without comparing ids; otherwise plots
        // and then loadedPlots are searched by id, first match wins.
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
            // The crop maximum is read before the counter changes so the comparison below sees the
            // old value.
            Integer previousMax = cropMeasurementCounts.get(target.cropId);
            if (increment) {
                // Incrementing can only raise the stored crop maximum, because
                // setCropMeasurementCount never lowers it.
                counter = ++target.measurementCounter;
                setCropMeasurementCount(target.cropId, counter.intValue());
            } else {
                // Decrementing recomputes the crop maximum and overwrites it, so it can go down.
                // For example, crop plots with counters 3 and 2, where the 3 drops to 2, store a
                // maximum of 2.
                counter = --target.measurementCounter;
                Long cropId = target.cropId;
                int maxCount;
                if (cropMeasurementCounts == null) {
                    cropMeasurementCounts = new HashMap<Long,Integer>();
                    maxCount = 0;
                } else if (plot != null) {
                    // With a single plot set, that plot's own counter is the crop maximum.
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
            // The result is false when the maximum is missing after the update or unchanged, and
            // true when it appeared or moved. For example, 3 then 3 gives false, and none then 1
            // gives true.
            if ((previousMax != null || newMax == null)
                    && (newMax == null || previousMax.intValue() == newMax.intValue())) {
                maxChanged = false;
            }
        } else {
            maxChanged = false;
        }
        // No matching plot leaves the counter unset, so the feature is given 0.
        if (counter == null) {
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

    public static ViewGroup getContainerView(final RouteMapBase instance) {
        return instance.containerView;
    }

    public int countPlagueMeasurements(final Plot plot, List<Entity> measurements) {
        HashMap<Long, List<Entity>> cropPlagueMeasmeasurements = new HashMap<Long, List<Entity>>();
        HashMap<Long, List<Entity>> cropPlagueMeasmeasurementsUnsaved = new HashMap<Long, List<Entity>>();

        ArrayList<Long> crops = new ArrayList<Long>(); // plague data is associated with crop

        boolean isUnsaved = false;

        if (plot.cropId != null) {
            crops.add(plot.cropId);
        }

        List<Object> plagues = null;

        Long plagueId = null;

        // Saved measurements (positive id) contribute their plague. Any number of unsaved ones
        // adds exactly one to the result.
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
            for (Long cropId : crops) {
                try {
                    if (false) {
                        throw (AdaFrameworkException) null;
                    }
                    // Only the plague id from the last queried crop is kept; the plot contributes
                    // at most one crop.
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
            // Only saved measurements whose plague equals the crop's plague are counted. With
            // plague 5, saved plagues 5, 5 and 9, and one unsaved measurement, the result is 3.
            plcnt = Collections.frequency(plagues, plagueId);
        }

        return (isUnsaved) ? plcnt+1 : plcnt;
    }

    public Plot loadPlotById(long swofi_id) {
        // Expects at least one plot with that swofi_id, since get(0) fails on an empty result.
        Plot plot = (Plot) new Select().from(Plot.class)
                .where("swofi_id = " + swofi_id)
                .execute(ApplicationBase.getDataContext().plotSet).get(0);

        refreshPlotMeasurements(plot);
        return plot;
    }

    public Plot refreshPlotMeasurements(Plot plot) {
        // A null plot is returned unchanged and touches no counters.
        if (plot != null) {
            try {
                if (false) {
                    throw (AdaFrameworkException) null;
                }
                List<Entity> measurements = new Select().from(Measurement.class).where("swofi_plot_id=" + plot.getId())
                        .execute(ApplicationBase.getDataContext().measurementSet);
                int cnt = countPlagueMeasurements(plot, measurements);

                plot.hasMeasurementHistory = (cnt == 0) ? false : true;
                plot.measurementCounter = cnt;
            } catch (AdaFrameworkException e) {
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
        // A stale icon is shown when linkIcons is false.
        if (linkIcons) {resourceId = R.drawable.ic_user_normal; } else {resourceId = R.drawable.ic_user_stale;};

        facade.a(this, location, resourceId, true);
    }

    /**
     * Saves the greatest monitoring counter for a given crop
     */
    public void setCropMeasurementCount(Long cropId, int measurementCounter) {
        //gather the highest plot max count
        Integer maxPlagueCount;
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
        HashMap<Long, List<Object>> cropPlagueMeasurements = new HashMap<Long, List<Object>>();
        HashMap<Long, List<Object>> cropPlagueMeasurementsUnsaved = new HashMap<Long, List<Object>>();

        ArrayList<Long> crops = new ArrayList<Long>(); // plague data is associated with crop

        // Measurements are grouped by plot id into saved and unsaved lists. Only measurements
        // carrying crop info add their crop to the lookup below.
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
                    if (false) {
                        throw (AdaFrameworkException) null;
                    }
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

        // Plots whose crop had no plague resolved are matched against null, so only null plagues
        // are counted for them.
        for (final Plot plot : plots) {
            List<Object> plagues;
            Integer cnt = 0; // number of measurements for a given plague/plot/crop
            plagues = cropPlagueMeasurements.get(plot.getId());
            if (plagues != null) {
                cnt = Collections.frequency(plagues, cropPlagueIds.get(plot.cropId));
            }

            plagues = cropPlagueMeasurementsUnsaved.get(plot.getId());
            // A plot with unsaved measurements gains exactly one, however many there are.
            if (plagues != null) cnt+=1;
            plot.hasMeasurementHistory = (cnt == 0) ? false : true;
            plot.measurementCounter = cnt;
            // Every plot feeds the per-crop maximum, which keeps the highest count seen.
            setCropMeasurementCount(plot.cropId, cnt);
        }
    }

    @Override
    public void onFeatureSelectionChanged(final boolean status) {
    }

    @Override
    public boolean isFacadeReady() {
        return facade.d();
    }

    public String getLayerTitle(String layerName) {
        // A null name returns null. Names other than the two known layers are returned unchanged
        // as their own title.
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
        // Before the map is ready, updates are dropped and ignoreLocation is kept. Once ready, the
        // flag skips exactly one update and is then cleared.
        if (mapReady && !ignoreLocation) {
            getFacade().a(location);
        }
        else if (mapReady) {
            ignoreLocation = false;
        }
    }
}
