// Stand-in for Google Play services maps (cannot run here): callback given the ready GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
