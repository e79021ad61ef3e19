// Stand-in for the outside map library com.android.gsl_map_lib: an event type with its object.
package com.android.gsl_map_lib;

public class Event {

    private final String type;
    private final Object object;

    public Event(String type, Object object) {
        this.type = type;
        this.object = object;
    }

    public String getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
