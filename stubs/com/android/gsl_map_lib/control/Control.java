// Stand-in for the outside map library com.android.gsl_map_lib: base of the map controls.
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Map;

public abstract class Control {

    protected Map _map;
    protected boolean _active;

    public Map getMap() {
        return _map;
    }

    /** Set by Map.addControl. */
    public void setMap(Map map) {
        this._map = map;
    }

    public void activate() {
        _active = true;
    }

    public void deactivate() {
        _active = false;
    }

    public boolean isActive() {
        return _active;
    }

    /** A tap at a position in the map projection; true when the control used it. */
    public boolean onTap(Coordinates position) {
        return false;
    }
}
