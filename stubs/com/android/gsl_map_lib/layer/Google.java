// Stand-in for the outside map library com.android.gsl_map_lib: the Google base layer, holding the
// Google map view object and its ready callback.
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.google.android.gms.maps.OnMapReadyCallback;

public class Google extends Layer {

    private final String apiKey;
    private final int minZoom;
    private final int maxZoom;
    private OnMapReadyCallback onMapReadyCallback;
    private GSLMapView googleMapObject;
    private boolean hybrid;

    public Google(String name, String apiKey, int minZoom, int maxZoom, boolean visible) {
        super(name);
        this.apiKey = apiKey;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this._visible = visible;
    }

    @Override
    public String getType() {
        return "Google";
    }

    public void setOnMapReadyCallback(OnMapReadyCallback callback) {
        this.onMapReadyCallback = callback;
    }

    public void setGoogleMapObject(GSLMapView view) {
        this.googleMapObject = view;
    }

    public GSLMapView getGoogleMapObject() {
        return googleMapObject;
    }

    public void setHybridView(boolean hybrid) {
        this.hybrid = hybrid;
    }
}
