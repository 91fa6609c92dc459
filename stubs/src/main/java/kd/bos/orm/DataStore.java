/*
 * Save writes ids from DB.genLongId into the caller's object and its entry rows wherever the pk is
 * null or zero, then stores CloneUtils.copy of it; snapshot copies only the table maps, so restore
 * brings back the same stored instances.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: in memory, one table per entity. Saving stores deep
 * copies and gives new bills and rows ids; every read returns copies.
 */
public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    private DataStore() {
    }

    /** Host-side setup: empties every table. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        TABLES.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(bill.getPkValue(), CloneUtils.copy(bill));
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            obj.set("id", DB.genLongId(obj.getDataEntityType().getName()));
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Copies of the stored objects of an entity that match every filter. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : TABLES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (matches(obj, filters, null, null)) {
                result.add(CloneUtils.copy(obj));
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, String entryKey, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entryKey, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = find(entity, filters);
        for (DynamicObject obj : gone) {
            TABLES.get(entity).remove(obj.getPkValue());
        }
        return gone.size();
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }
}
