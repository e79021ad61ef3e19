/*
 * Handles map library events by comparing each event's type with the type strings given to the
 * constructor. A maptip event that carries a Feature builds a view with RouteMapBase.createMaptip
 * and puts it in the maptip container. Extent, zoom and start-zooming events refresh the scale
 * text. Map or container resizes pass the map view's width and height to onMapViewResized.
 * actionPerformed returns false for every event.
 */
package app.map.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Map events of the route map: a maptip about to show gets its view (title, description and the
 * plot id on its button), zoom and extent changes refresh the scale text, and resizes lay the map's
 * views out again.
 */
public class MapEventsActionListener implements ActionListener {

    public RouteMapBase map;
    /**
     * Event types are matched with equals against these strings, so each string must equal the
     * type the library sends for that event.
     */
    public String mapTipBeforeShow;
    public String extentChanged;
    public String zoomOut;
    public String zoomIn;
    public String mapResize;
    public String containerResize;
    public String startZooming;

    public MapEventsActionListener(RouteMapBase map, String mapTipBeforeShow, String extentChanged, String zoomOut,
                                   String zoomIn, String mapResize, String containerResize, String startZooming) {
        this.map = map;
        this.mapTipBeforeShow = mapTipBeforeShow;
        this.extentChanged = extentChanged;
        this.zoomOut = zoomOut;
        this.zoomIn = zoomIn;
        this.mapResize = mapResize;
        this.containerResize = containerResize;
        this.startZooming = startZooming;
    }

    @Override
    public boolean actionPerformed(Event event) {
        // Branches are tested in order. A mapTipBeforeShow event whose object is not a Feature
        // falls through to the later checks and matches one only if the same string was also given
        // for that type.
        String type = event.getType();
        if (type.equals(mapTipBeforeShow) && event.getObject() instanceof Feature) {
            showMaptip((Feature) event.getObject());
        } else if (type.equals(extentChanged) || type.equals(zoomIn) || type.equals(zoomOut) || type.equals(startZooming)) {
            map.updateScaleText();
        } else if ((type.equals(mapResize) || type.equals(containerResize)) && map.mapView != null) {
            map.onMapViewResized(map.mapView.getWidth(), map.mapView.getHeight());
        }
        return false;
    }

    private void showMaptip(Feature feature) {
        ViewGroup container = (ViewGroup) map.findViewById(R.id.maptip_container);
        // Without the container, no maptip view is built.
        if (container == null) {
            return;
        }
        Layer layer = feature.getLayer();
        String featureType;
        // Features of the plots or enclosures layer are typed by their layer name, matched without
        // regard to case. Any other feature is typed by its GeoJSON type attribute, or by "" when
        // that attribute is missing.
        if (layer != null && (RouteMapBase.plotsLayerName.equalsIgnoreCase(layer.getName())
                || RouteMapBase.enclosuresLayerName.equalsIgnoreCase(layer.getName()))) {
            featureType = layer.getName();
        } else {
            Object value = feature.getAttributeValue(map.getString(R.string.constant_wmsclient_geoJSONStringType));
            featureType = value != null ? value.toString() : "";
        }
        ViewGroup tip = map.createMaptip(featureType);
        Object title = feature.getAttributeValue(map.getString(R.string.constant_json_title_attribute_name));
        Object description = feature.getAttributeValue(map.getString(R.string.constant_json_description_attribute_name));
        TextView text = (TextView) tip.findViewById(R.id.maptip_text);
        if (text != null) {
            // Shown text falls back from the title to the description to the feature id. For
            // example, a feature with no title and the description "X" shows "X".
            text.setText(title != null ? title.toString() : (description != null ? description.toString() : feature.getId()));
        }
        View button = tip.findViewById(R.id.maptip_button);
        if (button != null) {
            // The maptip button carries the feature id as its tag, and the copy button carries the
            // description, or the id when there is no description.
            button.setTag(feature.getId());
        }
        View copy = tip.findViewById(R.id.copy_btn);
        if (copy != null) {
            copy.setTag(description != null ? description.toString() : feature.getId());
        }
        // Old views are removed first, so the container only ever holds the latest maptip.
        container.removeAllViews();
        container.addView(tip);
    }
}
