package app.map.facade;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Feeds the device position to the map screen: every fix shows the user's location, a fix asked
 * for with requestUpdates(true) centres the map once, and while the locator tool is active each
 * fix moves the map. With map events disabled fixes are only kept.
 */
public class LocatorController implements LocationListener {

    public Context context;
    public RouteMapBase map;
    public LocationManager locationManager;
    public Location location;
    public boolean toolActive = false;
    public boolean mapEventsEnabled = true;
    public boolean centerOnNextFix = false;
    public boolean updating = false;

    public LocatorController(RouteMapBase map) {
        this.map = map;
        this.context = map;
        this.locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setToolActive(boolean active) {
        this.toolActive = active;
    }

    public void setMapEventsEnabled(boolean enabled) {
        this.mapEventsEnabled = enabled;
    }

    /**
     * True when neither the GPS nor the network provider is on.
     */
    public boolean isLocationDisabled() {
        return locationManager == null || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The last fix received, else the last known one; null when there is none.
     */
    public Location getLocation() {
        if (location != null || locationManager == null) return location;
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return (gps != null) ? gps : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void requestUpdates(boolean centerOnFix) {
        this.centerOnNextFix = centerOnFix;
        if (locationManager == null) return;
        try {
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
            }
            updating = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void restart() {
        if (updating) requestUpdates(false);
    }

    public void resume(boolean centerOnFix) {
        requestUpdates(centerOnFix);
    }

    public void stop() {
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    public void release() {
        stop();
        updating = false;
        map = null;
    }

    @Override
    public void onLocationChanged(Location fix) {
        this.location = fix;
        if (map == null || !mapEventsEnabled) return;
        map.showUserLocation(fix, true);
        if (centerOnNextFix) {
            centerOnNextFix = false;
            map.onLocationUpdate(fix, -1);
        } else if (toolActive) {
            map.handleLocationChange(fix);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
