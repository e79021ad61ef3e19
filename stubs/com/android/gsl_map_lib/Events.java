// Stand-in for the outside map library com.android.gsl_map_lib: the event registry of a map or
// layer, dispatching by exact type over a copy of the listeners, and the event type names it fires
// (the app's constant_wmsclient_event* strings hold the same values).
package com.android.gsl_map_lib;

import java.util.ArrayList;
import java.util.List;

public class Events {

    public static final String DATA_LOADED = "dataloaded";
    public static final String FEATURE_SELECTED = "featureselected";
    public static final String FEATURE_TOUCHED = "featuretouched";
    public static final String AFTER_FEATURE_CREATED = "afterfeaturecreated";
    public static final String FEATURE_MOVE_START = "featuremovestart";
    public static final String FEATURE_MOVED = "featuremoved";
    public static final String FEATURE_MOVE_END = "featuremoveend";
    public static final String MAP_DRAGGING = "mapdragging";
    public static final String MAP_GESTURE_DRAGGING = "mapgesturedragging";
    public static final String EXTENT_CHANGED = "extentchanged";
    public static final String ZOOM_CHANGED_IN = "zoomchangedin";
    public static final String ZOOM_CHANGED_OUT = "zoomchangedout";
    public static final String MAP_START_ZOOMING = "mapstartzooming";
    public static final String BEFORE_SHOW_MAPTIP = "beforeshowmaptip";
    public static final String MAP_RESIZE = "mapresize";
    public static final String MAP_VIEW_RESIZED = "mapviewresized";

    private static class Entry {
        final ActionListener listener;
        final String type;

        Entry(ActionListener listener, String type) {
            this.listener = listener;
            this.type = type;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    /** A listener already registered for the type is not added twice. */
    public synchronized void register(ActionListener listener, String type) {
        for (Entry e : entries) {
            if (e.listener == listener && e.type.equals(type)) return;
        }
        entries.add(new Entry(listener, type));
    }

    public synchronized void unregister(ActionListener listener, String type) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.listener == listener && e.type.equals(type)) entries.remove(i);
        }
    }

    /** Returns true when a listener consumed the event. */
    public boolean trigger(Event evt) {
        List<Entry> copy;
        synchronized (this) {
            copy = new ArrayList<Entry>(entries);
        }
        boolean consumed = false;
        for (Entry e : copy) {
            if (e.type.equals(evt.getType())) consumed |= e.listener.actionPerformed(evt);
        }
        return consumed;
    }
}
