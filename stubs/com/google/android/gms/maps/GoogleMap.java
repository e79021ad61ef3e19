// Stand-in for Google Play services maps (cannot run here): the camera of a map view (zoom in
// 256-pixel web mercator tiles); nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class GoogleMap {

    private final MapView view;
    private CameraPosition cameraPosition = new CameraPosition(0f);

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Takes the largest zoom at which the bounds fit the size less the padding. */
    public void moveCamera(CameraUpdate update) {
        int w = (update.width > 0) ? update.width : view.getWidth();
        int h = (update.height > 0) ? update.height : view.getHeight();
        if (w <= 0 || h <= 0) throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        LatLngBounds b = update.bounds;
        double x1 = mercX(b.southwest.longitude), x2 = mercX(b.northeast.longitude);
        if (x2 < x1) x2 += 1;
        double y1 = mercY(b.northeast.latitude), y2 = mercY(b.southwest.latitude);
        double fw = Math.max(1, w - 2 * update.padding), fh = Math.max(1, h - 2 * update.padding);
        double zx = (x2 - x1 > 0) ? Math.log(fw / 256.0 / (x2 - x1)) / Math.log(2) : 21;
        double zy = (y2 - y1 > 0) ? Math.log(fh / 256.0 / (y2 - y1)) / Math.log(2) : 21;
        float zoom = (float) Math.max(0, Math.min(21, Math.min(zx, zy)));
        cameraPosition = new CameraPosition(zoom);
    }

    private static double mercX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
