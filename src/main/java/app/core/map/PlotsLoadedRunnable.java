package app.core.map;

import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Runs on the UI thread when a plot list is loaded: the screen title shows how many plots are on the map.
 */
public class PlotsLoadedRunnable implements Runnable {

    public RouteMapBase map;

    public PlotsLoadedRunnable(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void run() {
        RouteLoadedRunnable.setTitle(map, map.getString(R.string.route_map_plots_title, map.plots.size()));
    }
}
