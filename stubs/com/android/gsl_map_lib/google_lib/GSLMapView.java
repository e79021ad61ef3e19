// Stand-in for the outside map library com.android.gsl_map_lib: the Google map view the Google
// layer shows, giving its GoogleMap and camera zoom.
package com.android.gsl_map_lib.google_lib;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

public class GSLMapView extends MapView {

    public GSLMapView(Context context) {
        super(context);
    }

    public GoogleMap getGoogleMap() {
        return getGoogleMapInstance();
    }

    public float getZoom() {
        return getGoogleMapInstance().getCameraPosition().zoom;
    }
}
