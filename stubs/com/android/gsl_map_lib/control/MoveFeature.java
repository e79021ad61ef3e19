// Stand-in for the outside map library com.android.gsl_map_lib: while active, dragging a movable
// feature moves its point and fires the move start, moved and move end events with it.
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Events;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.geometry.Point;

public class MoveFeature extends Control {

    private Feature moving;

    /** Points only; subclasses narrow it further. */
    public boolean canMove(Feature feature) {
        return feature.getGeometry() instanceof Point;
    }

    /** True when a feature under the position starts moving. */
    public boolean startMove(Feature feature) {
        if (!_active || feature == null || !canMove(feature)) return false;
        moving = feature;
        _map.getEvents().trigger(new Event(Events.FEATURE_MOVE_START, feature));
        return true;
    }

    public boolean isMoving() {
        return moving != null;
    }

    /** Position in the map projection. */
    public void moveTo(Coordinates position) {
        if (moving == null) return;
        Coordinates c = position.clone();
        Point p = (Point) moving.getGeometry();
        c.changeProjection(p.getProjection());
        p.setXY(c.getX(), c.getY());
        _map.getEvents().trigger(new Event(Events.FEATURE_MOVED, moving));
    }

    public void endMove(Coordinates position) {
        if (moving == null) return;
        moveTo(position);
        Feature f = moving;
        moving = null;
        _map.getEvents().trigger(new Event(Events.FEATURE_MOVE_END, f));
    }

    @Override
    public void deactivate() {
        super.deactivate();
        moving = null;
    }
}
