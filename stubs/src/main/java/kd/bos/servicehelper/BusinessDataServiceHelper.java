package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's business data service, over the in-memory store. */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    /**
     * Ignores fields and returns whole records, while the platform's load fills only the listed
     * properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        List<DynamicObject> found = DataStore.find(entity, new QFilter[] { new QFilter("id", "=", pk) });
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * As in load, fields is ignored here.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
