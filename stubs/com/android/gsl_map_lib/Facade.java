// Stand-in for the outside map library com.android.gsl_map_lib: the app-side entry to a map. It
// loads feature lists into layers, styling each feature with the FeatureTypeGraphicConf named by
// its type attribute and reading its selectable/navigable attributes, then fires data-loaded.
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.List;

public class Facade {

    public List<FeatureTypeGraphicConf> _featureTypeList = new ArrayList<FeatureTypeGraphicConf>();
    public List<String> _featureTypeNameList = new ArrayList<String>();
    public String _FeatureTypePropertyName;
    public String _FeatureSelectablePropertyName;
    public String _FeatureNavigablePropertyName;
    public String _FeatureLabelPropertyName;
    public boolean _overrideFeatureStyles = true;

    protected Map _map;

    public Facade(Map map) {
        this._map = map;
    }

    public Map getMap() {
        return _map;
    }

    public Extent getExtent() {
        return _map.getExtent();
    }

    public void setOverrideFeatureStyles(boolean override) {
        this._overrideFeatureStyles = override;
    }

    public void setFeatureSelectablePropertyName(String name) {
        this._FeatureSelectablePropertyName = name;
    }

    public void setFeatureNavigablePropertyName(String name) {
        this._FeatureNavigablePropertyName = name;
    }

    public void setFeatureLabelPropertyName(String name) {
        this._FeatureLabelPropertyName = name;
    }

    public void setFeatureTypePropertyName(String name) {
        this._FeatureTypePropertyName = name;
    }

    public void addFeatureType(FeatureTypeGraphicConf conf) {
        _featureTypeList.add(conf);
        _featureTypeNameList.add(conf.getName());
    }

    /** The named layer must exist and be a Vector; unknown layers are ignored. */
    public void addFeatureList(ArrayList<Feature> features, String layerName, boolean refresh) {
        Layer layer = _map.getLayerByName(layerName);
        if (!(layer instanceof Vector)) return;
        Vector vector = (Vector) layer;
        for (Feature f : features) {
            vector.addFeature(f);
            if (_FeatureTypePropertyName != null) vector.setFeatureStyle(f, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList);
            Object selectable = (_FeatureSelectablePropertyName != null) ? f.getAttributeValue(_FeatureSelectablePropertyName) : null;
            if (selectable instanceof Boolean) f.setSelectable((Boolean) selectable);
            Object navigable = (_FeatureNavigablePropertyName != null) ? f.getAttributeValue(_FeatureNavigablePropertyName) : null;
            if (navigable instanceof Boolean) f.setNavigable((Boolean) navigable);
        }
        vector.getEvents().trigger(new Event(Events.DATA_LOADED, vector));
        if (refresh) vector.refresh();
    }

    /** The position is compared in the extent's projection. */
    public boolean isLocationInExtent(Coordinates position, Extent extent) {
        Coordinates c = position.clone();
        if (extent.getProjection() != null) c.changeProjection(extent.getProjection());
        return extent.containsPoint(c.getX(), c.getY());
    }
}
