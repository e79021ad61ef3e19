// Stand-in for the outside map library com.android.gsl_map_lib: while active, a tap adds a point
// feature (negative id, override attributes) to the layer and fires the after-created event.
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Events;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

public class DrawFeatures extends Control {

    private static long lastId = 0;

    private final Vector layer;
    private final boolean multiple;
    private final boolean selectCreated;
    private boolean ignoreFeatureTaps;
    private boolean overrideFeatureAttributes;
    private final NameValueList featureAttributes = new NameValueList();

    public DrawFeatures(Vector layer, boolean multiple, boolean selectCreated) {
        this.layer = layer;
        this.multiple = multiple;
        this.selectCreated = selectCreated;
    }

    public Vector getLayer() {
        return layer;
    }

    public void setIgnoreFeatureTaps(boolean ignore) {
        this.ignoreFeatureTaps = ignore;
    }

    public void setOverrideFeatureAttributes(boolean override) {
        this.overrideFeatureAttributes = override;
    }

    public void setFeatureAttribute(String name, String value) {
        featureAttributes.addValue(name, value);
    }

    private static synchronized String nextId() {
        return "" + (--lastId);
    }

    /** Creates the point; without the multiple flag earlier drawn features are removed first. */
    public void drawFeature(Coordinates position) {
        if (position == null) throw new IllegalArgumentException("No position");
        NameValueList attributes = new NameValueList();
        if (overrideFeatureAttributes) {
            for (String name : featureAttributes.getNames()) attributes.addValue(name, featureAttributes.getValue(name));
        }
        if (!multiple) layer.removeAllFeatures();
        Feature feature = new Feature(nextId(), new Point(position), attributes);
        feature.setTouchable(true);
        layer.addFeature(feature);
        if (selectCreated) feature.select();
        if (_map != null) _map.getEvents().trigger(new Event(Events.AFTER_FEATURE_CREATED, feature));
        layer.refresh();
    }

    @Override
    public boolean onTap(Coordinates position) {
        if (!_active) return false;
        drawFeature(position);
        return true;
    }
}
