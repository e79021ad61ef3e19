// Stand-in for the Ada ORM library's Select query (the library is not served by any registry
// here). The set given to execute decides the table and the class of the rows; where and
// orderBy are SQLite clauses. The rows also become the set's contents.
package com.mobandme.ada.q;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;

import java.util.ArrayList;
import java.util.List;

public class Select {

    private String where;
    private String orderBy;

    public Select from(Class<? extends Entity> type) {
        return this;
    }

    public Select where(String where) {
        this.where = where;
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public List<Entity> execute(ObjectSet<?> set) {
        set.fill(where, null, orderBy);
        return new ArrayList<Entity>(set);
    }
}
