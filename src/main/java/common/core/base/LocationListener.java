package common.core.base;

import android.location.Location;
import android.location.LocationManager;

/**
 * The app's shared GPS listener (ApplicationBase.locator / locationListener): keeps the latest fix
 * while it is started.
 */
public class LocationListener implements android.location.LocationListener {

    /**
     * Location errors; the ordinal is the id of the matching location dialog (1 has none).
     */
    public enum LocationError {
        UNABLE_LOCATE,
        NONE,
        UNABLE_LOCATE_NOCONNECTION,
        GPS_DISABLED
    }

    private final LocationManager locationManager;
    private Location location;
    private boolean started = false;

    public LocationListener(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Asks for GPS updates; without the location permission it stays stopped.
     */
    public void start() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this);
            started = true;
        } catch (SecurityException e) {
            started = false;
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
        started = false;
    }

    /**
     * Starts again; with lastKnown the provider's last fix is taken at once.
     */
    public void restart(boolean lastKnown) {
        stop();
        start();
        if (lastKnown && started) {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                location = last;
            }
        }
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location fix) {
        location = fix;
    }

    @Override
    public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
