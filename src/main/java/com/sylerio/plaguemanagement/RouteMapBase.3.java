package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.base.util.common.FeatureVisibility;
import app.core.common.ConnectivityUtils;
import app.core.common.LayerCheckedListener;
import app.core.common.LayerNameClickListener;
import app.map.facade.LocatorController;
import app.map.facade.MapLayerController;
import app.map.facade.MapLayerController.BaseLayerType;
import app.core.ui.events.MapEventHandler;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class RouteMapBase extends MapViewer implements MapEventHandler.MapEventListener {

    public boolean isEnabled = true;

    public AlertDialog alertDialog = null;
    public HashMap<String, Boolean> layerVisibility;
    public LocatorController controller;
    public BaseLayerType pendingMapType;


    public List<Layer> layers2 = null;

    public List<Long> excludedPlotIds = null;
    public String halfMeasuredGeoJsonType;
    public String enabledAttributeName;
    public List<Long> erasedPlotIds = null;


    /**
     * The order of these constants is significant because their ordinals serve as activity request
     * codes (LOCATOR=0, MEASURE=1, MAP_FILTER=2). Reordering them changes how returned results are
     * dispatched.
     */
    public enum ToolMode {
        LOCATOR, MEASURE, MAP_FILTER
    }

    public String routeAttributeName;
    public List<Long> addedIds = null;
    public List<Long> changedIds = null;
    public List<Long> deletedIds = null;
    public BaseLayerType mapType;
    /**
     * Every document type gets the same icon and a TOP marker position, whether or not the feature
     * is selected.
     */
    public MapLayerController.IconFactory styleProvider = new MapLayerController.IconFactory() {
        @Override
        public int getIconResourceId(String documentType, boolean isSelected) {
            return R.drawable.ic_map_feature_generic;
        }

        @Override
        public String getMarkerPosition(String documentType, boolean isSelected) {
            return "TOP";
        }
    };
    public ArrayList<RouteMapTask> pendingTasks = new ArrayList<>();
    public boolean mapReady;
    public boolean fieldNotificationsChanged = false;


    public void resetFeatureFilters() {
        // This local variable shadows the enabledAttributeName field; the selectable flag is read
        // from the resource-named attribute instead.
        final String enabledAttributeName = getString(R.string.constant_wmsclient_geoJSONStringSelectable);

        Vector routeLayer = (Vector) layer.getMap().getLayerByName(getFacade().getRouteLayerName());

        // When no route layer exists under the facade's name, there is nothing to reset.
        if (routeLayer == null) return;

        int featureCount = routeLayer.getNumFeatures();

        for (int i = 0; i < featureCount; i++) {
            Feature feature;
            // The try/catch covers each feature separately, so one failing feature does not stop
            // the rest from being reset.
            try {
                feature = routeLayer.getFeature(i);

                if (feature == null) continue;

                feature.setAttribute("filter_name", null);
                feature.setAttribute("filtered", null);
                feature.setTouchable(true);
                // The selectable state is restored only when the attribute is present; otherwise
                // the feature keeps its current setting.
                Boolean selectable = (Boolean) feature.getAttributeValue(enabledAttributeName);

                if (selectable != null) {
                    feature.setSelectable(selectable);
                }

                applyFeatureStyle(feature);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showMapLayerDialog() {
        // Any dialog still open is cancelled first, so only one map dialog exists at a time.
        if (null != alertDialog) {
            alertDialog.cancel();
            alertDialog = null;
        }

        final String offlineMapString = getString(R.string.alert_dialog_offline_layer_menu_option_text);
        final String googleMapString = getString(R.string.alert_dialog_google_layer_menu_option_text);
        final String googleHybridMapString = getString(R.string.alert_dialog_google_hybrid_layer_menu_option_text);

        final CharSequence[] items = {offlineMapString, googleMapString, googleHybridMapString};
        final CharSequence[] offlineItem = {offlineMapString};
        final CharSequence[] googleItems = {googleMapString, googleHybridMapString};

        // The dialog is themed and owned by the parent activity when this screen is hosted in
        // RouteMapActivity.
        final Activity ctx = getParent() instanceof RouteMapActivity
                ? getParent() : this;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                ctx, ConnectivityUtils.getAlertDialogThemeResource());

        // This flag is true when the device is not online. It is not based on any downloaded map
        // state.
        final boolean mOfflineMapDownloaded = !ConnectivityUtils.isOnline(getApplicationContext());

        String mDialogTitle;
        if (!mOfflineMapDownloaded || !isEnabled) {
            mDialogTitle = getString(R.string.alert_dialog_title_select_map);
        } else {
            mDialogTitle = getString(R.string.alert_dialog_title_select_map_offline);
        }

        builder.setTitle(mDialogTitle);

        int checkedItem = 0;

        if (!isEnabled) {
            // When disabled, the list is {google, hybrid}, so any non-GOOGLE type preselects
            // hybrid. When enabled, indices follow {offline, google, hybrid}. mapType must not be
            // null here.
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

        final CharSequence[] items2;

        if (!isEnabled) {
            items2 = googleItems;
        } else {
            if (mOfflineMapDownloaded) {
                items2 = offlineItem;
            } else {
                items2 = items;
            }
        }

        // pendingMapType is cleared on each open, so pressing OK without tapping a row passes null
        // to setMapType.
        pendingMapType = null;

        builder.setSingleChoiceItems(items2, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (!isEnabled) {
                    if (items2[item].equals(googleHybridMapString)) {
                        pendingMapType = BaseLayerType.GOOGLE_HYBRID;
                    } else {
                        pendingMapType = BaseLayerType.GOOGLE;
                    }
                } else {
                    // While offline, any tap forces row 0 and the NORMAL type, and a toast
                    // explains that the Google layers are unavailable.
                    if (mOfflineMapDownloaded) {
                        ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                        pendingMapType = BaseLayerType.NORMAL;

                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.alert_dialog_google_layer_disabled_msg),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (items2[item].equals(googleMapString)) {
                            pendingMapType = BaseLayerType.GOOGLE;
                        } else if (items2[item].equals(googleHybridMapString)) {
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
                setMapType(pendingMapType);
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                alertDialog = null;
            }
        });
        alertDialog = builder.create();

        // While offline or when no layer list exists, the dialog is shown without the layer
        // checkbox footer, and the method returns here.
        if (mOfflineMapDownloaded || null == layers2) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    ConnectivityUtils.isOnline(getApplicationContext());
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    alertDialog = null;
                }
            });

            alertDialog.show();
            return;
        }

        Double mMinScaleVisible = getCurrentScale();

        View view = View.inflate(ctx, R.layout.selection_list_item, null);
        TextView routeName = (TextView) view.findViewById(R.id.view_title);

        if (null != routeName) {
            routeName.setText(String.format(getString(R.string.layer_list_title), mMinScaleVisible));
        }

        ViewGroup linearLayout = (ViewGroup) view.findViewById(R.id.item_list);

        if (null != linearLayout) {
            // Visibility is rebuilt for each dialog and keyed by layer name, so layers sharing a
            // name overwrite each other's entry.
            if (null == this.layerVisibility) {
                this.layerVisibility = new HashMap<>();
            } else {
                this.layerVisibility.clear();
            }

            // Compute dialog layer info
            Double minScale = getCurrentScale();
            // Layer rows are disabled once the map scale is not below the current scale. A null
            // scale leaves them enabled.
            boolean disabled = minScale != null && !(this.getFacade().getMapFacade().getMap().getMapScale() < minScale);

            for (Layer layer : this.layers2) {
                View checkItemView = View.inflate(ctx, R.layout.checkbox_item, null);
                TextView name = (TextView) checkItemView.findViewById(R.id.item_name);
                CheckBox checkBox = (CheckBox) checkItemView.findViewById(R.id.item_cb);

                if (null != name) {
                    name.setText(getLayerTitle(layer.getName()));
                    name.setOnClickListener(new LayerNameClickListener(this));
                    // The checkbox is stored as a tag on both the name view and the row under
                    // R.id.item_cb.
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

        // The footer must be added before show() so it appears in the choice list.
        alertDialog.getListView().addFooterView(view);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ConnectivityUtils.isOnline(getApplicationContext());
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
     * Drawn-feature styles are refreshed only when both the draw control and its layer exist. The
     * create-point dialog is shown in every case.
     */
    public void startCreatePoint() {
        MapLayerController facade = getFacade();
        MapLayerController.IconFactory mapStyleProvider = styleProvider;

        DrawFeatures drawCtrl = facade.drawControl;
        if (null != drawCtrl) {
            if(null != drawCtrl.getLayer()) {
                String cpLayerName = FeatureVisibility.getLayerName(facade.mapFacade,
                                                                    R.string.constant_wmsclient_drawn_features_layer_name);
                facade.refreshRouteStyles(cpLayerName, false, mapStyleProvider,
                                          false);
            }
        }

        showFeatureActionDialog(MapLayerController.DrawMode.CREATEPOINT, null, null);
    }

    /**
     * Result code precedence is erased (3), then excluded (2), then deleted (4), then measured
     * (1), then 0. For example, added [5] and deleted [7] gives code 4 with both long arrays
     * attached.
     */
    public void finishWithResult() {
        int resultCode = 0;
        Intent resultIntent = new Intent();

        if (null != this.erasedPlotIds && !this.erasedPlotIds.isEmpty()) {
            resultCode = 3;
            // The ids are sent as the list's string form, for example "[5, 7]", not as a long
            // array.
            resultIntent.putExtra("control_point_erased",
                                  this.erasedPlotIds.toString());
        } else if (null != this.excludedPlotIds
                && !this.excludedPlotIds.isEmpty()) {
            resultCode = 2;
        } else {
            // Added ids come before changed ids, and an id present in both lists appears twice.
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
                    // Unboxing a null element here would throw a NullPointerException.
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

        if (fieldNotificationsChanged) {
            resultIntent.putExtra("field_notifications_status_changed", true);
        }

        (getParent() instanceof RouteMapActivity ? getParent() : this).setResult(resultCode, resultIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String filterName;
        ArrayList<String> filterValues;
        Long plotId;
        Long documentId;
        Long deletedMeasureId;

        // requestCode is used as an index into ToolMode.values(), so it must be the ordinal of a
        // ToolMode. Any other value throws ArrayIndexOutOfBoundsException.
        switch (ToolMode.values()[requestCode]) {
            case MEASURE:
                // A missing extra and an id of 0 are treated the same, because the checks below
                // reject both null and 0.
                plotId = (null != data && data.hasExtra("control_point_measured")) ?
                        data.getLongExtra("control_point_measured", 0) : null;
                documentId =
                        (null != data && data.hasExtra("control_point_half_measured")) ?
                                data.getLongExtra("control_point_half_measured", 0) : null;
                deletedMeasureId = (null != data && data.hasExtra("control_point_measure_removed")) ?
                                        data.getLongExtra("control_point_measure_removed", 0) : null;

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
                            // changedIds, addedIds and deletedIds start as null and must be
                            // assigned before a MEASURE result arrives, otherwise this branch
                            // throws a NullPointerException.
                            if (changedIds.contains(deletedMeasureId)) {
                                // These are List<Long>, so remove(Object) removes the matching id
                                // value, not the element at that index.
                                changedIds.remove(deletedMeasureId);
                            } else {
                                addedIds.remove(deletedMeasureId);
                            }

                            if (!deletedIds.contains(deletedMeasureId)) {
                                deletedIds.add(deletedMeasureId);
                            }

                            // Feature ids are strings, so they are compared to the id's text. The
                            // first match across all vector layers wins and the search stops
                            // there.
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

                                // Both flags are cleared unconditionally. The count is updated
                                // only if the feature was measured or half measured before.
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

                        // If the count was not updated, the layer is refreshed only when a feature
                        // was found, and the method returns before the refresh below.
                        if (!addedMeasured) {
                            if (null != mFeature) {
                                getFacade().refreshRouteLayer(styleProvider, true);
                            }

                            return;
                        }
                        ((RouteMap) this).getFacade().refreshRouteLayer(
                                ((RouteMap) this).styleProvider, true);
                    } else {
                        if (changedIds.contains(documentId)) {
                            addedIds.remove(plotId);
                            deletedIds.remove(plotId);
                            setPlotSelected(documentId, true, null);
                        }
                        // Control point partly measured
                        else {
                            changedIds.add(documentId);
                            addedIds.remove(plotId);
                            deletedIds.remove(plotId);
                            setPlotSelected(documentId, true, null);
                        }
                    }
                } else {
                    // Control point fully measured
                    if (!addedIds.contains(plotId)) {
                        addedIds.add(plotId);
                    }

                    changedIds.remove(plotId);
                    deletedIds.remove(deletedMeasureId);
                    setPlotSelected(plotId, false, null);
                }
                break;
            case LOCATOR:
                // Map events are re-enabled whatever result code the locator returns.
                controller.setMapEventsEnabled(true);
                break;
            case MAP_FILTER:
                // The filter is applied only on RESULT_OK. Without data, setSelectedRoute receives
                // a null name and null values.
                if (resultCode == RESULT_OK) {
                    filterName = null;
                    filterValues = null;
                    if (null != data) {
                        filterName = data.getStringExtra("filter_selected");
                        filterValues = data.getStringArrayListExtra("filter_selected_values");
                    }
                    setSelectedRoute(filterName, filterValues);
                }
                break;
        }
    }

}
