package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service: flat rows keyed by exactly the selected names,
 * one per entry row when a selected or filtered name goes into an entry collection.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        for (String name : fields.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        List<DynamicObject> all = DataStore.find(entity, null);
        Set<String> used = new LinkedHashSet<>(names);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    used.addAll(f.getProperties());
                }
            }
        }
        String entryKey = null;
        for (String name : used) {
            String first = name.split("\\.")[0];
            if (name.contains(".") && all.stream().anyMatch(o -> o.get(first) instanceof DynamicObjectCollection)) {
                entryKey = first;
                break;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(
                MetadataServiceHelper.getDataEntityType(entity), null);
        for (DynamicObject obj : all) {
            if (entryKey == null) {
                if (DataStore.matches(obj, filters, null, null)) {
                    result.add(project(entity, obj, null, null, names));
                }
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(entryKey)) {
                if (DataStore.matches(obj, filters, entryKey, row)) {
                    result.add(project(entity, obj, entryKey, row, names));
                }
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static DynamicObject project(String entity, DynamicObject obj, String entryKey, DynamicObject row,
            List<String> names) {
        DynamicObject flat = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        for (String name : names) {
            List<Object> values = new ArrayList<>();
            if (row != null && name.startsWith(entryKey + ".")) {
                QFilter.collect(row, name.substring(entryKey.length() + 1).split("\\."), 0, values);
            } else {
                QFilter.collect(obj, name.split("\\."), 0, values);
            }
            flat.set(name, values.isEmpty() ? null : values.get(0));
        }
        return flat;
    }
}
