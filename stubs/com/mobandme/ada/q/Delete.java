// Stand-in for the Ada ORM library's Delete query: removes the row of the entity given.
package com.mobandme.ada.q;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;

public class Delete {

    private Entity entity;

    public Delete from(Class<? extends Entity> type) {
        return this;
    }

    public Delete where(Entity entity) {
        this.entity = entity;
        return this;
    }

    public void execute(ObjectSet<?> set) {
        entity.setStatus(Entity.STATUS_DELETED);
        Persist.save(set, entity);
    }
}
