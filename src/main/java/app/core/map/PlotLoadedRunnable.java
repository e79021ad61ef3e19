package app.core.map;

import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Runs on the UI thread when one plot is loaded: the screen title shows the plot name.
 */
public class PlotLoadedRunnable implements Runnable {

    public RouteMapBase map;

    public PlotLoadedRunnable(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void run() {
        map.plotName = map.plot.getName();
        RouteLoadedRunnable.setTitle(map, map.plotName);
    }
}
