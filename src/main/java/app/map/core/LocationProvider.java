package app.map.core;

/**
 * States of the device's location source as the map tools see them.
 */
public class LocationProvider {

    public enum LocationStatus {
        GPS_DISABLED
    }
}
