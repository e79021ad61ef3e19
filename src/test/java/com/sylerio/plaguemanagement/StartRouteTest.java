package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Choosing what the route map shows: a route, all plots, or the filtered plots. */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {

    @Test
    public void opensTheMapForARouteAllPlotsOrTheFilteredPlots() {
        RouteMapTest.row(Crop.class, "swofi_id", 3L, "name", "Olive Picual", "species", "Olive", "variety", "Picual");
        RouteMapTest.row(Crop.class, "swofi_id", 4L, "name", "Vine", "species", "Vine");
        RouteMapTest.row(Plot.class, "swofi_id", 12L, "name", "P12", "crop_id", 3L);
        RouteMapTest.row(Plot.class, "swofi_id", 13L, "name", "P13", "crop_id", 4L);
        RouteMapTest.row(Route.class, "swofi_id", 5L, "name", "North");
        StartRoute screen = Robolectric.buildActivity(StartRoute.class).setup().get();

        ListView routes = (ListView) screen.findViewById(R.id.start_route_list);
        routes.performItemClick(null, 0, 0);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(5L, map.getLongExtra("route_id", 0));
        assertTrue(map.getBooleanExtra("user_location_enabled_map_param", false));

        screen.findViewById(R.id.start_route_all_plots).performClick();
        assertArrayEquals(new long[]{12L, 13L}, shadowOf(screen).getNextStartedActivity().getLongArrayExtra("plot_id_list"));

        screen.findViewById(R.id.start_route_filtered_plots).performClick();
        ShadowActivity.IntentForResult filter = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FilterSelectorBaseActivity.class.getName(), filter.intent.getComponent().getClassName());
        assertEquals("[Olive, Vine]", filter.intent.getStringArrayListExtra("filter_species_data").toString());
        shadowOf(screen).receiveResult(filter.intent, Activity.RESULT_OK, new Intent().putExtra("filter_species_value", "Vine"));
        map = shadowOf(screen).getNextStartedActivity();
        assertArrayEquals(new long[]{13L}, map.getLongArrayExtra("plot_id_list"));
        assertTrue(map.getBooleanExtra("view_filtered_points_mode", false));
    }
}
