// Stand-in for Google Play services maps (cannot run here): camera zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final float zoom;

    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}
