/*
 * Embeds RouteMap as a child activity through LocalActivityManager, copying the host's extras into
 * its intent and adding the child window's decor view to the container. The host forwards its
 * lifecycle steps to the manager. Back presses, menu creation, item selection and activity results
 * go to the child through getMap, with the host's own handling used when the map is gone or
 * finishing. onMapInitialized defers LoadRouteTask to a posted runnable.
 */
package com.sylerio.plaguemanagement.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.RouteMapBase;

import app.main.core.activity.ExitTask;

/**
 * Hosts the route map (RouteMap) as a child activity with the extras it was started with. It owns
 * the action bar, passes results, menu and back to the map, and closes when the map exits.
 */
public class RouteMapActivity extends AppCompatActivity {

    /**
     * Key under which the child is started; getMap looks it up with the same key.
     */
    private static final String MAP_ID = "map";

    public LocalActivityManager activityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The true argument puts the manager in single mode, in which only one embedded activity
        // is active at a time.
        activityManager = new LocalActivityManager(this, true);
        // Must run before startActivity so the manager can restore its children from
        // savedInstanceState.
        activityManager.dispatchCreate(savedInstanceState);

        setContentView(R.layout.route_map_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent mapIntent = new Intent(this, RouteMap.class);
        // Copying all extras lets RouteMap read the same parameters the host was started with.
        if (getIntent().getExtras() != null) {
            mapIntent.putExtras(getIntent().getExtras());
        }
        Window window = activityManager.startActivity(MAP_ID, mapIntent);
        ((ViewGroup) findViewById(R.id.route_map_container)).addView(window.getDecorView());
    }

    /** The hosted map, or null once it is gone. */
    public RouteMapBase getMap() {
        return (RouteMapBase) activityManager.getActivity(MAP_ID);
    }

    public ActionBar getActivityActionBar() {
        return getSupportActionBar();
    }

    /**
     * The map is set up: its data is loaded next, once the current call has returned.
     */
    public void onMapInitialized() {
        // Posting to the decor view's queue runs the load after the current call returns; the
        // runnable re-checks the map because it may have finished in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                RouteMapBase map = getMap();
                if (map != null && !map.isFinishing()) {
                    new RouteMapBase.LoadRouteTask(map).execute();
                }
            }
        });
    }

    /**
     * Runs the task immediately, on the caller's thread.
     */
    public void handleExit(ExitTask task) {
        task.run();
    }

    @Override
    public void onBackPressed() {
        RouteMapBase map = getMap();
        // Without a live map, the default back handling finishes the host; otherwise the map
        // decides what back does.
        if (map == null || map.isFinishing()) {
            super.onBackPressed();
        } else {
            map.handleBack(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        RouteMapBase map = getMap();
        // Without a map, no menu is shown.
        return map != null && map.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RouteMapBase map = getMap();
        // The map gets each item first; items it does not consume, such as the up button enabled
        // above, fall to the default handling.
        return (map != null && map.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive at the host, so they are passed on to the map when it exists.
        super.onActivityResult(requestCode, resultCode, data);
        RouteMapBase map = getMap();
        if (map != null) {
            map.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the children are being finished along with the
        // host.
        activityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the embedded activities, finishing them when the host itself is finishing.
        activityManager.dispatchDestroy(isFinishing());
    }
}
