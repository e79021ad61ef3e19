// Stand-in for the outside map library com.android.gsl_map_lib: base of the map layers (name,
// visibility, owning map, feature selection switch, own events).
package com.android.gsl_map_lib;

public class Layer {

    protected String _name;
    protected Map _map;
    protected boolean _visible = true;
    protected boolean _featureSelection = true;
    protected final Events _events = new Events();

    public Layer(String name) {
        this._name = name;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return "Layer";
    }

    public Map getMap() {
        return _map;
    }

    /** Set by Map.addLayer. */
    public void setMap(Map map) {
        this._map = map;
    }

    public void setVisibility(boolean visible) {
        this._visible = visible;
    }

    public boolean getVisibility() {
        return _visible;
    }

    public void enableFeatureSelection(boolean enabled) {
        this._featureSelection = enabled;
    }

    public boolean isFeatureSelectionEnabled() {
        return _featureSelection;
    }

    public Events getEvents() {
        return _events;
    }

    public void onResume() {
    }
}
