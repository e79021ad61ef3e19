package app.main.core.activity;

import com.sylerio.plaguemanagement.activity.RouteMapActivity;

/**
 * Closes the map host once the map has set its result.
 */
public class ExitTask implements Runnable {

    public RouteMapActivity activity;

    public ExitTask(RouteMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
