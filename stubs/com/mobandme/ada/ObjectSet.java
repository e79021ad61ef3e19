// Stand-in for the Ada ORM library's ObjectSet (the library is not served by any registry here):
// an in-memory list of one entity class, filled from its table and saved back by each element's
// status. clear() only empties the list.
package com.mobandme.ada;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectSet<T extends Entity> extends ArrayList<T> {

    private final Class<T> type;
    private final ObjectContext context;

    public ObjectSet(Class<T> type, ObjectContext context) {
        this.type = type;
        this.context = context;
    }

    /** Replaces the contents with every row. */
    public void fill() {
        fill(null, null, null, null);
    }

    /** Replaces the contents with every row in that order, at most limit rows. */
    public void fill(String orderBy, Integer limit) {
        fill(null, null, orderBy, limit);
    }

    /** Replaces the contents with the rows matching where, in that order. */
    public void fill(String where, String[] whereArgs, String orderBy) {
        fill(where, whereArgs, orderBy, null);
    }

    public void fill(String where, String[] whereArgs, String orderBy, Integer limit) {
        List<T> rows = context.query(type, where, whereArgs, orderBy, limit == null ? null : limit.toString());
        clear();
        addAll(rows);
    }

    /** The stored row with that ID, or null. */
    public T getElementByID(Long id) {
        return context.findByID(type, id);
    }

    /** Writes every element as its status says; deleted ones leave the list. */
    public void save() {
        for (Iterator<T> it = iterator(); it.hasNext();) {
            T e = it.next();
            boolean deleted = e.getStatus() == Entity.STATUS_DELETED;
            context.save(e);
            if (deleted) it.remove();
        }
    }

    /** Writes that element as its status says. */
    public void save(T entity) {
        boolean deleted = entity.getStatus() == Entity.STATUS_DELETED;
        context.save(entity);
        if (deleted) remove(entity);
    }
}
