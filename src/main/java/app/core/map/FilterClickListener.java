/*
 * Starts MapFilterActivity for a result, passing the map's filter names, each filter's values, the
 * active filter name and the values selected now. The request code is the ordinal of MAP_FILTER.
 */
package app.core.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.activity.MapFilterActivity;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the map filter chooser with the map's filters and their values (request MAP_FILTER).
 */
public class FilterClickListener implements View.OnClickListener {

    public RouteMapBase map;

    public FilterClickListener(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> names = new ArrayList<String>();
        HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
        if (map.filterNames != null) {
            for (String name : map.filterNames) {
                List<String> filterValues = map.getFilterValues(name);
                names.add(name);
                // A filter whose value list is null gets an empty list, so every name in
                // filter_names has an entry in filter_values. The values are copied into an
                // ArrayList so the map holds serializable lists.
                values.put(name, filterValues != null ? new ArrayList<String>(filterValues) : new ArrayList<String>());
            }
        }
        // When the map runs inside a RouteMapActivity, that parent starts the chooser, so the
        // result goes to the parent's onActivityResult. Otherwise the map starts the chooser
        // itself.
        Activity starter = map.getParent() instanceof RouteMapActivity ? map.getParent() : map;
        Intent intent = new Intent(starter, MapFilterActivity.class);
        intent.putStringArrayListExtra("filter_names", names);
        intent.putExtra("filter_values", values);
        intent.putExtra("filter_selected", map.activeFilterName);
        intent.putStringArrayListExtra("filter_selected_values", map.filteredValues);
        // The request code is the enum ordinal, so reordering RouteMapBase.MapTool changes the
        // code that the result handler must match.
        starter.startActivityForResult(intent, RouteMapBase.MapTool.MAP_FILTER.ordinal());
    }
}
