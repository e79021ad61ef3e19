// Stand-in for the Ada ORM library's ObjectContext (the library is not served by any registry
// here): maps entity classes to tables of Android's own SQLite database by their @TableField
// fields and reads and writes their rows. A field of an Entity type is stored as the ID of that
// row; a List of entities as rows of a link table "<table>_<column>", its elements saved with the
// parent as far as they are new (inserted) or marked deleted (deleted).
package com.mobandme.ada;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobandme.ada.annotations.Table;
import com.mobandme.ada.annotations.TableField;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectContext {

    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, Mapping> mappings = new HashMap<Class<?>, Mapping>();
    private final Set<String> createdTables = new HashSet<String>();

    public ObjectContext(Context context, String databaseName) {
        this.helper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /** The table of an entity class, created when first used. */
    public String getTableName(Class<? extends Entity> type) {
        return mapping(type).table;
    }

    <T extends Entity> List<T> query(Class<T> type, String where, String[] whereArgs, String orderBy, String limit) {
        Mapping m = mapping(type);
        if (where != null && where.trim().isEmpty()) where = null;
        if (orderBy != null && orderBy.trim().isEmpty()) orderBy = null;
        List<T> result = new ArrayList<T>();
        try {
            Cursor c = getDatabase().query(m.table, null, where, whereArgs, null, null, orderBy, limit);
            try {
                while (c.moveToNext()) {
                    result.add(read(type, m, c));
                }
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            throw new AdaFrameworkException(e);
        }
        return result;
    }

    <T extends Entity> T findByID(Class<T> type, Long id) {
        if (id == null) return null;
        List<T> list = query(type, "ID = ?", new String[] { id.toString() }, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Writes one entity as its status says: 1 insert, 2 update, 3 delete, 0 nothing. */
    void save(Entity e) {
        switch (e.getStatus()) {
            case Entity.STATUS_NEW:
                insert(e);
                break;
            case Entity.STATUS_UPDATED:
                update(e);
                break;
            case Entity.STATUS_DELETED:
                delete(e);
                break;
            default:
                break;
        }
    }

    void insert(Entity e) {
        Mapping m = mapping(e.getClass());
        try {
            SQLiteDatabase db = getDatabase();
            e.ID = db.insertOrThrow(m.table, null, values(e, m));
            writeLinks(db, e, m);
            e.setStatus(Entity.STATUS_NOTHING);
        } catch (RuntimeException ex) {
            throw new AdaFrameworkException(ex);
        }
    }

    void update(Entity e) {
        if (e.ID == null) {
            insert(e);
            return;
        }
        Mapping m = mapping(e.getClass());
        try {
            SQLiteDatabase db = getDatabase();
            db.update(m.table, values(e, m), "ID = ?", new String[] { e.ID.toString() });
            writeLinks(db, e, m);
            e.setStatus(Entity.STATUS_NOTHING);
        } catch (RuntimeException ex) {
            throw new AdaFrameworkException(ex);
        }
    }

    void delete(Entity e) {
        if (e.ID == null) return;
        Mapping m = mapping(e.getClass());
        try {
            SQLiteDatabase db = getDatabase();
            String[] args = new String[] { e.ID.toString() };
            db.delete(m.table, "ID = ?", args);
            for (Column col : m.columns) {
                if (col.element == null) continue;
                db.delete(m.table + "_" + col.name, "parent_ID = ?", args);
                List<?> children = (List<?>) col.get(e);
                if (children == null) continue;
                for (Object child : children) {
                    if (child != null && ((Entity) child).getStatus() == Entity.STATUS_DELETED) delete((Entity) child);
                }
            }
            // The ID stays, so links still naming the row are not stored again; loads skip them.
            e.setStatus(Entity.STATUS_NOTHING);
        } catch (RuntimeException ex) {
            throw new AdaFrameworkException(ex);
        }
    }

    private ContentValues values(Entity e, Mapping m) {
        ContentValues cv = new ContentValues();
        for (Column col : m.columns) {
            if (col.element != null) continue;
            Object value = col.get(e);
            if (value == null) {
                cv.putNull(col.name);
            } else if (value instanceof Entity) {
                Entity child = (Entity) value;
                if (child.ID == null) insert(child);
                cv.put(col.name, child.ID);
            } else if (value instanceof Boolean) {
                cv.put(col.name, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Date) {
                cv.put(col.name, ((Date) value).getTime());
            } else if (value instanceof double[]) {
                StringBuilder sb = new StringBuilder();
                for (double d : (double[]) value) sb.append(sb.length() > 0 ? "," : "").append(d);
                cv.put(col.name, sb.toString());
            } else if (value instanceof Double || value instanceof Float) {
                cv.put(col.name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                cv.put(col.name, ((Number) value).longValue());
            } else {
                cv.put(col.name, value.toString());
            }
        }
        return cv;
    }

    private void writeLinks(SQLiteDatabase db, Entity e, Mapping m) {
        for (Column col : m.columns) {
            if (col.element == null) continue;
            String linkTable = m.table + "_" + col.name;
            db.delete(linkTable, "parent_ID = ?", new String[] { e.ID.toString() });
            List<?> children = (List<?>) col.get(e);
            if (children == null) continue;
            int position = 0;
            for (Object o : children) {
                Entity child = (Entity) o;
                if (child == null) continue;
                if (child.getStatus() == Entity.STATUS_DELETED) {
                    delete(child);
                    continue;
                }
                if (child.ID == null) insert(child);
                ContentValues cv = new ContentValues();
                cv.put("parent_ID", e.ID);
                cv.put("child_ID", child.ID);
                cv.put("position", position++);
                db.insertOrThrow(linkTable, null, cv);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity> T read(Class<T> type, Mapping m, Cursor c) {
        T e;
        try {
            e = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new AdaFrameworkException(ex);
        }
        e.ID = c.getLong(c.getColumnIndexOrThrow("ID"));
        for (Column col : m.columns) {
            Object value;
            if (col.element != null) {
                List<Entity> list = new ArrayList<Entity>();
                Cursor links = getDatabase().query(m.table + "_" + col.name, new String[] { "child_ID" },
                        "parent_ID = ?", new String[] { e.ID.toString() }, null, null, "position");
                try {
                    while (links.moveToNext()) {
                        Entity child = findByID((Class<Entity>) col.element, links.getLong(0));
                        if (child != null) {
                            child.parent = e;
                            list.add(child);
                        }
                    }
                } finally {
                    links.close();
                }
                value = list;
            } else {
                int i = c.getColumnIndex(col.name);
                if (i < 0 || c.isNull(i)) continue;
                Class<?> fieldType = col.field.getType();
                if (Entity.class.isAssignableFrom(fieldType)) {
                    Entity child = findByID((Class<Entity>) fieldType, c.getLong(i));
                    if (child != null) child.parent = e;
                    value = child;
                } else if (fieldType == String.class) {
                    value = c.getString(i);
                } else if (fieldType == Boolean.class || fieldType == boolean.class) {
                    value = c.getLong(i) != 0;
                } else if (fieldType == Integer.class || fieldType == int.class) {
                    value = c.getInt(i);
                } else if (fieldType == Long.class || fieldType == long.class) {
                    value = c.getLong(i);
                } else if (fieldType == Double.class || fieldType == double.class) {
                    value = c.getDouble(i);
                } else if (fieldType == Float.class || fieldType == float.class) {
                    value = c.getFloat(i);
                } else if (fieldType == Date.class) {
                    value = new Date(c.getLong(i));
                } else if (fieldType == double[].class) {
                    String[] parts = c.getString(i).isEmpty() ? new String[0] : c.getString(i).split(",");
                    double[] array = new double[parts.length];
                    for (int k = 0; k < parts.length; k++) array[k] = Double.parseDouble(parts[k]);
                    value = array;
                } else {
                    throw new AdaFrameworkException("Unsupported field type " + fieldType + " in " + type);
                }
            }
            col.set(e, value);
        }
        e.setStatus(Entity.STATUS_NOTHING);
        return e;
    }

    private synchronized Mapping mapping(Class<?> type) {
        Mapping m = mappings.get(type);
        if (m == null) {
            m = new Mapping(type);
            mappings.put(type, m);
        }
        if (!createdTables.contains(m.table)) {
            createTables(m);
            createdTables.add(m.table);
        }
        return m;
    }

    private void createTables(Mapping m) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + m.table
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
        SQLiteDatabase db = getDatabase();
        for (Column col : m.columns) {
            if (col.element != null) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + m.table + "_" + col.name
                        + " (parent_ID INTEGER, child_ID INTEGER, position INTEGER)");
                continue;
            }
            Class<?> fieldType = col.field.getType();
            String sqlType = (fieldType == String.class || fieldType == double[].class) ? "TEXT"
                    : (fieldType == Double.class || fieldType == double.class || fieldType == Float.class || fieldType == float.class) ? "REAL"
                    : "INTEGER";
            sql.append(", ").append(col.name).append(' ').append(sqlType);
        }
        db.execSQL(sql.append(')').toString());
    }

    private static final class Mapping {
        final String table;
        final List<Column> columns = new ArrayList<Column>();

        Mapping(Class<?> type) {
            Table annotation = type.getAnnotation(Table.class);
            table = annotation != null ? annotation.name() : type.getSimpleName();
            List<Class<?>> hierarchy = new ArrayList<Class<?>>();
            for (Class<?> c = type; c != null && c != Entity.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    TableField tableField = f.getAnnotation(TableField.class);
                    if (tableField != null) columns.add(new Column(f, tableField.name().isEmpty() ? f.getName() : tableField.name()));
                }
            }
        }
    }

    private static final class Column {
        final java.lang.reflect.Field field;
        final String name;
        final Class<?> element;

        Column(java.lang.reflect.Field field, String name) {
            this.field = field;
            this.name = name;
            field.setAccessible(true);
            if (List.class.isAssignableFrom(field.getType())) {
                element = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            } else {
                element = null;
            }
        }

        Object get(Entity e) {
            try {
                return field.get(e);
            } catch (IllegalAccessException ex) {
                throw new AdaFrameworkException(ex);
            }
        }

        void set(Entity e, Object value) {
            try {
                field.set(e, value);
            } catch (IllegalAccessException ex) {
                throw new AdaFrameworkException(ex);
            }
        }
    }
}
