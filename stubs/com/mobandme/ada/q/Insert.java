// Stand-in for the Ada ORM library's Insert query: stores the entity given at once (with its
// unsaved linked entities) and sets its ID.
package com.mobandme.ada.q;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;

public class Insert {

    private Entity entity;

    public Insert into(Class<? extends Entity> type) {
        return this;
    }

    public Insert values(Entity entity) {
        this.entity = entity;
        return this;
    }

    public void execute(ObjectSet<?> set) {
        entity.setStatus(Entity.STATUS_NEW);
        Persist.save(set, entity);
    }
}
