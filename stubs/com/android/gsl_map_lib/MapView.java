// Stand-in for the outside map library com.android.gsl_map_lib: the view an activity shows for a
// Map. Its size becomes the map size, and touches become taps and drags on the map.
package com.android.gsl_map_lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {

    private final Map map;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        this.map = new Map(context);
    }

    public Map getMap() {
        return map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.resize(w, h);
        map.getEvents().trigger(new Event(Events.MAP_VIEW_RESIZED, this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > 8) {
                    dragging = true;
                    map.onDragStart(downX, downY);
                }
                if (dragging) {
                    map.onDrag(lastX, lastY, x, y);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) map.onDragEnd(x, y);
                else {
                    map.onTap(x, y);
                    performClick();
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
