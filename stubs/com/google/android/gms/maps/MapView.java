// Stand-in for Google Play services maps (cannot run here): a plain view that hands its GoogleMap
// to getMapAsync callbacks on the main thread once onCreate has run.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap googleMap;

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (googleMap == null) googleMap = new GoogleMap(this);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null) googleMap = new GoogleMap(MapView.this);
                callback.onMapReady(googleMap);
            }
        });
    }

    protected GoogleMap getGoogleMapInstance() {
        if (googleMap == null) googleMap = new GoogleMap(this);
        return googleMap;
    }
}
