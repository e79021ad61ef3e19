/*
 * Runs in two phases. doInBackground walks the layer's features, skips null, line and polygon
 * geometries, and pairs each remaining feature with an unselected and a selected marker.
 * onPostExecute, on the main thread, installs those markers on the features. Icon bitmaps come
 * from the app interface's cache when useCache is set and are decoded fresh otherwise. Cancelling
 * stops the walk early; AsyncTask then calls onCancelled instead of onPostExecute.
 */
package app.map.facade;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the markers of a layer's point features at the widths for a resolution in the
 * background (unselected and selected icon from the factory, scaled to the width with their
 * aspect kept, anchored as the factory says) and gives them to the features with the touch
 * tolerance for that resolution.
 */
public class MarkerLoadTask extends AsyncTask<Void, Void, List<Marker[]>> {

    public final MapLayerController controller;
    public final RouteMapBase context;
    public final Vector layer;
    public final String typeAttributeName;
    public final int markerWidth;
    public final int secondaryMarkerWidth;
    public final MapLayerController.IconFactory factory;
    public final RouteMapBase mapActivity;
    public final boolean useCache;
    public final int touchToleranceList;
    public final int resolutionIndex;
    public final boolean boundExceeded;
    /**
     * Parallel to the result list: features.get(i) receives the marker pair at index i of the
     * returned list.
     */
    public final List<Feature> features = new ArrayList<Feature>();

    public MarkerLoadTask(MapLayerController controller, RouteMapBase context, Vector layer, String typeAttributeName,
                          int markerWidth, int secondaryMarkerWidth, MapLayerController.IconFactory factory, RouteMapBase mapActivity,
                          boolean useCache, int touchToleranceList, int resolutionIndex, boolean boundExceeded) {
        this.controller = controller;
        this.context = context;
        this.layer = layer;
        this.typeAttributeName = typeAttributeName;
        this.markerWidth = markerWidth;
        this.secondaryMarkerWidth = secondaryMarkerWidth;
        this.factory = factory;
        this.mapActivity = mapActivity;
        this.useCache = useCache;
        this.touchToleranceList = touchToleranceList;
        this.resolutionIndex = resolutionIndex;
        this.boundExceeded = boundExceeded;
    }

    @Override
    protected List<Marker[]> doInBackground(Void... params) {
        List<Marker[]> markers = new ArrayList<Marker[]>();
        // Without a factory no icon can be chosen, so the result is empty and no feature is
        // changed.
        if (factory == null) return markers;
        String genericNew = context.getString(R.string.constant_wmsclient_geoJSONStringTypeGenericNew);
        String species = context.getString(R.string.constant_wmsclient_geoJSONStringSpecies);
        // The feature count is read once, and isCancelled is checked before each feature.
        for (int i = 0, len = layer.getNumFeatures(); i < len && !isCancelled(); i++) {
            Feature feature = layer.getFeature(i);
            if (feature == null || feature.getGeometry() == null || feature.getGeometry().isLineType()
                    || "Polygon".equals(feature.getGeometry().getType())) continue;
            String typeName = controller.getFeatureStyleType(feature, typeAttributeName, genericNew, species);
            // The controller picks between the normal and the secondary width from the feature's
            // style type.
            int width = controller.pickSizeForType(typeName, markerWidth, secondaryMarkerWidth);
            Marker marker = buildMarker(factory.getIconResourceId(typeName, false), width, factory.getMarkerPosition(typeName, false), controller.defaultPointAnchor);
            // When the factory gives no position, the unselected marker falls back to the
            // controller's default point anchor and the selected one to its secondary anchor.
            Marker selected = buildMarker(factory.getIconResourceId(typeName, true), width, factory.getMarkerPosition(typeName, true), controller.secondaryPointAnchor);
            features.add(feature);
            markers.add(new Marker[] { marker, selected });
        }
        return markers;
    }

    public Marker buildMarker(int resourceId, int width, String anchor, String defaultAnchor) {
        Bitmap bmp = useCache ? controller.getAppInterface().getCachedBitmap(resourceId) : null;
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), resourceId);
            // A resource that cannot be decoded yields a null marker; onPostExecute skips it and
            // leaves that icon as it was.
            if (bmp == null) return null;
            if (useCache) controller.getAppInterface().cacheBitmap(resourceId, bmp);
        }
        // The height keeps the aspect ratio. A 40x60 bitmap at width 20 gets (20 / 40f) * 60 = 30.
        // A square bitmap takes the width directly.
        int height = (bmp.getHeight() == bmp.getWidth()) ? width : (int) ((width / (float) bmp.getWidth()) * bmp.getHeight());
        // Scaling is skipped when the width is within 1 px of the bitmap's. A 41-px-wide bitmap
        // for width 40 is used as is, at its own height.
        Marker marker = new Marker((Math.abs(width - bmp.getWidth()) > 1) ? Bitmap.createScaledBitmap(bmp, width, height, true) : bmp);
        marker.setMarkerPosition((anchor != null) ? anchor : defaultAnchor);
        return marker;
    }

    @Override
    protected void onPostExecute(List<Marker[]> markers) {
        Resources res = context.getResources();
        // A tolerance list id of 0 means no array, so no tolerance is set.
        int[] tolerances = (touchToleranceList != 0) ? res.getIntArray(touchToleranceList) : new int[0];
        for (int i = 0; i < markers.size(); i++) {
            Feature feature = features.get(i);
            if (markers.get(i)[0] != null) feature.setIconImage(markers.get(i)[0]);
            if (markers.get(i)[1] != null) feature.setSelectedIconImage(markers.get(i)[1]);
            // A resolution index past the end of the array leaves the feature's tolerance
            // unchanged.
            if (resolutionIndex < tolerances.length) feature.setTouchingTolerance(tolerances[resolutionIndex]);
            // Refreshes the map tip of a selected feature that has one, once its icons have been
            // replaced.
            if (feature.isSelected() && feature.getMapTip() != null) feature.updateMaptip();
        }
    }
}
