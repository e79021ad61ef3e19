/*
 * Exercises the route map screen under Robolectric, end to end. setUp writes a crop, two plots, a
 * route and the route's plot links straight into the database. Each test then opens
 * RouteMapActivity with intent extras and drives the embedded RouteMap through clicks, map taps
 * and touches, menus, dialogs and returned activity results. AsyncTask work runs inline, and the
 * main looper is idled after opening, so loading results are applied before any assertion. Helpers
 * find features on the route vector layer by plot id. The LocalActivityManager shadow lets the
 * host build its child map activity.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import app.map.facade.MapLayerController;
import app.map.facade.MapTestSupport;

import com.mobandme.ada.Entity;
import common.core.base.LocationListener;
import com.mobandme.ada.q.Select;
import com.sylerio.plaguemanagement.activity.MapFilterActivity;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The route map jobs, on a stored route 5 ("North") with plots 12 and 13 of crop 3. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class RouteMapTest {

    /**
     * Holds the activity built by the latest open() call. Each call replaces it, so result codes
     * read after a second open belong to the new host.
     */
    RouteMapActivity host;

    @Before
    public void setUp() {
        // Runs each AsyncTask body on the submitting thread, so loading tasks finish during
        // activity setup and idling the looper then delivers their posted results. tearDown
        // removes this override.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Crop 3 is the crop both plots point at; a point created on the map later takes crop id 3
        // from them, as createsMovesAndErasesAPoint asserts.
        row(Crop.class, "swofi_id", 3L, "name", "Olive Picual", "species", "Olive", "species_id", 1L, "variety", "Picual", "variety_id", 2L);
        // The swofi_id (12, 13) is the id the map uses for feature ids and intent extras. The
        // returned value is the SQLite row id, which the link table below needs. Locations are
        // GeoJSON points in longitude, latitude order.
        long p12 = row(Plot.class, "swofi_id", 12L, "name", "P12", "crop_id", 3L, "assigned_to", 5L,
                "db_location", "{\"type\":\"Point\",\"coordinates\":[-1.0,41.0]}");
        long p13 = row(Plot.class, "swofi_id", 13L, "name", "P13", "crop_id", 3L, "assigned_to", 5L,
                "db_location", "{\"type\":\"Point\",\"coordinates\":[-1.01,41.01]}");
        // plot_order lists the route's plots as space-separated swofi ids, "12 13"; tests that
        // create or erase points check this string changing.
        long r = row(Route.class, "swofi_id", 5L, "name", "North", "plot_order", "12 13", "modified", 0, "bounding_box", "-112500,5012300,-111250,5013900",
                "db_geometry", "{\"type\":\"LineString\",\"coordinates\":[[-1.0,41.002],[-1.01,41.012]]}");
        DataContext db = ApplicationBase.getDataContext();
        // Links each plot to the route by row id, with position 0 for plot 12 and position 1 for
        // plot 13. This matches the order in plot_order.
        for (long p : new long[]{p12, p13}) {
            db.getDatabase().execSQL("INSERT INTO " + db.getTableName(Route.class) + "_plot_element_list (parent_ID, child_ID, position) VALUES (?, ?, ?)",
                    new Object[]{r, p, p == p12 ? 0 : 1});
        }
    }

    @After
    public void tearDown() {
        // Restores the default AsyncTask executor so the inline override does not leak into later
        // tests.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Inserts one row with raw ContentValues, bypassing entity objects. pairs alternates column
     * name and value. Long and Integer values keep their type, and any other value is cast to
     * String, so a value of another type throws ClassCastException. An odd-length array fails on
     * pairs[i + 1]. insertOrThrow throws on a constraint failure; otherwise the new SQLite row id
     * is returned.
     */
    static long row(Class<? extends Entity> type, Object... pairs) {
        DataContext db = ApplicationBase.getDataContext();
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Long) cv.put((String) pairs[i], (Long) v);
            else if (v instanceof Integer) cv.put((String) pairs[i], (Integer) v);
            else cv.put((String) pairs[i], (String) v);
        }
        return db.getDatabase().insertOrThrow(db.getTableName(type), null, cv);
    }

    /**
     * Builds and fully sets up the activity with the given extras, then idles the main looper so
     * results posted by loading tasks are applied. The map held by the host is returned as a
     * RouteMap; the cast fails if the host holds any other map type.
     */
    RouteMap open(Intent extras) {
        Intent intent = new Intent(ApplicationBase.getAppContext(), RouteMapActivity.class).putExtras(extras);
        host = Robolectric.buildActivity(RouteMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (RouteMap) host.getMap();
    }

    /**
     * The usual starting state: route 5, point creation on, and the user-location feature off.
     */
    RouteMap openRoute() {
        return open(new Intent().putExtra("route_id", 5L).putExtra("creation_enabled", true)
                .putExtra("user_location_enabled_map_param", false));
    }

    Vector routeLayer(RouteMap map) {
        return (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
    }

    /**
     * Linear scan of the route layer by feature id string; returns null when no feature has that
     * id, which the erase tests rely on.
     */
    Feature feature(RouteMap map, String id) {
        Vector layer = routeLayer(map);
        for (int i = 0; i < layer.getNumFeatures(); i++) {
            if (id.equals(layer.getFeature(i).getId())) return layer.getFeature(i);
        }
        return null;
    }

    @Test
    public void opensTheMapForRoutePlotAndPlotList() {
        // Runs one launch per mode: a route id, a single plot id, a plot-id list in
        // filtered-points mode (which leaves the map disabled), and no ids at all.
        RouteMap map = openRoute();
        assertEquals("North", map.route.getName());
        assertEquals("North", host.getTitle());
        assertNotNull(feature(map, "12"));

        map = open(new Intent().putExtra("plot_id", 13L));
        assertEquals("P13", map.plot.getName());

        // plot_id -1 is passed together with the id list; the list is what fills map.plots with
        // two entries.
        map = open(new Intent().putExtra("plot_id", -1L).putExtra("plot_id_list", new long[]{12L, 13L})
                .putExtra("view_filtered_points_mode", true));
        assertEquals(2, map.plots.size());
        assertFalse(map.isEnabled);

        // With neither a route nor a plot id, the screen finishes cancelled and shows the generic
        // load error toast.
        map = open(new Intent());
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
        assertEquals(host.getString(R.string.load_route_plot_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsARouteOrPlotThatIsNotStored() {
        // An unknown id, here 99, is appended to the route or plot load error after a space.
        RouteMap map = open(new Intent().putExtra("route_id", 99L));
        assertTrue(map.isFinishing());
        assertEquals(host.getString(R.string.load_route_error) + " 99", ShadowToast.getTextOfLatestToast());

        map = open(new Intent().putExtra("plot_id", 99L));
        assertTrue(map.isFinishing());
        assertEquals(host.getString(R.string.load_plot_error) + " 99", ShadowToast.getTextOfLatestToast());
    }

    String selectedId(RouteMap map) {
        // Reads the feature at the facade's selected index; an index outside the layer would throw
        // instead of returning.
        return routeLayer(map).getFeature(map.getFacade().selectedFeatureIndex).getId();
    }

    @Test
    public void stepsThroughTheRoutePoints() {
        // The first "next" click selects 12 (first in plot order) and the second selects 13.
        // "Previous" returns to 12, and the selection flag moves with it, so only one feature
        // stays selected.
        RouteMap map = openRoute();
        map.findViewById(R.id.btn_next_poi).performClick();
        String first = selectedId(map);
        map.findViewById(R.id.btn_next_poi).performClick();
        String second = selectedId(map);
        assertEquals(Arrays.asList("12", "13"), Arrays.asList(first, second));
        map.findViewById(R.id.btn_prev_poi).performClick();
        assertEquals("12", selectedId(map));
        assertTrue(feature(map, "12").isSelected());
        assertFalse(feature(map, "13").isSelected());
    }

    @Test
    public void choosesTheBaseMapAndShowsThePlotsLayer() {
        RouteMap map = openRoute();
        // Builds the options menu into a RoboMenu and clicks its first item, which opens the
        // base-map dialog kept in map.alertDialog.
        RoboMenu menu = new RoboMenu(host);
        host.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        AlertDialog dialog = map.alertDialog;
        // List position 1 picks the base layer that the assertion below expects to be GOOGLE.
        // Checking the first row's box turns the plots layer on, and the enclosures layer stays
        // off.
        dialog.getListView().performItemClick(null, 1, 1);
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.item_list);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.item_cb)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapLayerController.BaseLayerType.GOOGLE, map.mapType);
        assertTrue(map.getFacade().plotsLayer.getVisibility());
        assertFalse(map.getFacade().enclosuresLayer.getVisibility());

        // Keeps the facade's current request so the test can check that the zoom change below does
        // not replace it.
        Object request = map.getFacade().activeRequest;
        // Zooming out to level 11 hides the plots layer, records false under "plots" in
        // layerVisibility, and shows an alert whose message starts with "Plots was hidden".
        map.getMap().zoomTo(11);
        assertFalse(map.getFacade().plotsLayer.getVisibility());
        assertEquals(Boolean.FALSE, map.layerVisibility.get("plots"));
        assertSame(request, map.getFacade().activeRequest);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Plots was hidden"));
    }

    @Test
    public void measuresDistanceAndArea() {
        // Clicking the area tool while the distance tool is active switches tools. Clicking the
        // active tool again returns to NONE. While either measure tool is on, the point navigation
        // button is disabled.
        RouteMap map = openRoute();
        View distance = map.findViewById(R.id.btn_measure_distance);
        distance.performClick();
        assertEquals(MapLayerController.ToolMode.MEASURE_DISTANCE, map.getFacade().getToolActive());
        map.findViewById(R.id.btn_measure_area).performClick();
        assertEquals(MapLayerController.ToolMode.MEASURE_AREA, map.getFacade().getToolActive());
        assertFalse(map.findViewById(R.id.btn_prev_poi).isEnabled());
        map.findViewById(R.id.btn_measure_area).performClick();
        assertEquals(MapLayerController.ToolMode.NONE, map.getFacade().getToolActive());
        assertTrue(map.findViewById(R.id.btn_prev_poi).isEnabled());
    }

    @Test
    public void leavesTheMapWithItsResult() {
        // Back with no changes gives RESULT_CANCELED. Back after an erase and a field-notification
        // change gives result code 3. The erased ids arrive as the list's string form, "[-4]",
        // along with the changed flag.
        RouteMap map = openRoute();
        host.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());

        map = openRoute();
        map.erasedPlotIds.add(-4L);
        map.fieldNotificationsChanged = true;
        host.onBackPressed();
        assertEquals(3, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        assertEquals("[-4]", result.getStringExtra("control_point_erased"));
        assertTrue(result.getBooleanExtra("field_notifications_status_changed", false));
        assertTrue(host.isFinishing());
    }

    @Test
    public void showsTheMapInformation() {
        // The info button is visible on a route. Its dialog's move entry closes the dialog and
        // switches the facade to the MOVEPOINT tool.
        RouteMap map = openRoute();
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_map_info).getVisibility());
        map.findViewById(R.id.btn_map_info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View move = dialog.findViewById(R.id.map_info_edit_move);
        assertEquals(View.VISIBLE, move.getVisibility());
        move.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(MapLayerController.ToolMode.MOVEPOINT, map.getFacade().getToolActive());
    }

    @Test
    public void filtersThePlotsAndRemovesTheFilter() {
        // Gives crop 3 plague 7 and stores one measurement of it on plot 12 only. "Measured" under
        // "Monitoring" should therefore match plot 12 and not plot 13. The nested row call inserts
        // the plague and passes its SQLite row id as the crop-plague's plague column.
        row(CropPlague.class, "crop_id", 3L, "sort_order", 1, "plague", row(Plague.class, "swofi_id", 7L, "name", "Olive fly"));
        row(Measurement.class, "swofi_id", 1L, "swofi_plot_id", 12L, "plague", 7L, "date", 1L);
        RouteMap map = openRoute();
        map.findViewById(R.id.btn_filter).performClick();
        // The filter button starts MapFilterActivity for result with request code 2. The test
        // builds that chooser itself, picks a filter value, and feeds the chooser's result back to
        // the host.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        MapFilterActivity chooser = Robolectric.buildActivity(MapFilterActivity.class, started.intent).setup().get();
        chooser.nameSpinner.setSelection(chooser.filterNames.indexOf("Monitoring"));
        chooser.showValues("Monitoring", new ArrayList<>(Arrays.asList("Measured")));
        chooser.findViewById(R.id.map_filter_apply).performClick();
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Arrays.asList("Measured"), result.getStringArrayListExtra("filter_selected_values"));

        // Delivering the chooser's result marks plot 12 as filtered. Plot 13 gets the filter name
        // but filtered false, and stops being touchable. The remove-filter button appears;
        // clicking it clears the filter name, restores touch and hides the button again.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(Boolean.TRUE, feature(map, "12").getAttributeValue("filtered"));
        Feature plot = feature(map, "13");
        assertEquals("Monitoring", plot.getAttributeValue("filter_name"));
        assertEquals(Boolean.FALSE, plot.getAttributeValue("filtered"));
        assertFalse(plot.getTouchable());
        View remove = map.findViewById(R.id.btn_filter_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());

        remove.performClick();
        assertNull(plot.getAttributeValue("filter_name"));
        assertTrue(plot.getTouchable());
        assertEquals(View.GONE, remove.getVisibility());
    }

    @Test
    public void opensThePlagueSelectorFromTheMaptip() {
        RouteMap map = openRoute();
        // Taps at plot 12's coordinates to show its maptip. The maptip button starts
        // MeasureSelector with request code 1 and plot id "12" as a string.
        MapTestSupport.tap(map, -1.0, 41.0);
        map.findViewById(R.id.maptip_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MeasureSelector.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("12", started.intent.getStringExtra("plotID"));
        assertEquals(1, started.requestCode);

        // A returned measured id is appended to addedIds, and the feature's enabled attribute is
        // set to true.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("control_point_measured", 12L));
        assertEquals(Arrays.asList(12L), map.addedIds);
        assertEquals(Boolean.TRUE, feature(map, "12").getAttributeValue(map.enabledAttributeName));
    }

    @Test
    public void listsEachPlotOnceAfterItsMeasuresChange() {
        RouteMap map = openRoute();
        MapTestSupport.tap(map, -1.0, 41.0);
        map.findViewById(R.id.maptip_button).performClick();
        Intent selector = shadowOf(host).getNextStartedActivityForResult().intent;
        // Four results arrive in turn: removed 12, measured 12, measured 13, half-measured 13.
        // Back then gives result code 1 and a long array holding 12 and 13 once each, in that
        // order.
        Object[][] results = {{"control_point_measure_removed", 12L}, {"control_point_measured", 12L},
                {"control_point_measured", 13L}, {"control_point_half_measured", 13L}};
        for (Object[] result : results) {
            shadowOf(host).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra((String) result[0], (Long) result[1]));
        }
        host.onBackPressed();
        assertEquals(1, shadowOf(host).getResultCode());
        assertEquals("[12, 13]", Arrays.toString(shadowOf(host).getResultIntent().getLongArrayExtra("control_point_measured")));
    }

    void confirm() {
        // Presses the positive button of the newest alert dialog, then idles the looper so work
        // posted by the confirmation runs before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Plot storedPlot(long id) {
        // Looks a plot up by swofi id; get(0) throws when no row matches, so it only suits plots
        // expected to exist.
        return (Plot) new Select().from(Plot.class).where("swofi_id = " + id).execute(ApplicationBase.getDataContext().plotSet).get(0);
    }

    @Test
    public void createsMovesAndErasesAPoint() {
        // Grants fine location and enables GPS so the create-point tool can get a fix. The first
        // click starts waiting for a fix, and the simulated fix at -1.005, 41.005 is delivered
        // when the looper idles.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RouteMap map = openRoute();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(-1.005);
        here.setLatitude(41.005);
        map.findViewById(R.id.btn_create_point).performClick();
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        // The second click opens the name dialog. OK with an empty name adds nothing. With the
        // name "New", a stored plot is created with a negative id and crop 3 at the fix's
        // longitude; its id is appended to the route's plot order and it gets a feature on the
        // layer.
        map.findViewById(R.id.btn_create_point).performClick();
        map.customDialog.findViewById(R.id.tool_custom_dialog_ok).performClick();
        assertTrue(map.addedIds.isEmpty());
        ((EditText) map.customDialog.findViewById(R.id.tool_custom_dialog_text_name)).setText("New");
        map.customDialog.findViewById(R.id.tool_custom_dialog_ok).performClick();
        long id = map.addedIds.get(0);
        assertTrue(id < 0);
        Plot created = storedPlot(id);
        assertEquals("New", created.getName());
        assertEquals(Long.valueOf(3), created.getCropId());
        assertEquals(-1.005, created.getLocation().x, 1e-9);
        assertEquals("12 13 " + id, map.route.getPlotOrder());
        assertNotNull(feature(map, "" + id));

        // With the move tool on, both plot 12 and the new point are dragged 40 pixels to the right
        // (down, move, up at each point's screen pixel). After the tool is switched off and the
        // change confirmed, the assertions expect only the new point's stored location to have
        // moved, and plot 12 to stay at -1.0.
        map.findViewById(R.id.btn_move_point).performClick();
        for (double[] at : new double[][]{{-1.0, 41.0}, {-1.005, 41.005}}) {
            float[] from = MapTestSupport.pixel(map.getMap(), at[0], at[1]);
            MapTestSupport.touch(map, MotionEvent.ACTION_DOWN, from[0], from[1]);
            MapTestSupport.touch(map, MotionEvent.ACTION_MOVE, from[0] + 40, from[1]);
            MapTestSupport.touch(map, MotionEvent.ACTION_UP, from[0] + 40, from[1]);
        }
        map.findViewById(R.id.btn_move_point).performClick();
        confirm();
        assertTrue(storedPlot(id).getLocation().x > -1.005);
        assertEquals(-1.0, storedPlot(12).getLocation().x, 1e-9);

        map.findViewById(R.id.btn_erase_point).performClick();
        // The feature's geometry is in the map's projection. It is converted to EPSG:4326
        // longitude and latitude because tap takes those, as the other calls with -1.0, 41.0 show.
        Point moved = (Point) feature(map, "" + id).getGeometry();
        Coordinates at = new Coordinates(moved.getX(), moved.getY(), moved.getProjection());
        at.changeProjection("EPSG:4326");
        MapTestSupport.tap(map, at.getX(), at.getY());
        // Confirming the erase removes the feature and records its id in erasedPlotIds. It also
        // drops the id from plot_order, back to "12 13", and deletes the stored plot row.
        confirm();
        assertNull(feature(map, "" + id));
        assertEquals(Arrays.asList(id), map.erasedPlotIds);
        assertEquals("12 13", map.route.getPlotOrder());
        assertTrue(new Select().from(Plot.class).where("swofi_id = " + id).execute(ApplicationBase.getDataContext().plotSet).isEmpty());
    }

    @Test
    public void erasesAPointOfARouteWithoutPlotOrder() {
        DataContext db = ApplicationBase.getDataContext();
        // Clears plot_order and marks the route modified. Each pass then reinserts point -4,
        // because the previous pass erased it. The point is linked at position 2 to every route
        // row, and the test checks that erasing still works when opened by route and when opened
        // by that plot.
        db.getDatabase().execSQL("UPDATE " + db.getTableName(Route.class) + " SET plot_order = NULL, modified = 1");
        for (String mode : new String[]{"route_id", "plot_id"}) {
            long p4 = row(Plot.class, "swofi_id", -4L, "name", "New", "crop_id", 3L, "assigned_to", 5L,
                    "db_location", "{\"type\":\"Point\",\"coordinates\":[-1.005,41.005]}");
            db.getDatabase().execSQL("INSERT INTO " + db.getTableName(Route.class) + "_plot_element_list (parent_ID, child_ID, position) "
                    + "SELECT ID, ?, 2 FROM " + db.getTableName(Route.class), new Object[]{p4});
            // The loop value is used as the extra name: route 5 in route mode, or plot -4 itself
            // in plot mode.
            RouteMap map = open(new Intent().putExtra(mode, mode.equals("route_id") ? 5L : -4L).putExtra("creation_enabled", true)
                    .putExtra("user_location_enabled_map_param", false));
            map.findViewById(R.id.btn_erase_point).performClick();
            MapTestSupport.tap(map, -1.005, 41.005);
            confirm();
            assertEquals(Arrays.asList(-4L), map.erasedPlotIds);
            assertTrue(new Select().from(Plot.class).where("swofi_id = -4").execute(db.plotSet).isEmpty());
        }
    }

    @Test
    public void myLocationFollowsTheFixAfterThePermissionAndLocationDialogs() {
        RouteMap map = openRoute();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location services start off. The first click and its confirmation request the permission
        // with request code 0. After the grant, the next click shows a dialog whose positive
        // button opens the system location-source settings.
        shadowOf(locations).setLocationEnabled(false);
        View myLocation = map.findViewById(R.id.btn_mylocation);
        myLocation.performClick();
        confirm();
        assertEquals(0, shadowOf(host).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        myLocation.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_positive).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());

        // The no-connection location error dialog's positive button sets the controller updating
        // again.
        map.showDialog(LocationListener.LocationError.UNABLE_LOCATE_NOCONNECTION.ordinal());
        ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_positive).performClick();
        assertTrue(map.controller.updating);

        shadowOf(locations).setLocationEnabled(true);
        myLocation.performClick();
        for (double lon : new double[]{-1.2, -1.3}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(lon);
            fix.setLatitude(41.2);
            // The elapsed times come out at 1.2e11 and 1.3e11 ns, that is 120 s and 130 s.
            fix.setElapsedRealtimeNanos((long) (lon * -1e11)); // 10 s apart, past the locator's interval
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With location on, the map center follows the later fix, so it ends at longitude -1.3
        // once converted back to EPSG:4326.
        Coordinates center = map.getMap().getCenter();
        center.changeProjection("EPSG:4326");
        assertEquals(-1.3, center.getX(), 1e-6);
    }

    @Test
    public void tasksFinishingAfterTheMapIsCollectedLeaveItAlone() {
        RouteMap map = openRoute();
        RouteMapBase.LoadRouteTask route = new RouteMapBase.LoadRouteTask(map);
        RouteMapBase.LoadMapTask data = new RouteMapBase.LoadMapTask(map);
        // Empties each task's mapRef, then runs both task phases by hand; the test passes as long
        // as neither task throws when it has no map to deliver to.
        route.mapRef.clear();
        data.mapRef.clear();
        route.onPostExecute(route.doInBackground());
        data.onPostExecute(data.doInBackground());
    }

    @Test
    public void theScaleToolTakesOnlyTheLoadedBaseLayersMargin() {
        RouteMap map = openRoute();
        // The route map opens on GOOGLE_HYBRID, and the scale tool's bottom margin equals the
        // Google margin dimension.
        assertEquals(MapLayerController.BaseLayerType.GOOGLE_HYBRID, map.mapType);
        int google = (int) map.getResources().getDimension(R.dimen.scale_tool_google_margin_bottom);
        assertEquals(google, ((ViewGroup.MarginLayoutParams) map.findViewById(R.id.scale_tool).getLayoutParams()).bottomMargin);
    }
}
