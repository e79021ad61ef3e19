/*
 * Click listener that clears the map's active filter by passing null for both the filter name and
 * its values to setActiveFilter.
 */
package app.core.map;

import android.view.View;

import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Removes the active filter from the map.
 */
public class FilterRemoveClickListener implements View.OnClickListener {

    public RouteMapBase map;

    public FilterRemoveClickListener(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void onClick(View v) {
        map.setActiveFilter(null, null);
    }
}
