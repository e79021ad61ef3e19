/*
 * Cancel listener for the map's loading dialog. It cancels every pending map task with
 * interruption allowed and sets the map's result. It then closes the RouteMapActivity host through
 * an ExitTask when that host is the parent, or else the map itself.
 */
package app.core.plague;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;

import app.main.core.activity.ExitTask;

/**
 * Back on the map's loading dialog: the loading tasks are cancelled and the map is left with its
 * result.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

    public RouteMapBase map;

    public ProgressCancelListener(RouteMapBase map, String message) {
        this.map = map;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The loop runs over a copy, so it is not affected if pendingTasks changes while the tasks
        // are being cancelled.
        for (RouteMapBase.RouteMapTask task : new java.util.ArrayList<RouteMapBase.RouteMapTask>(map.pendingTasks)) {
            task.cancel(true);
        }
        // The result is set before anything closes, so the caller receives it when the host or the
        // map finishes.
        map.finishWithResult();
        if (map.getParent() instanceof RouteMapActivity) {
            RouteMapActivity parent = (RouteMapActivity) map.getParent();
            parent.handleExit(new ExitTask(parent));
        } else {
            map.finish();
        }
    }
}
