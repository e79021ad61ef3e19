package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Choosing what the route map shows, on synchronized data: a route, all plots, or the filtered plots. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class StartRouteTest extends ServerTestSupport {

    /**
     * selection names the extra Synchronize reads, such as "municipality_codes" or "entity_keys",
     * holding the single key. idle lets the synchronization's background work finish before
     * StartRoute reads the stored routes and plots.
     */
    private StartRoute synchronizedStartRoute(String login, String password, String selection, String key) {
        signIn(login, password);
        Robolectric.buildActivity(Synchronize.class,
                new Intent().putStringArrayListExtra(selection, new ArrayList<>(Arrays.asList(key)))).setup();
        idle();
        return Robolectric.buildActivity(StartRoute.class).setup().get();
    }

    /**
     * Clicking the filtered-plots button has to start FilterSelectorBaseActivity for a result.
     * That result is delivered as RESULT_OK with the given extras. StartRoute must then start the
     * map in filtered mode, and the method returns its "plot_id_list".
     */
    private long[] filtered(StartRoute screen, Intent result) {
        screen.findViewById(R.id.start_route_filtered_plots).performClick();
        ShadowActivity.IntentForResult filter = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FilterSelectorBaseActivity.class.getName(), filter.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(filter.intent, Activity.RESULT_OK, result);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertTrue(map.getBooleanExtra("view_filtered_points_mode", false));
        return map.getLongArrayExtra("plot_id_list");
    }

    @Test
    public void opensTheMapForARouteAllPlotsOrTheFilteredPlots() {
        StartRoute screen = synchronizedStartRoute("ana", "ana123", "municipality_codes", "50297");

        ((ListView) screen.findViewById(R.id.start_route_list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3L, intent.getLongExtra("route_id", 0));
        RouteMap map = (RouteMap) Robolectric.buildActivity(RouteMapActivity.class, intent).setup().get().getMap();
        // Lets the map's loading work run before the route and its layer are read.
        idle();
        assertEquals("Ruta Zuera", map.route.getName());
        Vector layer = (Vector) map.getMap().getLayerByName(map.getFacade().getRouteLayerName());
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < layer.getNumFeatures(); i++) ids.add(layer.getFeature(i).getId());
        // containsAll only requires plots 12 and 13 to be present in the route layer; other
        // features may also be on it.
        assertTrue(ids.containsAll(Arrays.asList("12", "13")));

        screen.findViewById(R.id.start_route_all_plots).performClick();
        assertArrayEquals(new long[]{12L, 13L}, shadowOf(screen).getNextStartedActivity().getLongArrayExtra("plot_id_list"));
        // Filtering by species narrows the plots to 13, while the municipality filter for Zuera
        // keeps both plots.
        assertArrayEquals(new long[]{13L}, filtered(screen, new Intent().putExtra("filter_species_value", "Hordeum vulgare")));
        assertArrayEquals(new long[]{12L, 13L}, filtered(screen, new Intent().putExtra("filter_municipality_value", "Zuera")));

        // A second user synchronizes entity key 7. Filtering by that entity id yields only plot
        // 15, so plots are limited to what this user synchronized.
        screen = synchronizedStartRoute("eva", "eva123", "entity_keys", "7");
        assertArrayEquals(new long[]{15L}, filtered(screen, new Intent().putExtra("filter_entity_value", 7L)));
    }
}
