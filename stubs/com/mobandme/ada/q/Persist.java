// Part of the Ada ORM stand-in: saves one entity through a set whose element type is unknown
// at the call site.
package com.mobandme.ada.q;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;

final class Persist {

    private Persist() {
    }

    @SuppressWarnings("unchecked")
    static void save(ObjectSet<?> set, Entity entity) {
        ((ObjectSet<Entity>) set).save(entity);
    }
}
