// Stand-in for the outside map library com.android.gsl_map_lib: a layer of features. Features
// take the map's projection; refresh runs the style handler for the current resolution.
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Strategy;

import java.util.ArrayList;
import java.util.List;

public class Vector extends Layer {

    public interface StyleHandler {
        int checkPointStyleChangeForNewResolution(Vector layer);

        int checkLineStyleChangeForNewResolution(Vector layer);

        void changeStyleForNewResolution(Vector layer, int pointStyleIndex, int lineStyleIndex);
    }

    protected final List<Feature> _features = new ArrayList<Feature>();
    protected final List<Strategy> _strategies = new ArrayList<Strategy>();
    protected StyleHandler _styleHandler;
    protected boolean _showMaptip = true;
    protected boolean _unselectOnMapClick = false;

    public Vector(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "Vector";
    }

    @Override
    public void setMap(Map map) {
        super.setMap(map);
        if (map != null) {
            for (Feature f : getFeatures()) adopt(f);
        }
    }

    private void adopt(Feature f) {
        f.setLayer(this);
        if (_map != null && f.getGeometry() != null && _map.getProjection() != null
                && !_map.getProjection().equals(f.getGeometry().getProjection()))
            f.getGeometry().changeProjection(_map.getProjection());
    }

    public synchronized List<Feature> getFeatures() {
        return new ArrayList<Feature>(_features);
    }

    public synchronized int getNumFeatures() {
        return _features.size();
    }

    /** Null when the index is out of range. */
    public synchronized Feature getFeature(int i) {
        return (i >= 0 && i < _features.size()) ? _features.get(i) : null;
    }

    public void addFeature(Feature f) {
        adopt(f);
        synchronized (this) {
            _features.add(f);
        }
    }

    public synchronized void removeFeature(Feature f) {
        if (_features.remove(f)) {
            f.unselect();
            f.setLayer(null);
        }
    }

    public synchronized void removeAllFeatures() {
        for (Feature f : _features) f.setLayer(null);
        _features.clear();
    }

    /** Restyles the features through the style handler when the resolution calls for it. */
    public void refresh() {
        if (_styleHandler == null || _map == null) return;
        int point = _styleHandler.checkPointStyleChangeForNewResolution(this);
        int line = _styleHandler.checkLineStyleChangeForNewResolution(this);
        if (point >= 0 || line >= 0) _styleHandler.changeStyleForNewResolution(this, point, line);
    }

    public void unselectFeatures() {
        for (Feature f : getFeatures()) if (f.isSelected()) f.unselect();
    }

    /** Unselects every feature but the one with the id. */
    public void unselectFeatures(String featureId) {
        for (Feature f : getFeatures()) {
            if (f.isSelected() && (f.getId() == null || !f.getId().equals(featureId))) f.unselect();
        }
    }

    public void enableShowMaptip(boolean show) {
        this._showMaptip = show;
        if (!show) for (Feature f : getFeatures()) f.hideMaptip();
    }

    public boolean isShowMaptip() {
        return _showMaptip;
    }

    public void setStyleHandler(StyleHandler handler) {
        this._styleHandler = handler;
    }

    /** Applies the conf named by the feature's type attribute, if any. */
    public void setFeatureStyle(Feature f, String typeProp, List<FeatureTypeGraphicConf> confs, List<String> names) {
        Object type = f.getAttributeValue(typeProp);
        int i = (type != null && names != null) ? names.indexOf(type.toString()) : -1;
        if (i >= 0 && i < confs.size()) confs.get(i).applyTo(f, (_map != null) ? _map.getContext() : null);
    }

    public void addStrategy(Strategy strategy) {
        if (!_strategies.contains(strategy)) _strategies.add(strategy);
        strategy.addLayer(this);
    }

    public List<Strategy> getStrategies() {
        return _strategies;
    }

    public void setUnselectFeaturesOnMapClick(boolean unselect) {
        this._unselectOnMapClick = unselect;
    }

    public boolean getUnselectFeaturesOnMapClick() {
        return _unselectOnMapClick;
    }

    public void setVisibility(boolean visible, boolean refresh) {
        setVisibility(visible);
        if (refresh) refresh();
    }
}
