package com.sylerio.plaguemanagement;

/**
 * Lays the map's own views out again, on the UI thread, after the map was resized.
 */
public class MapResizeRunnable implements Runnable {

    public RouteMapBase map;
    public int height;
    public int width;

    public MapResizeRunnable(RouteMapBase map, int height, int width) {
        this.map = map;
        this.height = height;
        this.width = width;
    }

    @Override
    public void run() {
        map.onMapViewResized(width, height);
    }
}
