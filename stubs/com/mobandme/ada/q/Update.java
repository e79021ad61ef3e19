// Stand-in for the Ada ORM library's Update query: rewrites the rows of the entities given,
// found by their ID, with their link lists.
package com.mobandme.ada.q;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;

import java.util.ArrayList;
import java.util.List;

public class Update {

    private final List<Entity> entities = new ArrayList<Entity>();

    public Update(Class<? extends Entity> type) {
    }

    public Update set(Entity entity) {
        entities.add(entity);
        return this;
    }

    public Update set(List<? extends Entity> entities) {
        this.entities.addAll(entities);
        return this;
    }

    public void execute(ObjectSet<?> set) {
        for (Entity e : entities) {
            e.setStatus(Entity.STATUS_UPDATED);
            Persist.save(set, e);
        }
    }
}
