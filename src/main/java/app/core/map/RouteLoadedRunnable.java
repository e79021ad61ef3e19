package app.core.map;

import android.app.Activity;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;

/**
 * Runs on the UI thread when the route is loaded: the screen title shows the route name.
 */
public class RouteLoadedRunnable implements Runnable {

    public RouteMapBase map;

    public RouteLoadedRunnable(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void run() {
        map.routeName = map.route.getName();
        setTitle(map, map.routeName);
    }

    static void setTitle(RouteMapBase map, CharSequence title) {
        Activity screen = map.getParent() instanceof RouteMapActivity ? map.getParent() : map;
        screen.setTitle(title);
    }
}
