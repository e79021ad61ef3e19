package app.core.ui.events;

import android.location.Location;

/**
 * Map events of the map screen; the screen implements MapEventListener to receive them.
 */
public class MapEventHandler {

    /**
     * What the locator and the map facade ask of the map screen.
     */
    public interface MapEventListener {
        MapEventHandler getLocatorMap();

        boolean isFacadeReady();

        void showUserLocation(Location location, boolean linkIcons);

        void onFeatureSelectionChanged(boolean status);

        void handleLocationChange(Location location);

        void onLocationUpdate(Location location, int zoomLevel);

        boolean isLocationInExtent(Location location);
    }
}
