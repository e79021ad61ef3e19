package app.map.facade;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * The Google map of the route map is ready: from then on location fixes may move the map.
 */
public class MapReadyListener implements OnMapReadyCallback {

    public RouteMapBase map;

    public MapReadyListener(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map.mapReady = true;
    }
}
