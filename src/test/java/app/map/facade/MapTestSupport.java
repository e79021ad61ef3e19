/*
 * Opens the route map activity in Robolectric for one plot id and taps its map view at geographic
 * positions. tap turns lon/lat into a view pixel with pixel, then sends a down and an up event at
 * that same point through touch. touch dispatches each event to the screen's mapView and recycles
 * it.
 */
package app.map.facade;

import android.content.Intent;
import android.view.MotionEvent;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.sylerio.plaguemanagement.RouteMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the route map screen and touches its map view at map positions.
 */
public final class MapTestSupport {

    private MapTestSupport() {
    }

    /** The map screen opened for one plot. */
    public static RouteMap openMap(long plotId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMap.class).putExtra("plot_id", plotId);
        return Robolectric.buildActivity(RouteMap.class, intent).setup().get();
    }

    /** Pixel of a lon/lat position in the map view. */
    public static float[] pixel(Map map, double lon, double lat) {
        Coordinates c = new Coordinates(lon, lat, "EPSG:4326");
        c.changeProjection(map.getProjection());
        Extent e = map.getExtent();
        // x is measured rightward from the extent's left edge and y downward from its top edge,
        // each divided by map units per pixel; with minX 100, resolution 2 and a projected x of
        // 110, the pixel x is 5.
        return new float[] { (float) ((c.getX() - e.getMinX()) / map.getResolution()), (float) ((e.getMaxY() - c.getY()) / map.getResolution()) };
    }

    public static void touch(RouteMap screen, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        screen.mapView.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(RouteMap screen, double lon, double lat) {
        float[] p = pixel(screen.getMap(), lon, lat);
        touch(screen, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(screen, MotionEvent.ACTION_UP, p[0], p[1]);
    }
}
