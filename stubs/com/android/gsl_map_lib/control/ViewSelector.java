// Stand-in for the outside map library com.android.gsl_map_lib: switches the map's base layer
// between the normal one ("NORMAL") and the Google layer ("GOOGLE").
package com.android.gsl_map_lib.control;

public class ViewSelector extends Control {

    private final String viewName;

    public ViewSelector(String viewName) {
        this.viewName = viewName;
    }

    @Override
    public void activate() {
        super.activate();
        if (_map != null) _map.selectView(viewName);
    }
}
