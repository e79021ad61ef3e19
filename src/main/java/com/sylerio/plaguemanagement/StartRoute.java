/*
 * Loads every stored route, plot and crop once when the screen is created and keeps them in memory
 * while the screen lives. Tapping a route opens the route map with that route's id. The all-plots
 * button opens it with the ids of every stored plot. The filtered button first builds species and
 * variety choices from the plots' crops and opens the filter selector; its result then narrows the
 * plots before the map opens in filtered mode. Every map intent starts from mapIntent, so all
 * three carry the same role options.
 */
package com.sylerio.plaguemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mobandme.ada.Entity;
import com.mobandme.ada.q.Select;
import com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.model.entities.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the stored routes and opens the route map for a route, for all stored plots, or for the
 * plots chosen with the filter selector.
 */
public class StartRoute extends AppCompatActivity {

    /** Request code of the filter selector. */
    public static final int FILTER_REQUEST = 1;

    /**
     * Filled once in onCreate in query order; list positions match the adapter rows, so a clicked
     * position indexes this list directly.
     */
    public List<Route> routes = new ArrayList<Route>();
    /**
     * All stored plots; the source for both plot buttons, the selector's choices and filterPlots.
     */
    public List<Plot> plots = new ArrayList<Plot>();
    /**
     * Crops keyed by id, so each plot's crop id resolves without another query; a crop id missing
     * here resolves to null.
     */
    public HashMap<Long, Crop> cropsById = new HashMap<Long, Crop>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_route);

        // Each query result is cast to its entity type; all three loads must finish before the
        // adapter and buttons below read these collections.
        for (Entity entity : new Select().from(Route.class).execute(ApplicationBase.getDataContext().routeSet)) {
            routes.add((Route) entity);
        }
        for (Entity entity : new Select().from(Plot.class).execute(ApplicationBase.getDataContext().plotSet)) {
            plots.add((Plot) entity);
        }
        for (Entity entity : new Select().from(Crop.class).execute(ApplicationBase.getDataContext().cropSet)) {
            cropsById.put(((Crop) entity).getId(), (Crop) entity);
        }

        // Route names in the same order as routes, so the row at position n shows routes.get(n).
        ArrayList<String> names = new ArrayList<String>();
        for (Route route : routes) {
            names.add(route.getName());
        }
        ListView list = (ListView) findViewById(R.id.start_route_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adds the clicked route's id to the role options from mapIntent.
                openMap(mapIntent().putExtra("route_id", routes.get(position).getId()));
            }
        });

        findViewById(R.id.start_route_all_plots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends plot_id as -1 together with the ids of every stored plot, in stored order;
                // for example plots with ids 4, 7 and 9 send [4, 7, 9].
                openMap(mapIntent().putExtra("plot_id", -1L).putExtra("plot_id_list", plotIds(plots)));
            }
        });
        findViewById(R.id.start_route_filtered_plots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });
        // With no stored plots, neither plot button can be pressed, so neither click handler runs
        // on an empty plot list.
        findViewById(R.id.start_route_all_plots).setEnabled(!plots.isEmpty());
        findViewById(R.id.start_route_filtered_plots).setEnabled(!plots.isEmpty());
    }

    /** The map intent with the options the user's role allows: a signed-in user may edit points. */
    public Intent mapIntent() {
        // A null user counts as not signed in.
        User user = ApplicationBase.getCurrentUser();
        // Exactly one of the two extras is true: a logged user gets creation_enabled true and
        // user_location_enabled_map_param false, anyone else gets the reverse.
        boolean signedIn = user != null && user.isLogged();
        return new Intent(this, RouteMapActivity.class)
                .putExtra("creation_enabled", signedIn)
                .putExtra("user_location_enabled_map_param", !signedIn);
    }

    public void openMap(Intent intent) {
        startActivity(intent);
    }

    /** Opens the filter selector with the species and varieties of the stored plots. */
    public void openFilter() {
        // species keeps first-seen order without duplicates; varieties maps each species to its
        // distinct varieties.
        ArrayList<String> species = new ArrayList<String>();
        HashMap<String, List<String>> varieties = new HashMap<String, List<String>>();
        for (Plot plot : plots) {
            Crop crop = cropsById.get(plot.getCropId());
            // Plots with no crop, or whose crop has no species, add nothing to the choices.
            if (crop == null || crop.getSpecies() == null) continue;
            if (!species.contains(crop.getSpecies())) {
                species.add(crop.getSpecies());
                // The variety list is created the first time a species is seen, so the get below
                // never returns null.
                varieties.put(crop.getSpecies(), new ArrayList<String>());
            }
            List<String> list = varieties.get(crop.getSpecies());
            // A species still appears when its crops have no variety. Plots with crops (Apple,
            // Gala), (Apple, Gala) and (Pear, null) give species [Apple, Pear] and varieties
            // {Apple: [Gala], Pear: []}.
            if (crop.getVariety() != null && !list.contains(crop.getVariety())) {
                list.add(crop.getVariety());
            }
        }
        Intent intent = new Intent(this, FilterSelectorBaseActivity.class);
        intent.putStringArrayListExtra("filter_species_data", species);
        // HashMap is Serializable, which lets it travel as a single intent extra.
        intent.putExtra("filter_variety_data", varieties);
        startActivityForResult(intent, FILTER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector, another request code or a missing result leaves the screen as it
        // is.
        if (requestCode != FILTER_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<Plot> chosen = filterPlots(data);
        // An empty match shows a message instead of opening a map with no plots.
        if (chosen.isEmpty()) {
            Toast.makeText(this, R.string.start_route_no_plots, Toast.LENGTH_LONG).show();
        } else {
            // The same extras as the all-plots button, limited to the matching plots and with
            // filtered mode turned on.
            openMap(mapIntent().putExtra("plot_id", -1L)
                    .putExtra("plot_id_list", plotIds(chosen))
                    .putExtra("view_filtered_points_mode", true));
        }
    }

    /** The stored plots that match every filter value of the selector's result. */
    public List<Plot> filterPlots(Intent data) {
        // A missing extra turns that filter off: null strings and an entity of -1 let every plot
        // through.
        String text = data.getStringExtra("filter_text_value");
        long entity = data.getLongExtra("filter_entity_value", -1);
        String municipality = data.getStringExtra("filter_municipality_value");
        String species = data.getStringExtra("filter_species_value");
        String variety = data.getStringExtra("filter_variety_value");
        String status = data.getStringExtra("filter_status_value");
        // The status text becomes its position in status_filter_values; a text not in the array
        // gives -1, which also turns the status filter off.
        int statusIndex = status == null ? -1
                : Arrays.asList(getResources().getStringArray(R.array.status_filter_values)).indexOf(status);

        List<Plot> chosen = new ArrayList<Plot>();
        for (Plot plot : plots) {
            Crop crop = cropsById.get(plot.getCropId());
            // The text filter passes when either the name or the description contains the text,
            // ignoring case.
            if (text != null && !contains(plot.getName(), text) && !contains(plot.getDescription(), text)) continue;
            // A plot with no entity filter id fails any active entity filter.
            if (entity != -1 && (plot.getEntityFilterId() == null || plot.getEntityFilterId() != entity)) continue;
            if (municipality != null && !municipality.equals(plot.municipalityFilterName)) continue;
            // The species and variety filters fail for plots without a crop.
            if (species != null && (crop == null || !species.equals(crop.getSpecies()))) continue;
            if (variety != null && (crop == null || !variety.equals(crop.getVariety()))) continue;
            // The first status value means not measured yet, any other one measured.
            if (statusIndex >= 0 && (statusIndex == 0) != (plot.getMeasured() <= 0)) continue;
            // Reaching here means every active filter passed. With status index 0, a plot measured
            // 0 times is kept and one measured twice is skipped.
            chosen.add(plot);
        }
        return chosen;
    }

    private static boolean contains(String value, String text) {
        // Both sides are lower-cased with the default locale; a null value never matches.
        return value != null && value.toLowerCase().contains(text.toLowerCase());
    }

    private static long[] plotIds(List<Plot> plots) {
        // Ids follow the order of the given plots; an empty list gives an empty array.
        long[] ids = new long[plots.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = plots.get(i).getId();
        }
        return ids;
    }
}
